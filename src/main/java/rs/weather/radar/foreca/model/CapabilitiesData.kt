package rs.weather.radar.foreca.model

import com.google.gson.Gson
import kotlinx.serialization.json.JsonElement

/**
 * What the radar service offers: its image layers, each with an id, a name, the zoom extent where
 * it has tiles of its own and the times it has.
 */
class CapabilitiesData {
    var images: List<ImageData>? = null

    fun getImageData(id: Int): ImageData? = images?.firstOrNull { it.id == id }

    fun getImageData(name: String): ImageData? = images?.firstOrNull { it.name == name }

    class ImageData {
        var id: Int = 0
        var name: String = ""
        var extent: Extent? = null
        var times: TimesData? = null
    }

    class Extent {
        var minZoom: Int = 0
        var maxZoom: Int = 0
    }

    companion object {
        fun parseJson(json: JsonElement): CapabilitiesData = Gson().fromJson(json.toString(), CapabilitiesData::class.java)
    }
}
