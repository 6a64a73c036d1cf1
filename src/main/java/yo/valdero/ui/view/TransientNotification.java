/*
 * Notification frame that inflates its content and builds two tinted backgrounds from one template
 * drawable, grey and dark. Callers switch between the two with the apply methods. It takes every
 * touch away from its children but does not consume the touches itself through its listener.
 */
package yo.valdero.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import yo.app.R;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {
	private Drawable darkDrawable;
	private Drawable greyDrawable;

	public TransientNotification(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.transient_notification, this, true);
		setOnTouchListener(this);
	
		Drawable template = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
		// newDrawable and wrap give each background its own drawable instance, so setting the grey
		// tint leaves the dark copy untouched.
		greyDrawable = DrawableCompat.wrap(template.getConstantState().newDrawable());
		DrawableCompat.setTint(greyDrawable, ContextCompat.getColor(getContext(), R.color.transient_notification_grey_color));
		
		darkDrawable = DrawableCompat.wrap(template.getConstantState().newDrawable());
		// The dark copy is tinted with a fixed color constant, where the grey one takes its color
		// from a resource.
		DrawableCompat.setTint(darkDrawable, 0xFF4E0C14);
		// Grey is the starting background until applyDarkBackground is called.
		ViewCompat.setBackground(this, greyDrawable);
	}

	public void applyGreyBackground(){
		ViewCompat.setBackground(this, greyDrawable);
	}
	
	public void applyDarkBackground(){
		ViewCompat.setBackground(this, darkDrawable);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed by the listener, so the view's own touch
		// handling still runs.
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// child views never receive touch events
		return true;
	}
}
