/*
 * Drives a single landscape card screen. It decodes the card item from the launch arguments, loads
 * the landscape manifest when it is missing, and derives the menu actions, property switches and
 * open/unlock buttons from the item and the license state. The view follows the observable fields
 * (card, menuFlags and the two dialogs) and receives the callback properties, which it must assign
 * before the methods that call them run. onViewCreated must come first, because args and card feed
 * almost every other member. All exits go through sendResult, which bundles the extra data and any
 * binding change and hands them to onFinish.
 */
package app.landscape

import actions.BindingProperties
import actions.LandscapeActions
import androidx.lifecycle.ViewModel
import app.core.Logger
import app.debug2.Localizer
import app.filter.AuthorLandscapeRepository
import app.filter.ImportedLandscapeRepository
import app.organizer.ActionModeState
import app.organizer.LandscapeViewItem
import app.util.Bundle2
import common.ActivityResultData
import common.DialogRequest
import common.ErrorMessage
import common.IntentData
import common.Options2
import common.SwitchOption
import common.Titled
import editor.LandscapeEditor
import items.FileLandscapeRepository
import kotlinx.serialization.json.JsonObject
import app.ads.RewardedVideoController
import app.ads.TrialRewarder
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.asListener
import rs.lib.mp.json.JsonHelpers
import rs.lib.mp.task.Task2
import eraser.LandscapeResult
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.location.LocationInfoCollection

class LandscapeCardViewModel : ViewModel() {
    /**
     * The lateinit callbacks are called directly, so calling a method that uses one before the
     * view assigns it throws UninitializedPropertyAccessException. The nullable callbacks are
     * called with ?. and may stay unset, and onCleared sets them back to null.
     */
    lateinit var onVideoSectionUpdated: (visible: Boolean) -> Unit
    lateinit var onOpenButtonUpdated: (Options2) -> Unit
    lateinit var onUnlockButtonUpdated: (Options2) -> Unit
    lateinit var onProgressViewVisibilityChanged: (visible: Boolean) -> Unit
    lateinit var onShowToast: (ErrorMessage) -> Unit
    lateinit var onEditLandscape: (IntentData) -> Unit
    var onUnlockRequested: (() -> Unit)? = null
    var onManifestLoaded: ((success: Boolean) -> Unit)? = null
    lateinit var onFinish: (ActivityResultData) -> Unit

    /**
     * card is reassigned, even with the same object, after the manifest loads or the item is
     * rebuilt, so that observers draw it again.
     */
    val card = ObservableValue<LandscapeViewItem?>(null)
    val menuFlags = ObservableValue(ActionModeState(false))
    val deleteDialog = ObservableValue(DialogRequest(false))
    val obroRioDialog = ObservableValue(DialogRequest(false))
    val bindingProperties = BindingProperties()
    private val landscapeActions = LandscapeActions()
    /**
     * landscapeEdited is set once landscapeActions reports a landscape id. After that,
     * onBackPressed finishes with code 13 and sendEditedResult adds the "edited" flag.
     */
    private var landscapeEdited = false
    private var testPropertiesEnabled = false

    /**
     * loadTask is non-null only while a manifest load runs, and it also stops loadLandscapeInfo
     * from starting a second load.
     */
    private var loadTask: Task2? = null
    private lateinit var args: Bundle2

    /**
     * With showTitle set, the item's own title is used, falling back to the generic label when it
     * is null. Otherwise only the "random" category gets its own label. This throws if card is
     * empty.
     */
    val title: String get() {
        val item = checkNotNull(card.value)
        return when {
            item.showTitle -> item.title ?: Localizer.translate("Landscape")
            item.category == "random" -> Localizer.translate("Random landscape")
            else -> Localizer.translate("Landscape")
        }
    }

