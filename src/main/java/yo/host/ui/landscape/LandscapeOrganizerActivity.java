/*
 * Hosts the landscape organizer fragment and turns the result it publishes through a view model
 * into this activity's result. The fragment is built from the launching intent's extras and
 * reports back through its onReady list; doCreate also picks up a fragment already in the
 * placeholder, such as one the fragment manager restored. Either path leads to observeViewModel,
 * which gets the view model scoped to that fragment and watches its result state. Each result is
 * written into a new intent with putLandscapeExtras, its code is mapped by resultCode, and the
 * activity sets the result and finishes.
 */
package yo.host.ui.landscape;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.base.BaseActivity;
import app.host2.HostApp;
import app.landscape.organizer2.LandscapeIntentsKt;
import app.landscape.organizer.LandscapeOrganizerResult;
import app.organizer.LandscapeOrganizerViewModel;

import yo.app.R;

public class LandscapeOrganizerActivity extends BaseActivity<LandscapeOrganizerFragment> {
    /**
     * Reassigned every time observeViewModel runs, so it holds the view model of the last fragment
     * observed.
     */
    private LandscapeOrganizerViewModel viewModel;

    public LandscapeOrganizerActivity() {
        // The placeholder id must match the one doCreate searches, or an existing fragment would
        // not be found and observed.
        super(HostApp.getInstance().modelLoader, R.id.fragment_placeholder);
    }

    private void onFragmentReady(Fragment fragment) {
        this.observeViewModel(fragment);
    }

    private void onResult(LandscapeOrganizerResult result) {
        this.finishWithResult(result);
    }

    private void observeViewModel(Fragment fragment) {
        // Scoped to the fragment rather than the activity, so the instance lives in that
        // fragment's view model store and goes away with it.
        this.viewModel = new ViewModelProvider(fragment, ViewModelFactory.Companion.getInstance()).get(LandscapeOrganizerViewModel.class);
        // Lifecycle-bound to the fragment, so results arrive only while the fragment is active and
        // observation stops when it is destroyed.
        this.viewModel.getResultState().observe(fragment, result -> {
            this.onResult(result);
        });
    }

    private void finishWithResult(LandscapeOrganizerResult result) {
        Intent intent = new Intent();
        LandscapeIntentsKt.putLandscapeExtras(result, intent);
        int code = this.resultCode(result);
        this.setResultAndFinish(code, intent);
    }

    /**
     * The result must be set before finish so that the caller receives this code and intent.
     */
    protected void setResultAndFinish(int code, Intent intent) {
        this.setResult(code, intent);
        this.finish();
    }

    /**
     * A result code of 10 maps to RESULT_OK and 11 to RESULT_CANCELED; any other value is passed through
     * as the result code unchanged.
     */
    private int resultCode(LandscapeOrganizerResult result) {
        int code = result.getResultCode();
        if (code == 10) return Activity.RESULT_OK;
        if (code == 11) return Activity.RESULT_CANCELED;
        return code;
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.landscape_organizer_activity);
        // Check if fragment already exists, if so then observe it.
        Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (fragment != null) this.observeViewModel(fragment);
    }

    @Override
    protected LandscapeOrganizerFragment createFragment(Bundle savedInstanceState) {
        LandscapeOrganizerFragment fragment = new LandscapeOrganizerFragment();
        Intent intent = this.getIntent();
        // The fragment receives the launching intent's extras as its arguments, or null if the
        // intent carried none.
        Bundle args = intent.getExtras();
        fragment.setArguments(args);
        // Observation starts only once the fragment signals it is ready, not at creation time.
        fragment.onReady.add(f -> {
            this.onFragmentReady(f);
        });
        return fragment;
    }
}
