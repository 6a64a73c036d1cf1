/*
 * Hosts the radar screen. The base activity receives the host's model loader and the fragment
 * container id. doCreate hides the action bar and inflates the map layout, and createFragment
 * supplies a RadarFragment that carries the launching intent's extras as its arguments.
 */
package yo.radar;

import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import app.base.BaseActivity;
import app.debug2.Localizer;
import app.host2.HostApp;
import app.radar.RadarFragment;
import yo.app.R;

public final class RadarActivity extends BaseActivity<Fragment> {

    public RadarActivity() {
        super(HostApp.getInstance().modelLoader, R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle inState) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.hide();
        }

        try {
            setContentView(R.layout.activity_map);
        } catch (InflateException e) {
            // If the layout fails to inflate, a localized error toast is shown and the activity
            // finishes instead of letting the exception propagate.
            Toast.makeText(this, Localizer.translate("Error"), Toast.LENGTH_LONG).show();
            finish();
        }

    }

    @Override
    protected Fragment createFragment(Bundle inState) {
        Fragment fragment = new RadarFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }
}
