/*
 * Adapts a list of SurpriseMenuItem to overflow menu rows. Each item's kind is its view type: 1
 * inflates a separator, 2 the buy-unlimited row and any other value the standard row, and a layout
 * is inflated only when no recycled view is given. Rows of kind 0, 2 and 3 are then filled with
 * colors, title, summary, an ad mark and either an icon or an emoji; separators come back as
 * inflated.
 */
package app.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.DrawableCompat;
import app.core.CrashReporter;
import app.debug2.Localizer;
import app.host2.HostApp;

import java.util.List;

import yo.app.R;

public class OverflowMenuAdapter extends BaseAdapter {
	private final Activity activity;
	private final List<SurpriseMenuItem> items;
	private LayoutInflater inflater;

	public OverflowMenuAdapter(Activity activity, List<SurpriseMenuItem> items) {
		this.activity = activity;
		this.items = items;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return items.get(i).itemId;
	}

	@Override
	public int getViewTypeCount() {
		// Every item's kind must be 0 to 3, because BaseAdapter requires getItemViewType to stay
		// below this count.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).kind;
	}

	private View createView(ViewGroup root, int kind) {
		switch (kind) {
			case 1: {
				return inflater.inflate(R.layout.overflow_menu_list_separator, root, false);
			}
			case 2: {
				return inflater.inflate(R.layout.buy_unlimited_menu_list_item, root, false);
			}
			case 3: {
				return inflater.inflate(R.layout.overflow_menu_list_item, root, false);
			}
			default: {
				return inflater.inflate(R.layout.overflow_menu_list_item, root, false);
			}
		}
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {


		SurpriseMenuItem item = items.get(i);

		View v = view;
		// A recycled view is reused as is; ListView hands back only views of the same view type,
		// so its layout matches the kind.
		if (v == null) {
			v = createView(viewGroup, item.kind);
		}
		if (activity == null) {
			CrashReporter.report(new RuntimeException("Activity null"));
			return v;
		}

		if (item.kind == 0
			|| item.kind == 2
			|| item.kind == 3) {
			TextView titleView = v.findViewById(R.id.title);
			TextView summaryView = v.findViewById(R.id.summary);
			ImageView iconView = v.findViewById(R.id.icon);
			TextView emojiView = v.findViewById(R.id.emoji);

			// -1 from getEndTime or getStartTime keeps the layout's color; any other value is used
			// directly as the background or title color.
			if (item.getEndTime() != -1) {
				v.setBackgroundColor((int) item.getEndTime());
			}
			if (item.getStartTime() != -1) {
				titleView.setTextColor((int) item.getStartTime());
			}
			if (item.separator) {
				titleView.setTypeface(null, Typeface.BOLD);
			}
			titleView.setText(item.title);
			if (summaryView != null) {
				summaryView.setText(item.subtitle);
			}
			boolean showAdNotification = false;
			// Item 16 gets the ad mark unless the setting overflow_notification_not_ad is true,
			// and kind 2 rows get it whenever their layout has ad_mark.
			if (item.itemId == 16) {
				boolean notAd = HostApp.getInstance().getSettings().getBoolean("overflow_notification_not_ad");
				showAdNotification = !notAd;
			}
			if (item.kind == 2 || showAdNotification) {
				// Mark the item as advertising; "Ad" is used when no translation is available
				TextView adView = v.findViewById(R.id.ad_mark);
				if (adView != null) {
					String adText = Localizer.translate("Advertising");
					if ("Advertising".equals(adText)) {
						adText = "Ad";
					}
					adView.setText(adText);
				}
			}

			// An emoji hides the icon view, and the emoji view is shown only when the layout has
			// one.
			iconView.setVisibility(item.emoji != null ? View.GONE : View.VISIBLE);
			if (emojiView != null) {
				emojiView.setVisibility(item.emoji != null ? View.VISIBLE : View.GONE);
			}
			if (item.iconRes != -1) {
				// Only kind 0 rows that are not highlighted get the default_icon_color tint, and
				// items 101 and 16 keep their own colors even then.
				boolean tint = !item.highlighted && item.kind == 0;
				if (tint) {
					if (item.itemId == 101
						|| item.itemId == 16) {
						iconView.setImageResource(item.iconRes);
					} else {
						Drawable iconDrawable = DrawableCompat.getDrawable(activity, item.iconRes, R.color.default_icon_color);
						iconView.setImageDrawable(iconDrawable);
					}
				} else {
					iconView.setImageResource(item.iconRes);
				}
			} else if (item.emoji != null && emojiView != null) {
				emojiView.setText(item.emoji);
			} else {
				// With neither icon nor emoji the image is cleared, so a recycled row keeps no old
				// icon.
				iconView.setImageDrawable(null);
			}
		}

		return v;
	}
}
