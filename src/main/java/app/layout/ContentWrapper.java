/*
 * Sizes this control to match a single child control and lays it out again whenever the child
 * resizes. In doLayout the child is validated first so its size is current, then the wrapper takes
 * that size and places the child at its own pivot offset. The layoutInProgress flag blocks resize
 * events raised during the wrapper's own layout from invalidating it again.
 */
package app.layout;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.DisplayObject;

public class ContentWrapper extends UiControl {
    private UiControl content;

    private EventListener<Event2> resizeListener = new EventListener<Event2>() {
        @Override
        public void onEvent(Event2 e) {
            // Child resizes caused by content.validate() inside doLayout land here; ignoring them
            // stops the wrapper from invalidating itself during its own layout.
            if (layoutInProgress) {
                return;
            }

            invalidate();
        }
    };
    private boolean layoutInProgress = false;

    public ContentWrapper(UiControl content) {
        if (content != null) {
            setContent(content);
        }
    }

    @Override
    protected void doLayout() {

        layoutInProgress = true;
        float width;
        float height;
        if (content != null) {

            content.validate();

            width = content.getWidth();
            height = content.getHeight();
        }
        else {
            // With no content, the wrapper falls back to a fixed 20x20 size.
            width = 20;
            height = 20;
        }

        setSizeInternal(width, height, false);

        if (content != null) {
            DisplayObject view = content;
            view.setX(view.getPivotX());
            view.setY(view.getPivotY());
        }

        layoutInProgress = false;
    }


    public void setContent(UiControl c) {
        // Setting the same control again, including null over null, does nothing, so the resize
        // listener is never added twice.
        if (content == c) {
            return;
        }

        if (content != null) {
            // The old child's listener is detached before removal so its later resizes no longer
            // invalidate this wrapper.
            content.onResize.remove(resizeListener);
            removeChild(content);
        }

        content = c;

        if (c != null) {
            addChild(c);
            content.onResize.add(resizeListener);
        }

        invalidate();
    }
}
