/*
 * Shows one texture region at a time from an array, starting with the first, so the array must not
 * be empty; while playing, each transform update advances one frame.
 */
package rs.lib.mp.pixi

class SubTextureAnimation(val subTextures: Array<TextureRegion>) : Bitmap2(
  subTextures[0]
) {
  private val frameStep: Int = 1
  private val looping: Boolean = true
  private var playing: Boolean = false
  var frameIndex: Int = 0
    private set

  init {
    isUpdateEnabled = true
  }

  val frameCount: Int
    get() = this.subTextures.size

  override fun doUpdateTransform() {
    if (!this.playing) {
      return
    }
    val i1 = this.frameIndex + this.frameStep
    this.frameIndex = i1
    if (!this.looping && i1 >= this.subTextures.size) {
      if (i1 > this.subTextures.size - 1) {
        this.gotoFrame(this.subTextures.size - 1)
      }
      return
    }
    // The frame index keeps growing and wraps by modulo; with 4 regions, index 5 shows region 1.
    this.setTextureRegion(this.subTextures[i1 % this.subTextures.size])
  }

  fun gotoFrame(index: Int) {
    // Jumping to a frame also stops playback.
    playing = false
    frameIndex = index
    this.setTextureRegion(this.subTextures[index % this.subTextures.size])
  }

  fun stop() {
    this.playing = false
  }
}
