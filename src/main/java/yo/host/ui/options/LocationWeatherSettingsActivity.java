/*
 * Shows the weather provider settings for the selected location: one row for current weather and
 * one for the forecast, each opening its own settings screen for a result. WeatherSettings is
 * reloaded in doCreate and again when a child screen returns, and the affected rows are then
 * rebound with fresh summaries and click intents. Request code 1 marks the current weather screen
 * and 2 marks the forecast screen.
 */
package yo.host.ui.options;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import app.base.BaseActivity;
import app.core.BuildConfig;
import app.core.CrashReporter;
import app.host2.HostApp;
import app.activity2.WeatherIntents;
import app.debug2.Localizer;
import app.ui.weather.StationTitleFormatter;
import app.stations.WeatherSettings;

import yo.app.R;
import yo.lib.view.PropertyView;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

public class LocationWeatherSettingsActivity extends BaseActivity {
	/**
	 * Holds the selected location and forecast provider name; reloadSelected must run before any
	 * bind method reads it.
	 */
	private WeatherSettings locationHolder;

	public LocationWeatherSettingsActivity() {
		super(HostApp.getInstance().modelLoader);
	}

	private void onNavigationClick(View view) {
		onBackPressed();
	}

	private void launchCurrentWeatherSettings(Intent intent, View view) {
		// Request code 1 is matched in onActivityResult, which then rebinds both rows.
		this.startActivityForResult(intent, 1);
	}

	private void launchForecastSettings(Intent intent, View view) {
		// Request code 2 is matched in onActivityResult, which then rebinds only the forecast row.
		this.startActivityForResult(intent, 2);
	}

	private void bindCurrentProvider() {
		PropertyView propertyView = (PropertyView) this.findViewById(R.id.current_provider_property);
		propertyView.setTitle(Localizer.translate("Current weather"));
		StationTitleFormatter summary = new StationTitleFormatter(this.locationHolder.getSelectedLocation());
		propertyView.setSummary(summary.buildTitle());
		String id = this.locationHolder.getSelectedLocation().getId();
		// With a null id, no click handler is attached: strict-check builds throw, while other
		// builds report the exception and leave the row inactive.
		if (id == null) {
			RuntimeException ex = new IllegalStateException("Location id null");
			if (BuildConfig.strictChecks) {
				throw ex;
			}

			CrashReporter.recordException(ex);
		} else {
			// The intent captures the id at bind time; after a child screen returns, rebinding
			// replaces this listener with a fresh one.
			Intent intent = new Intent(this, CurrentWeatherSettingsActivity.class);
			intent.putExtra("extra_location_id", id);
			propertyView.setOnClickListener((view) -> {
				this.launchCurrentWeatherSettings(intent, view);
			});
		}
	}

	private void bindForecastProvider() {
		PropertyView propertyView = (PropertyView) this.findViewById(R.id.forecast_provider_property);
		propertyView.setTitle(Localizer.translate("Weather forecast"));
		propertyView.setSummary(this.locationHolder.getSelectedForecastProviderName());
		Intent intent = WeatherIntents.forecastWeatherSettings(this.locationHolder.getSelectedLocation().getId());
		propertyView.setOnClickListener((view) -> {
			this.launchForecastSettings(intent, view);
		});
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.location_weather_settings_activity);
		Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		this.setSupportActionBar(toolbar);
		// Toolbar navigation behaves like the back button.
		toolbar.setNavigationOnClickListener((view) -> {
			this.onNavigationClick(view);
		});
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.locationHolder = new WeatherSettings();
		this.locationHolder.reloadSelected();
		// The title is taken from the selected location after the reload.
		this.setTitle(this.locationHolder.getSelectedLocation().getName());
		this.bindCurrentProvider();
		this.bindForecastProvider();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results are ignored unless the activity reports that it is ready.
		if (this.isReady()) {
			if (requestCode == 1) {
				this.locationHolder.reloadSelected();
				this.bindCurrentProvider();
				this.bindForecastProvider();
			} else if (requestCode == 2) {
				this.locationHolder.reloadSelected();
				this.bindForecastProvider();
			} else {
				super.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}
}