    /**
     * propertyItems builds one SwitchOption per checkbox control. Each switch is checked from
     * customJson under the control id, or from the control default when the key is absent. index
     * is the position in all children, not only checkboxes, so onLandscapePropertyChanged can
     * index children directly. For example, children [checkbox, other, checkbox] yield switches
     * with indices 0 and 2.
     */
    val propertyItems: List<Options2>
        get() {
            val propertiesUi = propertiesUi ?: return emptyList()
            val item = checkNotNull(card.value)
            val info = item.landscapeInfo ?: error("Required value was null.")
            // A missing customJson is treated as an empty object, so every switch then shows its
            // control default.
            val json: JsonObject = info.customJson ?: JsonObject(emptyMap())

            val result = ArrayList<Options2>()

            propertiesUi.children.forEachIndexed { i, control ->
                if (control is LandscapeCheckBox) {
                    val checked = JsonHelpers.getBooleanOrDefault(json, control.id, control.default)
                    val d = SwitchOption()
                    d.isChecked = checked
                    d.index = i;
                    d.text = Localizer.translate(control.label)
                    result.add(d)
                }
            }

            return result
        }


    private val propertiesUi: LandscapePropertiesUi?
        get() {
            val info = checkNotNull(card.value).landscapeInfo ?: return null
            // When testPropertiesEnabled is set and the manifest has no properties UI, six
            // placeholder checkboxes with ids id_0 to id_5 and default false are supplied instead.
            if ( testPropertiesEnabled && info.hasManifest && info.manifest.propertiesUi == null) {
                val propertiesUi = LandscapePropertiesUi()
                for (i in 0 until 6) {
                    val control = LandscapeCheckBox()
                    control.label = "name $i"
                    control.default = false
                    control.id = "id_$i"
                    propertiesUi.children.add(control)
                }
                return propertiesUi
            }
            return if (info.hasManifest) info.manifest.propertiesUi else null
        }

    /**
     * handleSaveResult is the completion callback of the repository calls in downloadLandscape. It
     * hides the progress view in both branches. On success it saves the item and finishes with
     * code 12; on failure it shows a toast and the screen stays open.
     */
    private fun handleSaveResult(value: Boolean) {
        onProgressViewVisibilityChanged(false)
        if (value) {
            val item = card.value ?: return
            LandscapeEditor.save(item)
            sendResult(12)
        } else {
            onShowToast(ErrorMessage(Localizer.translate("Error"), false))
        }
    }

    /**
     * Called from the landscapeActions id signal. A different id finishes the screen with code 13.
     * The same id rebuilds the item from the collection as an "author" item, and checkNotNull
     * throws if the collection has no entry for it.
     */
    private fun handleLandscapeId(landscapeId: String) {
        landscapeEdited = true
        val oldItem = card.value ?: return
        if (oldItem.landscapeId != landscapeId) {
            sendResult(13)
        } else {
            val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
            val item = FileLandscapeRepository.toItem("author", info)
            card.value = item
        }
    }

    private fun showDeleteDialog() {
        val item = card.value ?: return
        val request = DialogRequest(true)
        request.message = Localizer.format("Delete landscape \"{0}\"?", item.title ?: "")
        deleteDialog.value = request
    }

    /**
     * Only author items are allowed here; check throws for any other category. If the default
     * view's sky was not auto-masked, the sky is cut at once. Otherwise a dialog offers two
     * options, whose ids come back through onSkyOptionSelected.
     */
    private fun checkObroRio() {
        val item = card.value ?: return
        check(item.category == "author")
        val info = item.landscapeInfo ?: return
        if (!info.defaultView.manifest.wasSkyAutoMasked) {
            landscapeActions.cutSky(item)
        } else {
            val request = DialogRequest(true)
            request.options = arrayOf(
                Titled(
                    268435456,
                    Localizer.translate("Cut the sky yourself")
                ),
                Titled(
                    16777216,
                    ActionModeState.describeAction(16777216)
                )
            )
            obroRioDialog.value = request
        }
    }

    /**
     * Throws when card or its landscapeInfo is null. The rewarded-video path reads it.
     */
    private val landscapeInfo: LandscapeInfo
        get() = card.value?.landscapeInfo ?: error("Required value was null.")

    private val type: Int get() = args.getInt("bindingType")

