/*
 * Vertical, centered button made of an inflated image and caption. Its setters update those two
 * child views, and enabling it also enables the image so that the image's drawable state follows.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import yo.app.R;

public class BottomBarButton extends LinearLayout {
	private ImageView imageView;
	private TextView captionView;

	public BottomBarButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		setGravity(Gravity.CENTER);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view puts the layout's children inside it, so the finds below look
		// them up under this button.
		inflater.inflate(R.layout.bottom_bar_button, this, true);
		imageView = (ImageView) findViewById(R.id.image);
		captionView = (TextView) findViewById(R.id.caption);

		// Children may draw outside this button's bounds without being clipped.
		setClipChildren(false);
	}
	
	public void setButtonDrawable(Drawable d){
		imageView.setImageDrawable(d);
	}
	
	public void setCaption(String s){
		captionView.setText(s);
		// The caption's space collapses when the text is null or empty, so an icon-only button
		// keeps the image centered.
		captionView.setVisibility(TextUtils.isEmpty(s)?View.GONE:View.VISIBLE);
	}
	
	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Enabling is passed on to the image so that an enabled-state drawable changes with the
		// button.
		imageView.setEnabled(b);
	}
	
	/**
	 * Requires the layout's image view to be an AppCompatImageView. The vector is built against
	 * the current theme, so theme attributes inside it resolve.
	 */
	public void setButtonDrawable(int resId){
		((AppCompatImageView) imageView).setImageDrawable(VectorDrawableCompat.create(getContext().getResources(), resId, getContext().getTheme()));
	}
}
