/*
 * Holds named MovieClipPlayer tracks and shows only the selected one, whose movie clip is added as
 * a child. addTrack registers players by name. selectTrackByName unpauses and removes the previous
 * clip before adding the new one. disposeTracks removes the shown clip and disposes the players,
 * and it runs before the container's children are disposed.
 */
package rs.lib.mp.gl.display

import app.core.Logger
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.SubTextureAnimation

class TrackStack(clips: Array<SubTextureAnimation>) : DisplayObjectContainer() {

    private val tracks = HashMap<String, MovieClipPlayer>()
    private var selectedName: String? = null

    init {
        addAllTracks(clips)
    }

    private fun addAllTracks(clips: Array<SubTextureAnimation>) {
        for (clip in clips) {
           addTrack(MovieClipPlayer(clip))
        }
    }

    /**
     * A track without a name, or with a name already in the map, is logged and skipped, so the
     * first track keeps that name.
     */
    fun addTrack(track: MovieClipPlayer) {
        val name = track.getName()
        if (name == null) {
            Logger.severe("TrackStack.add(), name missing, track.mc=${track.movieClip}")
            return
        }
        if (tracks[name] != null) {
            Logger.severe("TrackStack.add(), track is already added, name=${name}")
            return
        }
        tracks.put(name, track)
        if (selectedName === name) {
            addChild(track.movieClip)
        }
    }


    /**
     * Null when nothing is selected or the selected name has no track.
     */
    val selectedTrack : MovieClipPlayer?
        get() {
        var selectedTrack: MovieClipPlayer? =null
        val track = selectedName
        if (track != null) {
            selectedTrack = tracks[track]
        }
        return selectedTrack
    }

    override fun doBeforeChildrenDispose() {
        disposeTracks()
    }

    fun requireTrack(name: String): MovieClipPlayer {
        return checkNotNull(findTrack(name))
    }

    fun findTrack(name: String): MovieClipPlayer? {
        return tracks[name]
    }

    fun disposeTracks() {
        val selectedTrack = selectedTrack
        if (selectedTrack != null) {
            removeChild(selectedTrack.movieClip)
        }
        for (name in tracks.keys) {
            val track = tracks[name]
            if (track != null) {
                // Disposal must run on each clip's owner thread; otherwise it throws before
                // disposing that track.
                if (!track.movieClip.threadController.isOwnerThread()) {
                    error("not an mc thread")
                }
                track.dispose()
            }
        }
        tracks.clear()
    }

    fun selectTrack(track: MovieClipPlayer) {
        selectTrackByName(track.getName())
    }

    fun selectTrackByName(name: String?): MovieClipPlayer {
        if (isDisposed) throw IllegalStateException("Disposed")
        // Selecting the current name returns its track without touching children.
        if ((selectedName == name)) return checkNotNull(tracks[selectedName])
        if (selectedName != null) {
            var track = tracks[selectedName!!]
            if (track == null) {
                throw IllegalStateException("TrackStack.selectTrackByName(), not found, name=${selectedName}")
            }
            track.setPaused(false)
            removeChild(track.movieClip)
        }

        // By the time a null or unknown name throws below, the old clip is already removed and
        // selectedName is already changed.
        selectedName = name
        if (selectedName == null) {
            error("name is null")
        }
        val track = tracks[selectedName!!]
        if (track == null) {
            error("track not found, name=${selectedName}")
        }
        addChild(track.movieClip)
        return track
    }

}
