/*
 * Weather settings screen drawn from WeatherSettingsViewModel events. Provider rows, toggle
 * switches and the report button are redrawn when the view model fires the matching event, and
 * getPropertyViewId maps the numeric item ids to views. Clicks, switch toggles and dialog answers
 * go back to the view model. Its activityEvent opens a sub-settings screen, and that screen's
 * request code later reaches selectItem. The listeners added in doCreate are removed in doDestroy
 * before the view model is stopped.
 */
package yo.host.ui.options;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.activity2.WeatherIntents;
import app.base.BaseActivity;
import app.debug2.Localizer;
import app.host2.HostApp;
import app.prompt.Log2;
import stations.PropertyItem;
import stations.WeatherSettingsViewModel;
import descriptions.PropertyDescriptions;
import ui.ViewUtils;

import common.DialogRequest;
import common.IntentData;
import common.Options2;

import rs.lib.mp.event.EventListener;

import kotlin.Unit;

import yo.app.R;
import yo.lib.view.PropertyView;
import yo.lib.view.YoSwitch;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

public class WeatherSettingsActivity extends BaseActivity {
    private WeatherSettingsViewModel viewModel;
    /**
     * Request code of a result that arrived before doCreate ran; -1 means none.
     */
    private int pendingRequestCode = -1;
    /**
     * Set at the start of doCreate; until then onActivityResult stores the code instead of
     * selecting it.
     */
    private boolean resultPending = false;
    private final EventListener<PropertyItem> propertyListener = propertyItem -> updateProperty(propertyItem);
    private final EventListener<Options2> settingsListener = options -> updateSwitch(options);
    private final EventListener<IntentData> activityListener = intentData -> openActivityForResult(intentData);
    private final EventListener<Options2> reportListener = options -> updateReportButton(options);

    public WeatherSettingsActivity() {
        super(HostApp.getInstance().modelLoader);
    }

    private void updateProperty(PropertyItem propertyItem) {
        Log2.debug("WeatherSettingsActivity", "updateProperty: %d", propertyItem.id);
        PropertyView propertyView = (PropertyView) findViewById(getPropertyViewId(propertyItem.id));
        propertyView.setTitle(propertyItem.title);
        propertyView.setSummary(propertyItem.summary);
        // The summary is capped at three lines.
        propertyView.getSummary().setMaxLines(3);
        // An empty summary falls back to a description built from the view model's context; only
        // ids 0 and 5 have one, and any other id throws.
        if (TextUtils.isEmpty(propertyItem.summary)) {
            propertyView.setSummary(getPropertySummary(propertyItem.id));
        }
        ViewUtils.setVisible(propertyView, propertyItem.visible);
        propertyView.setOnClickListener(view -> onPropertyClick(propertyItem, view));
    }

    private void updateReportButton(Options2 options) {
        Button reportWeatherButton = (Button) findViewById(R.id.report_weather_button);
        reportWeatherButton.setText(options.getText());
        // Clickable drives the enabled state and visible drives visibility; the click listener is
        // set again on every update.
        reportWeatherButton.setEnabled(options.getClickable());
        ViewUtils.setVisible(reportWeatherButton, options.getVisible());
        reportWeatherButton.setOnClickListener(view -> onReportClick(view));
    }

    private CharSequence getPropertySummary(int id) {
        if (id == 5) {
            return new PropertyDescriptions(viewModel.getContext()).getLocationProviderSummary();
        }
        if (id != 0) {
            throw new IllegalArgumentException("Unexpected id");
        }
        return new PropertyDescriptions(viewModel.getContext()).getCurrentProviderSummary();
    }

