/*
 * Hosts the widget configuration screen and finishes at once if the launch intent carries no valid
 * widget id. Otherwise it builds a WidgetConfigurator from the id, the new-widget flag, the
 * current options and the widget type fixed at construction, then starts it. Size changes,
 * activity and permission results and stop are forwarded to the configurator while it exists, and
 * doDestroy releases it. Options passed through setWidgetOptions affect the configurator only if
 * set before doCreate, since they are handed over once at creation.
 */
package app.widgetconfig;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

import app.base.BaseActivity;
import app.config.ConfigurationCallbacks;
import app.host2.HostApp;
import app.prompt.Log2;
import yo.app.R;
import yo.widget.WidgetConfigurator;

public class WidgetConfigurationActivity extends BaseActivity implements ConfigurationCallbacks {
    private WidgetConfigurator widget;
    /**
     * A default instance is used unless it is replaced before doCreate.
     */
    private WidgetOptions widgetOptions = new WidgetOptions();
    private final int widgetType;

    public WidgetConfigurationActivity(int widgetType) {
        super(HostApp.getInstance().modelLoader);
        this.widgetType = widgetType;
    }

    private void handleIntent(Intent intent) {
        // Storing the intent makes later getIntent calls return the newest one.
        setIntent(intent);

        Log2.log("WidgetConfigurationActivity.onNewIntent()");
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        if (Log2.debugEnabled) {
            Log2.log("WidgetConfigurationActivity.onCreate()");
        }

        int widgetId = this.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Finishing here leaves widget null, so the null checks in later callbacks skip
        // forwarding.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            this.finish();
            return;
        }

        setContentView(R.layout.widget_configuration_layout);

        handleIntent(getIntent());

        widget = new WidgetConfigurator(this);
        // A missing extra defaults to true, so the widget is treated as new.
        boolean newWidget = this.getIntent().getBooleanExtra("extra_new_widget", true);
        widget.setNewWidget(newWidget);
        widget.setAppWidgetId(widgetId);
        widget.setOptions(widgetOptions);
        widget.setWidgetType(widgetType);
        widget.start();
    }

    @Override
    protected void doDestroy() {
        if (Log2.debugEnabled) {
            Log2.log("WidgetConfigurationActivity.onDestroy()");
        }

        if (widget != null) {
            widget.release();
            // Cleared so any callback after destroy skips the released configurator.
            widget = null;
        }
    }

    public void setWidgetOptions(WidgetOptions widgetOptions) {
        this.widgetOptions = widgetOptions;
    }

    @Override
    public void onLayoutChanged(int mode) {
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (widget != null) {
            widget.onSizeChanged(width, height);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log2.log("onActivityResult, requestCode=" + requestCode);

        // When not ready, it returns before forwarding and before the super call.
        if (!isReady()) return;

        widget.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Below Honeycomb no view is created here and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (widget != null) {
            widget.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        // The configurator is notified before the base class handles stop.
        if (widget != null) {
            widget.onStopped();
        }

        super.onStop();
    }
}
