/*
 * Text item in the location navigation list. Its selected state drives a FocusAnimator with alpha
 * dimming at 0.3, and the layout pivot sits on the left edge at half height.
 */
package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import tvapp.FocusAnimator;

public class LocationNavigationTextView extends TextView {
	private final FocusAnimator focusAnimator;
	private boolean selected;
	
	public LocationNavigationTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		focusAnimator = new FocusAnimator(this, 1.4f, 120);
		focusAnimator.alphaEnabled = true;
		focusAnimator.dimAlpha = 0.3f;
		focusAnimator.setFocused(false, true);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(changed){
			// The pivot is set again only when the bounds change, so any scaling grows from the
			// left edge at the vertical middle. For example, a measured height of 60 puts the
			// pivot at 30.
			setPivotX(0);	
			setPivotY(getMeasuredHeight()/2);	
		}
	}
	
	@Override
	public void setSelected(boolean selected) {
		// Selection is kept in this class's own flag and is not passed to super. Only a real
		// change drives the animator.
		if(this.selected==selected) return;
		this.selected = selected;
		focusAnimator.setFocused(selected, false);
	}
}
