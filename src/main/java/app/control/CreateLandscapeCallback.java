package app.control;

import android.view.View;

import app.organizer.ButtonsState;

/**
 * The create-landscape row's callbacks.
 */
public interface CreateLandscapeCallback {
    /**
     * Clicks on the create-landscape row (camera, gallery, the row itself), and the tip shown on
     * its buttons while the buttons state asks for them.
     */
    void showButtonsTip(View view);

    void onCreateLandscapeClick();

    void hideButtonsTip();

    ButtonsState getButtonsState();

    void onCameraClick();

    void onGalleryClick();
}
