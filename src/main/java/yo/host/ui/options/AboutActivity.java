/*
 * Shows an HTML about page from the app's assets in a WebView, with a progress dialog that closes
 * once loading reaches 100 percent. doCreate builds the view, reads the asset into a string,
 * attaches a Chrome client that drives the dialog and a JavaScript bridge registered as javaApi,
 * then loads the page. Scripts in the page call the bridge for version text, localized messages
 * and a debug-mode toggle. doDestroy marks the screen destroyed and releases the WebView.
 */
package yo.host.ui.options;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.base.BaseActivity;
import settings.AppSettings;
import app.core.BuildConfig;
import app.host2.HostApp;
import insets.ViewInsets;
import app.debug2.Localizer;
import app.prompt.Log2;
import app.prompt.SystemContext;

import rs.lib.mp.file.Streams;

import java.io.IOException;
import java.io.InputStream;

import kotlin.Unit;

import yo.app.R;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralSettings;

/**
 * Show about information.
 */

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends BaseActivity {
	/**
	 * Created and shown in doCreate, then advanced and dismissed by ProgressChromeClient, so both
	 * share this one dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set to true in doDestroy.
	 */
	private boolean destroyed;

	public AboutActivity() {
		super(HostApp.getInstance().modelLoader);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		// If inflating the layout fails, the screen closes before any view is touched: a linkage
		// error closes it silently, while any other exception is logged first.
		try {
			setContentView(R.layout.about_activity);
		}
		catch (UnsatisfiedLinkError e) {
			finish();
			return;
		}
		catch (Exception e) {
			Log2.logException(e);
			finish();
			return;
		}

		ViewInsets.applyInsets(this, findViewById(R.id.about_layout));

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(Localizer.translate("About"));

		WebView webView = (WebView) findViewById(R.id.web_content);
		InputStream is = null;
		try {
			is = getAssets().open("about/about.html");
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		// The whole page is read into a string so it can be handed to loadDataWithBaseURL below.
		String html = Streams.INSTANCE.readTextStream(is);

		final ProgressChromeClient webChromeClient = new ProgressChromeClient();
		webView.setWebChromeClient(webChromeClient);

		// Methods marked @JavascriptInterface on the bridge become callable from page scripts as
		// javaApi.methodName, which needs JavaScript to be enabled.
		JsBridge jsBridge = new JsBridge(getApplicationContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(jsBridge, "javaApi");

		// setForceDarkAllowed exists only from API 29 (Q), and it is turned on only when the
		// night-mode resource flag is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (getResources().getBoolean(R.bool.isNightMode)) {
				webView.setForceDarkAllowed(true);
			}
		}

		// The dialog is shown before loading starts, so progress callbacks always have a visible
		// dialog to update and dismiss.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Localizer.translate("Please wait..."));
		progressDialog.setProgress(0);
		progressDialog.show();


		// Using the asset path as the base URL lets relative links and images in the HTML resolve
		// inside the about asset folder.
		webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html, "text/html", "utf-8", null);

	}

	@Override
	protected void doDestroy() {
		destroyed = true;
		// No field holds the WebView, so it is looked up again; destroy frees its resources when
		// the screen goes away.
		WebView webView = (WebView) findViewById(R.id.web_content);
		if (webView != null) {
			webView.destroy();
		}
	}

	private final class JsBridge {
		public JsBridge(Context androidContext) {
        }

        // Toggles debug mode on a background task and closes the screen.
        @JavascriptInterface
        public void enableDebug() {
			// The toggle runs on the task runner while finish closes the screen right away,
			// without waiting for the flag to change.
			SystemContext.getInstance().getTaskRunner().execute(() -> toggleDebugMode());
			finish();
        }

        /**
         * Flips the stored debug flag, so true becomes false and false becomes true.
         */
        private Unit toggleDebugMode() {
			DebugOptions debugOptions = DebugOptions.INSTANCE;
			debugOptions.setDebugMode(!debugOptions.isDebugMode());
			return null;
		}

        @JavascriptInterface
        public String getMessageFromRussia() {
            // The Cyrillic-script text is returned when the localizer reports a Cyrillic language,
            // and the English text otherwise.
            if (Localizer.isCyrillic()) {
                return "Сделано в России, с любовью.";
            }
            return "Made in Russia with Love.";
        }

        @JavascriptInterface
        public String getBuildVersion(){
            String version = AppSettings.DeviceType.getVersionString();
            // Internal builds append an HTML line break and the client id, so the page shows the
            // version followed by a line such as cid=<id>.
            if (BuildConfig.internalBuild) version += "\n<br/>" + "cid=" + GeneralSettings.getClientId();
            return version;
        }

        @JavascriptInterface
        public String getForPdaString() {
            // Non-Cyrillic languages get an empty string, so the page adds nothing; Cyrillic ones
            // get an HTML block with a forum link followed by two line breaks.
            String str = "";
            if(Localizer.isCyrillic()) {
                str = "Задайте нам вопрос или сообщите о проблеме.\n" +
                        "<a href=\"http://4pda.to/forum/index.php?showtopic=566120\" target=\"_blank\">Погода SkyCast на 4PDA</a>" +
                        "<br/>\n" +
                        "<br/>\n";
            }
            return str;
        }
    }

	private final class ProgressChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// newProgress runs from 0 to 100: a value of 40 only moves the bar, while 100 closes
			// the dialog.
			progressDialog.setProgress(newProgress);
			if (newProgress == 100) {
				progressDialog.dismiss();
			}
			super.onProgressChanged(view, newProgress);
		}
	}
}
