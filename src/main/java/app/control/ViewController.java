package app.control;

import android.view.View;

import app.organizer.ButtonsState;

/**
 * The view controller interface.
 */
public interface ViewController {
    /**
     * Lifecycle of a controller bound to a View: attach and detach it, show it, dispose it or
     * reset it.
     */
    void attach(View view);

    void detach();

    void show();

    ButtonsState getModel();

    void dispose();

    void reset();
}
