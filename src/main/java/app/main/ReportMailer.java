/*
 * Builds and launches email intents for user reports. buildReportSummary assembles a one-line
 * subject from the app version and license flags, the device, the current location, weather
 * provider ids, station, server, notification state, landscape and geolocation. sendDetailedReport
 * adds a body of store and display details, the tail of the log buffer, location repository JSON,
 * the location list and options JSON. sendSupportEmail sends a short localized prompt instead.
 * Both open a chooser for an ACTION_SENDTO mailto intent and show a toast when no mail app can
 * take it.
 */
package app.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

import compliance.Compliance;

import settings.AppSettings;
import app.display.DpiInfo;

import app.check.Assertions;
import app.compat.DeviceUtils;
import app.core.LogBuffer;
import app.debug2.Localizer;
import app.format.LandscapeContentFragment;
import app.host2.HostApp;
import app.prompt.DisplayFlags;
import app.prompt.Log2;
import app.time.CurrentTimeFormat;
import app.time.TimeFormat;
import app.core.TimeUtils;
import app.wallpaper.NotificationOptions;

import rs.lib.mp.json.JsonHelpers;
import rs.lib.mp.pixi.DensityBuckets;

import yo.lib.mp.model.LandscapeManager;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.server.YoServer;

public class ReportMailer {
    private final MainFragment host;

    public ReportMailer(MainFragment fragment) {
        host = fragment;
    }

