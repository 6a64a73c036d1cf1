/*
 * Widget settings screen that embeds a WidgetConfigController into its layout's config section and
 * loads it with options built from the installed widgets. A WidgetSettingsRefresher is refreshed
 * whenever the controller's delay listener fires. Activity and permission results are forwarded to
 * the controller while it exists, and onStop pauses it and asks the widget host to update every
 * widget.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.base.BaseActivity;
import app.debug2.Localizer;
import app.host2.HostApp;
import collections.CollectionUtils;
import callbacks.WidgetCallbacks;
import app.widget.preview.WidgetSettingsRefresher;
import app.widgetconfig.WidgetOptions;

import yo.app.R;
import yo.widget.WidgetConfigController;
import yo.widget.WidgetController;

public class WidgetSettingsActivity extends BaseActivity implements WidgetCallbacks {
	private WidgetConfigController widgetSettings;
	private WidgetSettingsRefresher settingsHelper;

	public WidgetSettingsActivity() {
		super(HostApp.getInstance().modelLoader);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(Localizer.translate("Widgets"));
		setContentView(R.layout.widget_settings_layout);
		ViewGroup widgetContainer = (ViewGroup) findViewById(R.id.config_section);
		LayoutInflater.from(this).inflate(R.layout.widget_configuration_layout, widgetContainer, true);
		widgetSettings = new WidgetConfigController(this);
		widgetSettings.setConfigurable(true);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Pin requests are offered only on Android 8.0 and later, and only when the launcher
		// supports pinning.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (appWidgetManager.isRequestPinAppWidgetSupported()) {
				widgetSettings.setPinRequested(true);
			}
		}
		widgetSettings.setLayoutType(6);
		widgetSettings.setDefaultLocationId(-100);
		// The runnable reads settingsHelper when it runs, so it uses the instance assigned at the
		// end of doCreate.
		widgetSettings.refreshDelayListener = new Runnable() {
			@Override
			public void run() {
				settingsHelper.refresh();
			}
		};
		WidgetOptions options = new WidgetOptions();
		// True when any widget is other than the forecast widget (provider id 3).
		boolean cwsEnabled = CollectionUtils.find(HostApp.getInstance().getWidgetHost().getControllers(), new CollectionUtils.Matcher<WidgetController>() {
			@Override
			protected boolean matches() {
				return item.getWidgetInfo().providerId != 3;
			}
		}) != null;
		// timeEnabled is overwritten below and ends true only when such a widget exists and the
		// API level is above Jelly Bean; e.g. a provider 2 widget on API 17 gives true, while only
		// provider 3 widgets give false.
		options.timeEnabled = cwsEnabled;
		boolean enabled;
		if (cwsEnabled && Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			enabled = true;
		} else {
			enabled = false;
		}
		options.timeEnabled = enabled;
		widgetSettings.setOptions(options);
		widgetSettings.load();
		settingsHelper = new WidgetSettingsRefresher(this);
	}

	@Override
	protected void doDestroy() {
		// The refresher is released first; the controller is released only if still present and is
		// then nulled, so results forwarded later are skipped.
		settingsHelper.release();
		if (widgetSettings != null) {
			widgetSettings.release();
			widgetSettings = null;
		}
		super.doDestroy();
	}

	@Override
	public void onWidgetReady(int locationId) {
	}

	@Override
	public void onWidgetResult(int requestCode, int resultCode) {
		if (widgetSettings != null) {
			widgetSettings.handleActivityResult(requestCode, resultCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (widgetSettings != null) {
			widgetSettings.handlePermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onStop() {
		if (widgetSettings != null) {
			widgetSettings.pause();
		}
		// Every widget is updated after the controller is paused, each time the screen stops.
		HostApp.getInstance().getWidgetHost().updateAll();
		super.onStop();
	}
}