    private void selectItem(int id) {
        viewModel.selectItem(id);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Returns null in place of Unit to fit the view model's function type; remove requests use the
     * confirm dialog and reset requests use the alert dialog.
     */
    private Unit onRemoveRequest(DialogRequest request) {
        showConfirmDialog(request.message);
        return null;
    }

    private Unit onResetRequest(DialogRequest request) {
        showAlertDialog(request.message);
        return null;
    }

    private void onConfirmYes(DialogInterface dialogInterface, int i) {
        viewModel.confirmReset();
    }

    private void onConfirmNo(DialogInterface dialogInterface, int i) {
        viewModel.cancelReset();
    }

    private void onAlertCancel(DialogInterface dialogInterface) {
        viewModel.cancelReset();
    }

    private void onConfirmNegative(DialogInterface dialogInterface, int i) {
        viewModel.cancelRemove();
    }

    private void onConfirmCancel(DialogInterface dialogInterface) {
        viewModel.cancelRemove();
    }

    private void onConfirmPositive(DialogInterface dialogInterface, int i) {
        viewModel.confirmRemove();
    }

    private void onSwitchChanged(Options2 options, CompoundButton compoundButton, boolean isChecked) {
        // Only pressed switches are forwarded, so checked changes not made by touch do not reach
        // the view model.
        if (!compoundButton.isPressed()) {
            return;
        }
        viewModel.setSwitchValue(isChecked, options);
    }

    private void onPropertyClick(PropertyItem propertyItem, View view) {
        viewModel.onPropertyClicked(propertyItem.id);
    }

    private void onReportClick(View view) {
        finishWithResult();
    }

    /**
     * Maps item ids to views: 0 current provider, 1 forecast provider, 2 water temperature, 3 UV
     * index, 4 rain chance, 5 location provider; e.g. id 3 gives show_uv_index, and any id outside
     * 0..5 throws.
     */
    private int getPropertyViewId(int id) {
        if (id != 0) {
            if (id != 1) {
                if (id != 2) {
                    if (id != 3) {
                        if (id != 4) {
                            if (id != 5) {
                                throw new IllegalArgumentException("Unknown id " + id);
                            }
                            return R.id.location_provider_property;
                        }
                        return R.id.show_rain_chance;
                    }
                    return R.id.show_uv_index;
                }
                return R.id.show_water_temperature;
            }
            return R.id.forecast_provider_property;
        }
        return R.id.current_provider_property;
    }

    /**
     * Codes 1, 2 and 3 open current weather, forecast and location settings; the code is reused as
     * the request code, so the returned result selects the same item.
     */
    private void openActivityForResult(IntentData intentData) {
        Intent intent = null;
        int i = intentData.getCode();
        if (i == 1) {
            intent = new Intent(this, CurrentWeatherSettingsActivity.class);
        } else if (i == 2) {
            intent = WeatherIntents.forecastWeatherSettings(null);
        } else if (i == 3) {
            intent = new Intent(this, LocationWeatherSettingsActivity.class);
        }
        startActivityForResult(intent, intentData.getCode());
    }

    private void finishWithResult() {
        // Reports result code 1 to the caller and closes the screen.
        setResult(1);
        finish();
    }

    /**
     * Reset prompt: Yes confirms the reset, while No or cancelling the dialog cancels it.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(Localizer.translate("Yes"), (dialog, which) -> onConfirmYes(dialog, which));
        builder.setNegativeButton(Localizer.translate("No"), (dialog, which) -> onConfirmNo(dialog, which));
        builder.setOnCancelListener(dialog -> onAlertCancel(dialog));
        builder.create().show();
    }

    /**
     * Remove prompt: Yes confirms removal, while No or cancelling cancels it; the cancel listener
     * is set on the built dialog rather than on the builder.
     */
    private void showConfirmDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(Localizer.translate("Yes"), (dialog, which) -> onConfirmPositive(dialog, which));
        builder.setNegativeButton(Localizer.translate("No"), (dialog, which) -> onConfirmNegative(dialog, which));
        AlertDialog alert = builder.create();
        alert.setOnCancelListener(dialog -> onConfirmCancel(dialog));
        alert.show();
    }

    private void updateSwitch(Options2 options) {
        // The switch is found by using options.getGravity() as an item id; its listener is removed
        // before text and checked state change and is added back last, so these updates do not
        // call onSwitchChanged.
        YoSwitch ys = (YoSwitch) findViewById(getPropertyViewId(options.getGravity()));
        ys.setOnCheckedChangeListener(null);
        ys.setText(options.getText());
        ys.setEnabled(options.getClickable());
        ys.setOnCheckedChangeListener(null);
        ys.setChecked(!options.getClickable());
        ys.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(options, buttonView, isChecked));
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        resultPending = true;
        setContentView(R.layout.weather_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Localizer.translate("Weather"));
        // Listeners and callbacks are in place before start is called, so the view model's first
        // events find them.
        viewModel = new ViewModelProvider(this).get(WeatherSettingsViewModel.class);
        viewModel.currentProviderEvent.add(propertyListener);
        viewModel.forecastProviderEvent.add(propertyListener);
        viewModel.activityEvent.add(activityListener);
        viewModel.reportEvent.add(reportListener);
        viewModel.showRainEvent.add(settingsListener);
        viewModel.showUvEvent.add(settingsListener);
        viewModel.showWaterEvent.add(settingsListener);
        viewModel.locationProviderEvent.add(propertyListener);
        viewModel.removeRequestCallback = request -> onRemoveRequest(request);
        viewModel.resetRequestCallback = request -> onResetRequest(request);
        viewModel.start();
        // A result that arrived before creation is applied only after the view model has started.
        int i = pendingRequestCode;
        if (i != -1) {
            selectItem(i);
        }
    }

    @Override
    protected void doDestroy() {
        // Mirrors the registration in doCreate; stop comes after removal, so the view model no
        // longer holds this activity's listeners when it stops.
        viewModel.currentProviderEvent.remove(propertyListener);
        viewModel.forecastProviderEvent.remove(propertyListener);
        viewModel.locationProviderEvent.remove(propertyListener);
        viewModel.showRainEvent.remove(settingsListener);
        viewModel.showUvEvent.remove(settingsListener);
        viewModel.showWaterEvent.remove(settingsListener);
        viewModel.activityEvent.remove(activityListener);
        viewModel.reportEvent.remove(reportListener);
        viewModel.stop();
        super.doDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are ignored unless the base activity reports it is ready.
        if (!isReady()) {
            return;
        }
        // Before creation the request is kept and selected later
        if (!resultPending) {
            pendingRequestCode = requestCode;
        } else {
            selectItem(requestCode);
        }
    }
}
