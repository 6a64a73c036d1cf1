/*
 * Hosts the landscape card fragment in the fragment_container of the landscape_card_activity
 * layout. The base class gets the host app's modelLoader, and the launching intent's extras are
 * handed to the fragment unchanged as its arguments.
 */
package yo.host.ui.landscape.card;

import android.content.Intent;
import android.os.Bundle;

import app.base.BaseActivity;
import app.landscape.card.LandscapeCardFragment;
import app.host2.HostApp;

import yo.app.R;

public final class LandscapeCardActivity extends BaseActivity<LandscapeCardFragment> {
    public LandscapeCardActivity() {
        super(HostApp.getInstance().modelLoader, R.id.fragment_container);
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
        // If the intent has no extras, the fragment's arguments are null.
        fragment.setArguments(extras);
        return fragment;
    }

}
