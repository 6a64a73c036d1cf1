/*
 * Activity that hosts TvRootFragment. It marks the display as TV when constructed, lets the root
 * fragment consume back presses, and passes new intents on to it.
 */
package yo.tv;

import android.content.Intent;
import android.os.Bundle;

import base.YoFragmentActivity;
import app.host2.HostApp;
import app.prompt.DisplayFlags;
import app.prompt.Log2;

import yo.app.R;

/**
 * Separate TV activity which holds the TV root fragment.
 */
public class TvActivity extends YoFragmentActivity<TvRootFragment> {

	public TvActivity() {
		// The TV flag is set here, before any fragment or provider checks DisplayFlags.isTv.
		super(HostApp.getInstance().modelLoader, R.id.tv_root_fragment);
		Log2.debug("TvActivity()");
		DisplayFlags.setTv(true);
	}

	@Override
	protected void setupContent(Bundle savedInstanceState) {
		setContentView(R.layout.tv_activity);
		Log2.debugFormat("TvActivity", "doCreate: %s", getIntent());
	}

	@Override
	public void onBackPressed() {
		TvRootFragment rootFragment = (TvRootFragment) getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
		// The root fragment gets the first chance at a back press. The activity's default back
		// handling runs only when that fragment is missing or returns false.
		if (rootFragment != null && rootFragment.handleBackPressed())
            return;
		super.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		TvRootFragment rootFragment = (TvRootFragment) getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
		// An intent that arrives before the root fragment is attached is dropped.
		if (rootFragment == null)
			return;

		rootFragment.handleNewIntent(intent);
	}

    @Override
    protected TvRootFragment createFragment(Bundle savedInstanceState) {
        return new TvRootFragment();
    }
}
