/*
 * Button in the location menu whose look follows two inputs, keyboard focus and the hidden flag.
 * Each change to either one calls updateAppearance, which sets the fade and the FocusAnimator
 * state. LEFT navigation is sent out of the menu into the navigation fragment.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import tvapp.FocusAnimator;

import yo.app.R;

public class LocationMenuButton extends ImageButton {
	private final FocusAnimator focusAnimator;
	private boolean hidden = false;

	public LocationMenuButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The animator starts in its unfocused state, and updateAppearance then sets the fade to
		// match.
		focusAnimator = new FocusAnimator(this, 1.2f, 120);
		focusAnimator.setFocused(false, true);
		
		updateAppearance();
	}
	
	/**
	 * Hidden comes before focus, so a hidden button fades to 0 even while it has focus. An
	 * unfocused button is dimmed to 0.3, and a focused one is shown at full alpha with the
	 * animator focused.
	 */
	private void updateAppearance() {
		if(hidden){
			animate().alpha(0f);
		}
		else if(!isFocused()){
			animate().alpha(0.3f);
			focusAnimator.setFocused(false, false);
		}
		else {
			animate().alpha(1f);
			focusAnimator.setFocused(true, false);
		}
	}
	
	/**
	 * The cast needs the direct parent to be a LocationMenuView; any other parent throws
	 * ClassCastException.
	 */
	private LocationMenuView getMenuView(){
		return (LocationMenuView) getParent();
	}
	
	@Override
	public View focusSearch(int direction) {
		// LEFT from any button except delete_button moves focus to the navigation fragment's focus
		// view. Every other direction, and LEFT from delete_button, uses the normal focus search.
		if(direction==View.FOCUS_LEFT && getId()!=R.id.delete_button){
			return getMenuView().getNavigationFragment().getFocusView();
		}
		return super.focusSearch(direction);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		updateAppearance();
	}
	
	public void setHidden(boolean b) {
		// Setting the same value does nothing, so the alpha animation is not restarted.
		if(hidden==b) return;
		hidden = b;
		updateAppearance();
	}
}
