/*
 * Inflates landscape_card_activity and creates one card fragment for fragment_container, passing
 * the launching intent's extras to it unchanged. It differs from the other card host only in the
 * model access passed to the base class.
 */
package yo.host.ui.landscape.card;

import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;
import app.landscape.card.LandscapeCardFragment;

import yo.app.R;
import yo.lib.mp.model.YoModel;

/**
 * Same card fragment as LandscapeCardActivity, but built with the model's async access instead of
 * the host app's modelLoader.
 */
public final class LandscapeCardDialogActivity extends BaseActivity<LandscapeCardFragment> {

    public LandscapeCardDialogActivity() {
        // A new async access object is built for each activity instance, not shared through the
        // host app.
        super(YoModel.buildAsyncAccess(), R.id.fragment_container);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        this.setContentView(R.layout.landscape_card_activity);
    }

    @Override
    protected LandscapeCardFragment createFragment(Bundle savedInstanceState) {
        LandscapeCardFragment fragment = new LandscapeCardFragment();
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        // If the intent carries no extras, the fragment's arguments are null.
        fragment.setArguments(extras);
        return fragment;
    }
}
