/*
 * Sets up a GL UI stage on Robolectric's main looper and gives tests helpers to drive it and read
 * what it shows. create() must run first: it sets the application and makes a main-looper handler
 * controller both the current thread's controller and the main one, then builds the stage. idle()
 * runs the work queued on that looper, and tests call it before validating controls. release()
 * disposes the stage and unregisters the thread, and texts() collects what a subtree displays.
 */
package yo.lib.gl.ui

import android.os.Handler
import android.os.Looper
import app.core.AppHolder
import app.landscape.core.FontManager
import app.landscape.core.TextField
import app.landscape.organizer.MpFbTextureAtlas
import app.task.DobTreeLoader
import com.google.flatbuffers.FlatBufferBuilder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.gl.ui.UiStyleRegistry
import rs.lib.mp.pixi.BaseTexture
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Manager
import rs.lib.mp.pixi.RenderStage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.thread.HandlerThreadController
import rs.lib.mp.thread.ThreadControllers
import text.font.PixiFontManager
import yo.lib.mp.gl.core.CoreStage

/**
 * The stage of the GL interface tests on the main looper: no GL, text drawn by Android, an empty
 * style registry and a UI atlas of 8 px regions under the names the controls look up.
 */
class UiTestStage : CoreStage(TestRenderer()) {
    /**
     * A renderer that reports no render as needed and does nothing on init; its Manager is the one
     * the atlas texture registers with.
     */
    private class TestRenderer : RenderStage("test") {
        override fun createManager() = Manager(this)
        override fun onInit() {}
        override fun needsRender() = false
    }

    override fun doCreateFontManager(): FontManager = PixiFontManager(renderer)

    init {
        // The registry starts with no styles; tests that need styled controls add initializers to
        // it, as ForecastPanelTest does for DayTile.
        uiManager.styleRegistry = object : UiStyleRegistry() {
            override fun onClear() {}
        }
        // 8 fixed names plus 40 small and 40 large weather icons, 88 regions in all; "%02d" pads
        // the index, giving weather_icons_00 to weather_icons_39.
        val names = listOf("arrow1", "lock", "antenna", "sunrise", "sunset", "left-expand-triangle", "reload", "pencil") +
            (0 until 40).map { "weather_icons_%02d".format(it) } + (0 until 40).map { "weather_icons_large_%02d".format(it) }
        val b = FlatBufferBuilder()
        // Each region is a five-field table of strings: the name, then "0", "0", "8", "8". Being
        // Strings, the numbers also go through createString in table().
        val regions = names.map { b.table(it, "0", "0", "8", "8") }.toIntArray()
        // The root table has one field, the vector of region tables. It is built after every
        // region because FlatBuffers allows no table to be open while strings, vectors or other
        // tables are created.
        b.finish(b.table(b.createVectorOfTables(regions)))
        // The bytes are parsed as an "FbTextureAtlas" tree; the cast throws if the parser returns
        // any other type.
        val atlas = DobTreeLoader.parse(b.sizedByteArray(), "FbTextureAtlas") as MpFbTextureAtlas
        val texture = BaseTexture(renderer.manager, 0)
        renderer.manager.register(texture)
        uiAtlas = TextureAtlas(texture, atlas)
    }

    /**
     * Creates every String field first, because createString cannot be called while a table is
     * open, then writes each offset into the slot with the field's index. Any field that is
     * neither a String nor an Int makes the cast throw ClassCastException.
     */
    private fun FlatBufferBuilder.table(vararg fields: Any): Int {
        val offsets = fields.map { if (it is String) createString(it) else it as Int }
        startTable(fields.size)
        offsets.forEachIndexed { i, o -> addOffset(i, o, 0) }
        return endTable()
    }

    companion object {
        fun create(): UiTestStage {
            AppHolder.application = RuntimeEnvironment.getApplication()
            val controller = HandlerThreadController(Handler(Looper.getMainLooper()))
            ThreadControllers.register(controller, Thread.currentThread())
            ThreadControllers.mainThreadController = controller
            return UiTestStage()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Disposes the stage and gives the thread back, so later tests start clean. */
        fun release(stage: UiTestStage) {
            // The stage is disposed while its thread is still registered; unregistering comes
            // last.
            stage.dispose()
            ThreadControllers.unregister(Thread.currentThread())
        }

        /** The texts of the visible text fields below dob, in tree order. */
        fun texts(dob: DisplayObject): List<String> {
            // A hidden node hides its whole subtree, and containers are walked depth first.
            // Example: [TextField "a", hidden container [TextField "b"], TextField "c"] gives
            // ["a", "c"].
            if (!dob.isVisible) return emptyList()
            if (dob is TextField) return listOf(dob.text)
            if (dob !is DisplayObjectContainer) return emptyList()
            return dob.children.flatMap { texts(it) }
        }
    }
}
