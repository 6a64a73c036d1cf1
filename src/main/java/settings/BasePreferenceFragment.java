/*
 * Serves as a base for preference screens that build their preferences in initPreferences only
 * when the hosting activity is ready. Its lists are drawn without dividers. onCreate checks
 * readiness once and records the result in hostReady. Subclasses supply initPreferences, and the
 * default click and change handlers return false.
 */
package settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.base.BaseActivity;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private boolean hostReady;

	public BasePreferenceFragment() {
		setRetainInstance(false);
	}

	private boolean isHostReady() {
		// Hosts other than BaseActivity count as ready
		boolean v = true;
		if (getActivity() instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) getActivity();
			v = activity != null && activity.isReady();
		}
		return v;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.hostReady = isHostReady();
		if (this.hostReady) {
			initPreferences(savedInstanceState);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		// A transparent drawable with zero height hides the separators between preferences.
		setDivider(new ColorDrawable(0));
		setDividerHeight(0);
		return rootView;
	}

	protected abstract void initPreferences(Bundle savedInstanceState);

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}
}
