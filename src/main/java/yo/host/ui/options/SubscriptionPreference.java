/*
 * Preference row whose title and summary are replaced with translated subscription text each time
 * its view is bound.
 */
package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.debug2.Localizer;

import yo.app.R;

public class SubscriptionPreference extends Preference {
    private TextView titleView;
    private TextView summaryView;

    public SubscriptionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View view;
        view = holder.itemView;
        titleView = view.findViewById(R.id.title);
        titleView.setText(Localizer.translate("Remove limitations"));
        summaryView = view.findViewById(R.id.summary);
        // Each phrase is translated on its own, the two are joined with periods into one line, and
        // the joined text is passed through translate once more.
        summaryView.setText(Localizer.translate(Localizer.translate("No ads") + ". " + Localizer.translate("All landscapes available") + "."));
    }

    public SubscriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubscriptionPreference(Context context) {
        super(context);
    }
}