    private String buildReportSummary(String headerTitle) {
        String versionName;
        try {
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log2.logException(e);
            // If the package lookup fails, the version shows as "?".
            versionName = "?";
        }
        Location location = getAppModel().getGlModel().getLocation();
        String locationId = location.getMainId();
        String resolvedId = location.getMainResolvedId();
        LocationInfo info = LocationInfoCollection.get(resolvedId);
        String locationTitle = info.formatTitleWithSubtitle();
        LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
        // Example: versionName "5.1" gives "5.1f" in the free build and "5.1u" otherwise, and
        // "5.1us" when the license is subscription-powered and unlimited.
        String version = "" + versionName + (YoModel.isFree() ? "f" : "u");
        if (licenseManager.isSubscriptionPowered() && licenseManager.isUnlimited()) {
            version += "s";
        }
        String header = Localizer.translate("YoWindow Report") + " " + version + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + resolvedId + " " + locationTitle;
        if (info.isAutoDetected()) {
            header += " auto";
        }
        if (YoModel.store == Store.HUAWEI) {
            header += " hms";
        }
        if (Compliance.isInternetAccessLocked()) {
            header += " ilocked";
        }
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
        String suffix = null;
        String currentProviderId = locationManager.findSelectedProviderId(locationId, "current");
        String forecastProviderId = locationManager.findSelectedProviderId(locationId, "forecast");
        // A Foreca forecast paired with a Foreca or Foreca nowcasting current provider gives one
        // short token. Any other pair falls through to the generic form below.
        if ("foreca".equals(forecastProviderId)) {
            if ("foreca".equals(currentProviderId)) {
                suffix = " foreca";
            } else if ("foreca-nowcasting".equals(currentProviderId)) {
                suffix = " foreca-nowcasting";
            }
        }
        // Generic form: with current "a" and forecast "b", the header gets " forecast=b" first and
        // then "  current=a" with two spaces. With both null, only a single space is added.
        if (suffix == null) {
            if (currentProviderId != null) {
                suffix = "  current=" + currentProviderId;
            } else {
                suffix = " ";
            }
            if (forecastProviderId != null) {
                header += " forecast=" + forecastProviderId;
            }
        }
        // At this point suffix is always non-null, since every path above assigns it.
        if (suffix != null) {
            header += suffix;
        }
        if (info.getStationInfo() != null) {
            header += " station=" + info.getStationInfo().getId();
        }
        header += " " + YoServer.getServerName();
        if (DeviceUtils.isInstalledOnExternalStorage(getActivity())) {
            header += " SD";
        }
        // " !t" marks notifications that are unavailable or turned off.
        if (!NotificationOptions.isAvailable() || !NotificationOptions.current.isEnabled()) {
            header += " !t";
        }
        header += " n=" + GeneralSettings.getActivitySessionCount();
        LandscapeManager landscapeManager = YoModel.INSTANCE.getLandscapeManager();
        String landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId);
        String manifestOrId = landscapeManager.resolveLandscapeIdOrNull(landscapeId);
        String info2;
        // Landscape token: none for the village landscape; "#random/<short id>" of the resolved
        // landscape for random; "#<short id>" for a landscape URL; otherwise the manifest name, or
        // "picture landscape" when there is no info or manifest.
        if (Assertions.areEqual(landscapeId, "com.yowindow.village")) {
            info2 = null;
        } else if ("#random".equals(landscapeId)) {
            String detail = "#random/" + LandscapeServer.getShortId(manifestOrId);
            info2 = "" + detail;
        } else if (LandscapeServer.isLandscapeUrl(manifestOrId)) {
            String detail2 = LandscapeServer.getShortId(manifestOrId);
            info2 = "#" + detail2;
        } else {
            LandscapeInfo info3 = LandscapeInfoCollection.get(manifestOrId);
            String detail3 = info3 == null || info3.getManifest() == null ? "picture landscape" : info3.getManifest().getName();
            info2 = "" + detail3;
        }
        if (info2 != null) {
            header = header + " " + info2;
        }
        if (locationManager.isGeoLocationEnabled()) {
            GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
            // Locale.US keeps '.' as the decimal separator whatever the device locale, with four
            // decimals, for example "55.7558,37.6173".
            info2 = String.format(Locale.US, "%.4f", Double.valueOf(geoLocationInfo.getLatitude())) + "," + String.format(Locale.US, "%.4f", Double.valueOf(geoLocationInfo.getLongitude()));
            header = header + " " + info2;
        }
        return header;
    }

    private Activity getActivity() {
        return host.getActivity();
    }

    private LandscapeContentFragment getAppModel() {
        return host.getAppWindow();
    }

    public void sendDetailedReport() {
        LocationManager locationManager = HostApp.getInstance().getModel().getLocationManager();
        Location location = getAppModel().getGlModel().getLocation();
        LocationInfo info = LocationInfoCollection.get(location.getMainResolvedId());
        String subject = buildReportSummary("Android detailed report");
        Calendar.getInstance(Locale.getDefault()).get(Calendar.DST_OFFSET);
        TimeFormat timeFormat = CurrentTimeFormat.getCurrentFormat();
        long time = TimeUtils.nowGmt();
        TimeUtils.gmtToLocal(time, info.getTimeZone());
        timeFormat.formatTime(time, false, false);
        int minutesPassed = (int) Math.floor(time / 60000L) % 60;
        // The mask keeps only the screen size bits of screenLayout.
        int layout = getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        String body =
                "\nstore=" + YoModel.store + "\n" +
                        "sdk_int=" + Build.VERSION.SDK_INT + "\n" +
                        "serverUrl=" + YoServer.serverUrl + "\n" +
                        "\ndensity=" + AppSettings.getDensity() + ", screenLayoutSize=" + layout + ", dpi=" + AppSettings.getDpi() + ", dpiId=" + DensityBuckets.INSTANCE.getDensityNames()[DpiInfo.getInstance().getDensityBucket()] + ", screen: " + DisplayFlags.getScreenWidth() + "x" + DisplayFlags.getScreenHeight() + ", clientId: " + GeneralSettings.getClientId() + "\n" + "\n" +
                        "\n" +
                        host.getAppWindow().getLandscapeId();
        // The log keeps only its last 100000 characters, prefixed with "[cut]". For a
        // 150000-character log, cut is 50000 and the substring runs from 50000 to 150000.
        if (LogBuffer.enabled) {
            String logText = LogBuffer.buffer;
            int limit = 100000;
            if (logText.length() > limit) {
                int cut = Math.max(0, logText.length() - limit);
                logText = "[cut]" + logText.substring(cut, cut + limit);
            }
            body += "\nlog...\n" + logText;
        }
        body += "LocationManager...\n" + locationManager.repository.formatJson();
        body += "Locations...\n" + LocationInfoCollection.INSTANCE.toString();
        body += JsonHelpers.toJsonString(YoModel.options.writeJson());

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        // The bare mailto: URI limits the chooser to mail apps; the recipient comes from
        // EXTRA_EMAIL.
        Uri uri = Uri.parse("mailto:");
        intent.setData(uri);
        String email = "android@vendor.example";
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            // When no activity can handle the chooser, ActivityNotFoundException is caught and a
            // short toast is shown.
            host.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void sendSupportEmail() {
        String subject = buildReportSummary("YoWindow Report");
        String body = Localizer.translate("YoWindow Weather") + "\n" + Localizer.translate("What exactly went wrong?") + " " + Localizer.translate("We need a maximum of details.") + "\n";
        String myLocale = Localizer.getCurrentLocale();
        String myLocaleLc = Localizer.getLanguageCode(myLocale);
        // Adds a note about the supported languages when the UI language is neither English nor
        // Russian.
        if (!Assertions.areEqual(myLocaleLc, "en") && !Assertions.areEqual(myLocaleLc, "ru")) {
            body += "We speak English" + " and " + "Russian.\n";
        }
        body += "\n";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        Uri uri = Uri.parse("mailto:");
        intent.setData(uri);
        String email = "support@vendor.example";
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            host.startActivity(Intent.createChooser(intent, Localizer.translate("Send mail") + "..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
