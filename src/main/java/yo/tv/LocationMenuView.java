package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Holds the location menu buttons; left from a button leads back to the navigation fragment's
 * focus view.
 */
public class LocationMenuView extends LinearLayout {

	public LocationMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The TV root fragment that this view stands in, through the fragments holding it.
	 */
	public TvRootFragment getNavigationFragment() {
		Fragment fragment = FragmentManager.findFragment(this);
		while (!(fragment instanceof TvRootFragment)) {
			fragment = fragment.getParentFragment();
		}
		return (TvRootFragment) fragment;
	}
}
