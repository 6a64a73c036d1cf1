/*
 * Turns a launching Intent into the fields the main screen reads: a location id, a data uri for a
 * landscape to open, a date, a time and whether the launch counts as a plain launcher start.
 * parseIntent fills them in one pass and must run before any of them is read. The location id
 * comes from the "locationId" extra first, then from JSON data, then from a weather page URL. VIEW
 * data that is none of these is checked as a file or content uri. Notification categories then log
 * analytics and may turn the home id into "#home", and the launcher-start flag is worked out last
 * from everything gathered.
 */
package app.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.core.AnalyticsFacade
import app.host2.HostApp
import app.prompt.Log2
import app.prompt.SystemContext
import app.core.TimeUtils
import org.json.JSONException
import org.json.JSONObject
import parsing.LandscapeParser
import rs.lib.mp.file.Streams
import yo.activity.YoActivityInputException
import yo.lib.mp.model.location.LocationId
import java.util.regex.Pattern

class ActivityInput {
    /**
     * Taken from the "locationId" extra when present, which must contain '#' or 'gn:'; otherwise
     * it may be filled from VIEW data.
     */
    @JvmField
    var locationId: String? = null

    /**
     * The landscape file or uri that a VIEW intent opens; the main screen imports or opens it.
     */
    var dataUri: Uri? = null
        private set

    /**
     * date and time come from the "date" and "time" extras via TimeUtils.parseTime, and
     * TimeUtils.isSet on them decides isLauncherStart.
     */
    @JvmField
    var date: Long = 0

    @JvmField
    var time: Long = 0

    /**
     * Set by parseIntent() for a MAIN (or action-less) launch without a location other than home,
     * a data uri or an origin.
     */
    @JvmField
    var isLauncherStart = false
    private val context: Context = SystemContext.getInstance().context

    /**
     * Reads the location id, data uri, date and time from the intent.
     */
    @Throws(YoActivityInputException::class)
    fun parseIntent(intent: Intent) {
        val data = intent.dataString
        val action = intent.action
        locationId = intent.getStringExtra("locationId")
        // A bad extra throws IllegalStateException, not the declared YoActivityInputException, so
        // a caller catching only the latter won't catch it.
        if (locationId != null) {
            if (!locationId!!.contains("#") && !locationId!!.contains("gn:")) {
                throw IllegalStateException("gn missing, id=$locationId")
            }
        }
        // Only VIEW intents with data other than the literal "error" go through the JSON, URL and
        // file checks.
        if (Intent.ACTION_VIEW == action && data != null && "error" != data) {
            var json: JSONObject? = null
            // With an id from the extra, the JSON and URL lookups are skipped and json stays null,
            // so the data still goes on to the file handling below.
            if (locationId == null) {
                /*
              first check if data contains geoname in JSON format
             */
                try {
                    json = JSONObject(data)
                    locationId = json.optString("geoname_id", null)

                    // Ids without 'gn:' go through normalizeIdOrNull; a null result leaves
                    // locationId null, so the weather URL check below still runs.
                    if (locationId != null && !locationId!!.contains("gn:")) {
                        locationId = LocationId.normalizeIdOrNull(locationId)
                    }
                } catch (ignore: JSONException) {
                    json = null
                }
                /*
              if no location, check for a weather page URL with a location_id parameter
             */if (locationId == null && data.indexOf("http://") != -1) {
                    val uri = Uri.parse(data)
                    if (weatherUrlPattern.matcher(data).matches()) {
                        locationId = uri.getQueryParameter("location_id")
                        // A location_id without 'gn:' throws rather than being normalized as the
                        // JSON path does.
                        if (locationId != null && !locationId!!.contains("gn:")) {
                            throw IllegalStateException("gn missing, id=$locationId")
                        }
                    }
                }
            }
            /*
          otherwise data that is not an http(s) URL or a local file path is opened as a file or content uri
         */
            if (json == null) {
                var local: String? = data
                // http(s) URLs and local file paths are dropped here, so only other strings, such
                // as file: or content: uris, go on.
                if (data.indexOf("http://") == 0 || data.indexOf("https://") == 0 || Streams.isLocalFile(
                        data
                    )
                ) {
                    local = null
                }
                if (local != null) {
                    Log2.debug("YoActivityInput", "parse: view %s", data)
                    val uri = checkNotNull(intent.data)
                    val scheme = uri.scheme
                    // A substring test, so any scheme containing "file" is accepted as is.
                    if (scheme != null && scheme.contains("file")) {
                        dataUri = uri
                    }
                    if (scheme != null && scheme.contains("content")) {
                        val source =
                            LandscapeParser.parseUri(
                                uri.toString()
                            )
                        val lastPathSegment = uri.lastPathSegment
                        // A last segment ending in ".yla" is accepted whatever the parser
                        // returned.
                        if (lastPathSegment != null && lastPathSegment.endsWith(".yla")) {
                            dataUri = uri
                        } else {
                            // Otherwise the parser must recognise the uri: null clears dataUri and
                            // throws. A source that is neither local nor remote leaves dataUri as
                            // it was, without an error.
                            if (source == null) {
                                dataUri = null
                                throw YoActivityInputException("Can not open uri")
                            }
                            if (source.isLocal() || source.isRemote()) {
                                dataUri = uri
                            }
                        }
                    }
                }
            }
        }
        // An intent with both categories logs both events.
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                AnalyticsFacade.logEvent("morning_rain_notification_app_opened", null)
            }
            if (intent.hasCategory("temperature_leap_notification")) {
                AnalyticsFacade.logEvent(
                    "temperature_leap_notification_app_opened",
                    null
                )
            }
            // Replacing the resolved home id with "#home" lets the launcher-start check below
            // count a notification launch for home as a home launch.
            if (locationId != null) {
                val home = HostApp.instance.model.locationManager.resolveHomeId()
                if (locationId == home) {
                    locationId = "#home"
                }
            }
        }
        date =
            TimeUtils.parseTime(intent.getStringExtra("date"))
        time =
            TimeUtils.parseTime(intent.getStringExtra("time"))
        // For example, a MAIN intent with locationId "#home" and no date, time, data uri or
        // "origin" extra gives true; adding any "origin" extra gives false. Any other action
        // always gives false.
        if (action == null || Intent.ACTION_MAIN == action) {
            isLauncherStart =
                (locationId == null || "#home" == locationId) && !TimeUtils.isSet(
                    time
                ) && !TimeUtils.isSet(date) && dataUri == null && intent.getStringExtra("origin") == null
        } else {
            isLauncherStart = false
        }
    }

    companion object {
        private val weatherUrlPattern = Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
