/*
 * Serves Android search suggestions for location names by querying the location server over HTTP
 * and converting its JSON array into a MatrixCursor with the SearchManager suggestion columns.
 * query caches the server URL and language on first use and takes the lowercased last URI path
 * segment as the term. It reaches the network only for terms longer than two characters or
 * containing CJK text. Locked internet access, no network, an HTTP error, or an I/O or parse
 * failure become a single error row, or an empty cursor when the authority contains ".tv". The
 * other ContentProvider operations do nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import compliance.Compliance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.RsError;

import app.core.BuildConfig;
import app.prompt.Log2;
import app.prompt.SystemContext;
import app.debug2.Localizer;
import app.util.StringUtils;

import yo.app.R;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.server.YoServer;

public class LocationSuggestionProvider extends ContentProvider {

    /**
     * Read from YoServer.locationServerUrl. While it is still null, each query tries to load it
     * again, so a URL that appears later is picked up.
     */
    private String myServerUrl;
    /**
     * Loaded together with the URL; once the URL is cached, later locale changes are not
     * reflected.
     */
    private String myLanguage;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log2.debug("LocationSuggestionProvider.query()");
        if (myServerUrl == null) {
            myServerUrl = YoServer.locationServerUrl;
            myLanguage = Localizer.getLanguageCode(Localizer.getLocale());
        }

        // This order is the row layout for every addRow below: id, title, subtitle, intent data,
        // icon, card image, content type.
        final String[] columns = new String[] {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE
        };
        
        MatrixCursor cursor = new MatrixCursor(columns);
        // When the URI ends at the bare suggestion query path, nothing was typed and the term
        // becomes empty.
        String term = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(term)) {
            term = "";
        }

        // On Android TV authorities, message rows such as "nothing found" or "network error" are
        // replaced by an empty cursor.
        boolean androidTv = uri.getAuthority().indexOf(".tv") != -1;

        String namePart = term;
        try {
            // Only checks that the term can be encoded, the encoded value is not used
            URLEncoder.encode(namePart, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            Log2.error(e);
            return null;
        }

        String urlString = myServerUrl;
        if (urlString == null) {
            Log2.warn("serverUrl is null");
            return null;
        }

        // Example: "pa" (length 2, no CJK) returns an empty cursor without a request, while "par"
        // or a single CJK character goes on to the search.
        boolean skip = true;

        boolean containsCjk = StringUtils.INSTANCE.containsCjk(term);
        if (containsCjk) skip = false;
        if (term.length() > 2) skip = false;
        if (skip) return cursor;

        String searchBy = "full_search";
        // namePart is passed as typed, and the 20 and the search mode go straight to
        // composeLocationSearchUrl.
        urlString = LocationServer.composeLocationSearchUrl(urlString, namePart, myLanguage, 20, searchBy);
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        JSONArray jsonArray = null;

        // Holds the first failure as either an RsError or an exception; each later stage runs only
        // while it is still null.
        Object error = null;
        // Stays false when internet access is locked, so that case also shows "Network not
        // available".
        boolean isNetworkAvailable = false;

        if (Compliance.isInternetAccessLocked()) {
            error = new RsError("internetAccessLocked", "No connection");
            ((RsError) error).setDetails("InternetAccessLock");
        }

        if (error == null) {
            isNetworkAvailable = SystemContext.getInstance().isReady();
            if (!isNetworkAvailable) {
                error = new RsError("noConnection", "No connection");
            }
        }
        if (error == null) {
            try {
                Log2.debug("LocationSuggestionProvider.query(): urlString=" + urlString);

                // A new client is built per query, with a 2-second connect timeout and 5-second
                // read and write timeouts.
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                long serverTimeout = 2;
                long connectionTimeout = 5;
                clientBuilder.connectTimeout(serverTimeout, TimeUnit.SECONDS);
                clientBuilder.readTimeout(connectionTimeout, TimeUnit.SECONDS);
                clientBuilder.writeTimeout(connectionTimeout, TimeUnit.SECONDS);

                OkHttpClient client = clientBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(urlString);

                // Synchronous call: the querying thread blocks until a response arrives or a
                // timeout raises an IOException.
                Response response = client.newCall(requestBuilder.build()).execute();
                if (response == null) {
                    Log2.debug("LocationSuggestionProvider.query(): response null!");
                    error = new Exception("response null!");
                }
                else {
                    Log2.debug(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(), response.isSuccessful()));
                    if (!response.isSuccessful()) {
                        error = new RsError("httpError", "Http error " + response.code());
                    }
                    else {
                        // The whole body is buffered in memory, then decoded as UTF-8 and parsed;
                        // a body that is not a JSON array becomes the error.
                        inputStream = new BufferedInputStream(response.body().byteStream());
                        baos = new ByteArrayOutputStream();
                        copy(inputStream, baos);
                        byte[] bytes = baos.toByteArray();
                        Log2.debug(String.format("LocationSuggestionProvider.query(): response bytes read %d", bytes.length));

                        try {
                            String data = new String(bytes, "UTF-8");
                            jsonArray = new JSONArray(data);
                        }
                        catch (Exception e) {
                            error = e;
                        }
                    }
                }
            }
            catch (IOException e) {
                error = e;
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (baos != null) {
                    try {
                        baos.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (error == null) {
            // On non-TV devices, an empty result still produces one row naming the term, with
            // intent data "error" and the about icon.
            if (jsonArray.length() == 0) {
                if (androidTv) return cursor;
                String name = Localizer.format("Nothing was found for \"{0}\"", namePart);
                cursor.addRow(new Object[]{"0", name, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
                return cursor;
            }
            int n = jsonArray.length();
            for (int i = 0; i < n; i++) {
                try {
                    // Example: a value of "Paris, Île-de-France, France" gives the subtitle
                    // "Île-de-France, France"; without ", " the subtitle stays empty. The row's
                    // intent data is the whole item as JSON, and debug builds append the quoted id
                    // to the title.
                    JSONObject item = (JSONObject) jsonArray.get(i);
                    String id = item.getString("geoname_id");
                    String name = item.getString("name");
                    if (BuildConfig.DEBUG) name += " \"" + id + "\"";
                    String value = item.getString("value");
                    String desc = "";
                    int commaIx = value.indexOf(", ");
                    if (commaIx != -1) desc = value.substring(commaIx + 2);
                    cursor.addRow(new Object[]{id, name, desc, item.toString(), R.drawable.ic_empty, R.drawable.ic_yowindow_card, "application/mime"});
                }
                catch (JSONException e) {
                    Log2.error(e);
                    // A malformed item ends the loop and returns the rows built so far, dropping
                    // the rest.
                    return cursor;
                }
            }
        }
        else {
            if (androidTv) return cursor;
            String name = Localizer.translate("Network error");
            // Network unavailability takes precedence; any other failure, such as an HTTP or parse
            // error, shows the generic "Network error".
            if (!isNetworkAvailable) name = Localizer.translate("Network not available");
            cursor.addRow(new Object[]{"0", name, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime"});
        }
        return cursor;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1 at end of stream; it does not close either
     * stream.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
        }
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Writes are ignored: insert returns null, and update and delete report 0 rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String select, String[] selectArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String select, String[] selectArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