    /**
     * sendEditedResult finishes with code 10 and passes the landscape id as the uri. Flags are
     * added only when true, so a missing key means false.
     */
    private fun sendEditedResult(rewarded: Boolean = false) {
        val data = Bundle2()

        if (landscapeEdited) {
            data.putBoolean("edited", true)
        }

        if (rewarded) {
            data.putBoolean("extra_landscape_unlocked", true)
        }

        val item = checkNotNull(card.value)

        sendResult(10, data, item.landscapeId)
    }

    /**
     * Listeners are removed before cancel, so the once-listener from loadLandscapeInfo can no
     * longer call onManifestLoaded or touch loadTask for this task.
     */
    private fun cancelLoadTask() {
        val task = loadTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            loadTask = null
        }
    }

    /**
     * Menu ids match those added in updateMenuFlags. Ids that are not listed are ignored, as are
     * all ids when card is empty.
     */
    fun onMenuItemSelected(id: Int) {
        val item = card.value ?: return
        when (id) {
            1 -> landscapeActions.showInfo(item)
            4096 -> showDeleteDialog()
            65536 -> landscapeActions.edit(item)
            1048576 -> landscapeActions.toggleWantSky(item)
            268435456 -> checkObroRio()
        }
    }

    /**
     * Every finishing path goes through here. For a geo-location binding, bindingPropItem is added
     * only when bindingProperties reports changes.
     */
    private fun sendResult(code: Int, data: Bundle2? = null, uri: String? = null) {
        Logger.log(TAG, "done: code=$code, uri=$uri")
        val result = Bundle2()
        data?.let { result.putAll(it) }
        if (isGeoLocation) {
            val bindingProperties = this.bindingProperties
            if (bindingProperties.hasChanges) {
                result.putInt("bindingPropItem", bindingProperties.bindingPropItem)
            }
        }
        onFinish(ActivityResultData(code, result, uri))
    }

    val isGeoLocation: Boolean get() = args.getBooleanOr("isGeoLocation", false)

    private val locationId: String get() = checkNotNull(args.getString("locationId"))


    private val locationName: String get() {
        return LocationInfoCollection.get(locationId).getName()
    }

    /**
     * A call made while a load runs does nothing, and an item that already has a manifest reports
     * success at once. After a successful load, landscapeInfo is filled only if the item had none,
     * then the menu flags and card are refreshed. onManifestLoaded receives the result on failure
     * too. loadTask is then cleared so a later call can retry.
     */
    fun loadLandscapeInfo() {
        if (loadTask != null) {
            Logger.debug(TAG, "loadLandscapeInfo: manifest already loading ...")
            return
        }
        val item = card.value ?: return
        if (item.hasManifest()) {
            onManifestLoaded?.invoke(true)
            return
        }

        Logger.log(TAG, "loadLandscapeInfo")
        val landscapeId = item.landscapeId
        val task = LandscapeManifestLoadTask(landscapeId)
        task.onFinishSignal.addOnceListener(asListener { _ ->
            if (task.isSuccess()) {
                Logger.log(TAG, "manifest loaded=" + task.isSuccess())
                val info = LandscapeInfoCollection.get(landscapeId)
                if (info != null) {
                    if (item.landscapeInfo == null) {
                        item.landscapeInfo = info
                    }
                    updateMenuFlags()
                    card.value = item
                }
            }

            onManifestLoaded?.invoke(task.isSuccess())
            loadTask = null
        })
        // loadTask is assigned before start. If the task finishes during start, the listener's
        // reset to null still comes last and is not overwritten.
        loadTask = task
        task.start()
    }

    /**
     * Action 2 is added only when the location resolves to this very landscape and its manifest
     * has a non-empty surprise menu. Action 16 is always added but enabled only for non-author
     * items. Action 4096 is added for recent and author items. Author items get the rest, and
     * 1048576 only when the default view's manifest wants sky. locationId throws when args lack
     * it.
     */
    private fun updateMenuFlags() {
        val item = card.value ?: return
        val isAuthor = item.category == "author"
        val isRecent = item.category == "recent"
        val actionModeState = ActionModeState(true)
        val resolvedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
        if (resolvedLandscapeId == item.landscapeId) {
            val info = LandscapeInfoCollection.get(resolvedLandscapeId)
            if (info != null) {
                val manifest = if (info.hasManifest) info.manifest else null
                if (manifest != null) {
                    val surpriseUi = manifest.surpriseMenuUi
                    if (surpriseUi != null && surpriseUi.children.isNotEmpty()) {
                        actionModeState.addAction(2, true)
                    }
                }
            }
        }
        actionModeState.addAction(16, isAuthor.not())
        if (isRecent || isAuthor) {
            actionModeState.addAction(4096, true)
        }
        if (isAuthor) {
            val landscapeInfo = item.landscapeInfo
            if (landscapeInfo != null && landscapeInfo.hasManifest) {
                val wantSky = landscapeInfo.defaultView.manifest.wantSky
                if (wantSky) {
                    actionModeState.addAction(1048576)
                }
            }
            actionModeState.addAction(268435456, true)
            actionModeState.addAction(65536)
            actionModeState.addAction(1)
        }
        menuFlags.value = actionModeState
    }

    /**
     * Copies location, name and binding type from args into bindingProperties before load, so args
     * must already hold locationId.
     */
    fun updateBindingProperties() {
        val bindingProperties = this.bindingProperties
        bindingProperties.isGeoLocation = isGeoLocation
        bindingProperties.locationName = locationName
        bindingProperties.bindingType = type
        bindingProperties.load()
    }

    fun onPrimaryAction() {
        requestUnlock()
    }

    fun onSecondaryAction() {
        requestUnlock()
    }

    fun onUnlockButtonClick() {
        requestUnlock()
    }

    /**
     * The item counts as locked when the license is free and the item is premium. A locked item
     * asks the host to unlock it; any other item finishes the screen with code 10. The primary,
     * secondary and unlock buttons all come here.
     */
    fun requestUnlock() {
        val licenseManager = YoModel.licenseManager
        val item = checkNotNull(card.value)
        val requestLock = licenseManager.isFree() && item.isPremium
        if (requestLock) {
            onUnlockRequested?.invoke()
        } else {
            sendEditedResult()
        }
    }

    /**
     * The progress view is shown before the null check. Author and recent items go to their own
     * repository, and any other category throws. Both repositories report back to
     * handleSaveResult.
     */
    fun downloadLandscape() {
        onProgressViewVisibilityChanged(true)
        val item = card.value ?: return
        val category = item.category
        when (category) {
            "author" -> {
                AuthorLandscapeRepository.deleteLandscapeAsync(item) { value -> handleSaveResult(value) }
            }
            "recent" -> {
                ImportedLandscapeRepository.deleteLandscapeAsync(item) { value -> handleSaveResult(value) }
            }
            else -> error("Not implemented")
        }
    }

    /**
     * Resets the binding properties and cancels any manifest load still running.
     */
    fun stopDownload() {
        bindingProperties.reset()
        cancelLoadTask()
    }

    fun onSkyOptionSelected(id: Int) {
        val item = card.value ?: return
        when (id) {
            16777216 -> landscapeActions.removeObroRio(item)
            268435456 -> landscapeActions.cutSky(item)
        }
    }

    fun onValdeRoResult(valdeRoResult: LandscapeResult) {
        landscapeActions.applyValdeRo(valdeRoResult)
    }

    fun refreshOpenButtons() {
        updateOpenButtons()
    }

    /**
     * index is the SwitchOption.index from propertyItems, so it points into children directly. The
     * cast throws if that child is not a checkbox. The edited map is wrapped in a new JsonObject,
     * written back to info and applied.
     */
    fun onLandscapePropertyChanged(index: Int, value: Boolean) {
        val item = card.value ?: return
        val info = item.landscapeInfo ?: run {
            return
        }
        val propertiesUi = propertiesUi ?: return
        val control = propertiesUi.children[index] as LandscapeCheckBox
        Logger.log(TAG, "onLandscapePropertyChanged: ${control.id} -> $value")
        val json = JsonHelpers.toMutableMap(info.customJson)
        JsonHelpers.putBooleanIfDiffers(json, control.id, value, control.default)
        info.customJson = JsonObject(json)
        info.apply()
    }

    /**
     * Result codes 6, 2 and 5 return without any reward or result. Any other code applies the
     * trial to the landscape and finishes with the unlocked flag taken from the result.
     */
    fun onRewardedVideoFinish2(result: RewardedVideoController.Result) {
        Logger.info("onRewardedVideoFinish(), result=" + result.code)
        if (result.code == 6
            || result.code == 2
            || result.code == 5) {
            return
        }
        TrialRewarder.applyRewardedTrial(landscapeInfo, result)
        sendEditedResult(result.unlocked)
    }

    /**
     * Must run before the other members, because it stores args and sets card from the "item" JSON
     * string, attaching the info cached in the collection. Native ids without a loaded manifest
     * return early, before the landscapeActions listeners below are attached.
     */
    fun onViewCreated(args: Bundle2) {
        this.args = args
        val itemString = args.requireString("item")
        val jsonElement = JsonHelpers.parseJson(itemString)
        val item = LandscapeViewItem.fromJsonElement(jsonElement)
        item.landscapeInfo = LandscapeInfoCollection.get(item.landscapeId)
        card.value = item
        val finalItem = card.value ?: return
        Logger.log(TAG, "onViewCreated: $finalItem")
        updateMenuFlags()
        val landscapeInfo = finalItem.landscapeInfo
        if (landscapeInfo == null || !landscapeInfo.hasManifest) {
            if (LandscapeInfo.isNative(finalItem.landscapeId)) {
                return
            }
            loadLandscapeInfo()
        }
        landscapeActions.intentSignal.addFunction { intent: IntentData? ->
            onEditLandscape(checkNotNull(intent))
        }
        landscapeActions.landscapeIdSignal.addListener(asListener { landscapeId: String? ->
            handleLandscapeId(checkNotNull(landscapeId))
        })
    }

    fun onLicenseChanged() {
        updateOpenButtons()
    }

    /**
     * Example: with a free license, a premium item that is a favorite gives Open false, Unlock
     * true and the video section hidden. The video section also needs the item not to be a
     * favorite.
     */
    private fun updateOpenButtons() {
        val licenseManager = YoModel.licenseManager
        val item = card.value ?: return
        val lock = licenseManager.isFree() && item.isPremium
        val openVisible = lock
        onOpenButtonUpdated(Options2(!openVisible, Localizer.translate("Open")))
        val unlockVisible = lock
        onUnlockButtonUpdated(Options2(unlockVisible, Localizer.translate("Unlock landscape")))
        val videoButtonVisible = licenseManager.isFree() && item.isPremium && !item.isFavorite
        onVideoSectionUpdated(videoButtonVisible)
    }

    fun isRemoteOrNative(): Boolean {
        val d = checkNotNull(card.value).landscapeId
        return LandscapeInfo.isRemote(d) || LandscapeInfo.isNative(d)
    }

    /**
     * Returns true when it finished the screen itself: with code 13 after an edit, or with code 10
     * when the item is selected and the binding changed. false leaves the back press to the host.
     */
    fun onBackPressed(): Boolean {
        if (landscapeEdited) {
            sendResult(13)
            return true
        }
        val item = card.value ?: return false
        if (item.isSelected && bindingProperties.hasChanges) {
            sendResult(10)
            return true
        }
        return false
    }

    /**
     * Detaches the dialog observers, disposes the actions, cancels any running load and drops the
     * nullable callbacks, so nothing reaches the view after clearing.
     */
    override fun onCleared() {
        super.onCleared()
        deleteDialog.removeAll()
        obroRioDialog.removeAll()
        landscapeActions.dispose()
        cancelLoadTask()
        bindingProperties.reset()
        onUnlockRequested = null
        onManifestLoaded = null
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::LandscapeCardViewModel"
    }
}
