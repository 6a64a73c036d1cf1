/*
 * Shows newly added landscapes, optionally behind a welcome dialog, and then hands off to a
 * LandscapeDiscoveryGuide. Without showWelcome, onLaunch goes straight to openLandscapes. With it,
 * showWelcomeDialog builds a dialog whose OK button stays disabled until the LandscapesViewModel
 * of the fragment container reports its group items, and onDialogShown attaches the landscape and
 * group listeners. Tapping a landscape, pressing OK or cancelling sets selectedId and hasNew and
 * calls openLandscapes, which switches the location to #home on the GL thread when needed and
 * launches the discovery guide. Dismissal removes the container fragment and both listeners and
 * finishes the guide, while doFinish cancels a dialog that is still open.
 */
package app.guides;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import app.check.Assertions;
import app.core.Action2;
import app.core.AnalyticsFacade;
import app.core.BuildConfig;
import app.core.CrashReporter;
import app.debug2.Localizer;
import app.format.LandscapeContentFragment;
import app.host2.HostApp;
import app.main.MainFragment;
import app.organizer.CategoryViewItem;
import app.organizer.LandscapeViewItem;
import app.prompt.Log2;
import collections.CollectionUtils;

import java.util.List;

import rs.lib.mp.event.EventListener;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;

public class NewLandscapesGuide extends Guide {
    private Dialog dialog;
    private Button okButton;

    /**
     * The dialog is dismissed first, then the tapped item's category is looked up by id in the
     * current group list; hasNew is true only when that category id is "newww", which scrolls the
     * discovery guide to the middle.
     */
    private EventListener<LandscapeViewItem> landscapeListener = new EventListener<LandscapeViewItem>() {
        @Override
        public void onEvent(LandscapeViewItem item) {
            dialog.dismiss();
            selectedId = item.landscapeId;
            String categoryId = item.category;
            CategoryViewItem category = CollectionUtils.find(viewModel.getGroupItems().getValue(), new CollectionUtils.Matcher<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return getItem().getId().equals(categoryId);
                }
            });
            hasNew = category.getId().equals("newww");
            openLandscapes();
        }
    };

    /**
     * The empty-list assertion is skipped when skipNotify is set; an empty list closes the dialog,
     * while any other list shows and enables OK.
     */
    private EventListener<List<CategoryViewItem>> itemsListener = new EventListener<List<CategoryViewItem>>() {
        @Override
        public void onEvent(List<CategoryViewItem> e) {
            if (!skipNotify) {
                Assertions.assertFalse(e.isEmpty(), "No new items found");
            }
            if (e.isEmpty()) {
                dialog.dismiss();
                return;
            }
            okButton.setVisibility(View.VISIBLE);
            okButton.setEnabled(true);
        }
    };

    /**
     * When set, the welcome dialog is shown before the landscapes are opened.
     */
    public boolean showWelcome = false;
    /**
     * selectedId and hasNew become the discovery guide's scrollLandscapeId and scrollToMiddle in
     * openLandscapes.
     */
    private String selectedId;
    private LandscapesViewModel viewModel;
    private boolean hasNew;
    /**
     * Only suppresses the empty-list assertion in itemsListener.
     */
    public boolean skipNotify;

    public NewLandscapesGuide(StartupTutorials host) {
        super(host);
    }

    /**
     * OK ignores any tapped item: finishSelection takes the view model's first landscape id.
     */
    private void onOkClicked(Dialog dialog, View v) {
        finishSelection();
        dialog.dismiss();
    }

    private void onDialogDismissed(final FragmentManager fm, DialogInterface dialog) {
        Log2.infof("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=%b", isCancelled());

        // A cancelled guide has already finished, so dismiss only detaches what the dialog added.
        Fragment f = fm.findFragmentById(R.id.fragment_container);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
        // Detaching the listeners stops later view-model updates from touching the released dialog
        // and button.
        if (viewModel != null) {
            viewModel.getNewLandscapeItem().remove(landscapeListener);
            viewModel.getGroupItems().remove(itemsListener);
        }
        // Cleared so doFinish does not cancel a dialog that is already gone.
        this.dialog = null;
        if (!isCancelled()) {
            finish();
        }
    }

    /**
     * Android dismisses a cancelled dialog as well, so after this runs onDialogDismissed removes
     * the fragment and finishes the guide.
     */
    private void onDialogCancelled(DialogInterface dialog) {
        if (isCancelled()) {
            return;
        }
        finishSelection(); // closing the dialog counts as a selection
    }

    private void onDialogShown(MainFragment fragment, Dialog dialog, DialogInterface di) {
        Log2.info("NewLandscapesGuide, dialog.onShow()");

        // When the activity is gone the exception is only reported, so no listeners attach and OK
        // stays disabled.
        if (fragment.isActivityDestroyed()) {
            CrashReporter.recordException(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
            return;
        }
        Fragment f = fragment.getFragmentManager().findFragmentById(R.id.fragment_container);
        this.viewModel = ViewModelProviders.of(f).get(LandscapesViewModel.class);
        this.viewModel.getNewLandscapeItem().add(landscapeListener);
        this.viewModel.getGroupItems().add(itemsListener);

        // Items may already be loaded before itemsListener was added, so the current value is
        // checked once here: a non-null list enables OK, and an empty one closes the dialog.
        List<CategoryViewItem> q = this.viewModel.getGroupItems().getValue();
        if (q != null) {
            this.okButton.setEnabled(true);
            if (q.isEmpty()) {
                dialog.dismiss();
            }
        }
    }

    private void finishSelection() {
        // Needs viewModel, which onDialogShown assigns.
        selectedId = this.viewModel.getFirstLandscapeId();
        hasNew = true;
        openLandscapes();
    }

    private void showWelcomeDialog() {
        Log2.info("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");
        AnalyticsFacade.logEvent("new_landscapes_open_intern_notif", null);

        String title = Localizer.translate("New landscapes added");
        MainFragment fragment = ((StartupTutorials) host).getActivityHost();

        View v = LayoutInflater.from(fragment.getThemedContext())
                .inflate(R.layout.new_landscapes_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setView(v)
                .setTitle(title)
                .setCancelable(true);
        final Dialog dialog = builder.create();

        okButton = (Button) v.findViewById(R.id.ok_button);
        // Kept disabled until the view model reports items, through onDialogShown or
        // itemsListener.
        okButton.setEnabled(false);
        okButton.setText(Localizer.translate("Try"));
        okButton.setOnClickListener((view) -> onOkClicked(dialog, view));
        FragmentManager fm = fragment.getFragmentManager();
        // Debug builds throw here; other builds log and return without showing the dialog.
        if (fm == null) {
            if (BuildConfig.debug) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            }

            Log2.warn("FragmentManager null in NewLandscapesGuide");
            return;
        }

        dialog.setOnDismissListener((di) -> {
            onDialogDismissed(fm, di);
        });
        dialog.setOnCancelListener((di) -> {
            onDialogCancelled(di);
        });
        dialog.setOnShowListener((di) -> {
            onDialogShown(fragment, dialog, di);
        });
        // Stored before show() so doFinish can cancel it and onDialogDismissed can clear it.
        this.dialog = dialog;
        dialog.show();
    }

    private void openLandscapes() {
        MainFragment fragment = ((StartupTutorials) host).getActivityHost();
        LandscapeContentFragment landscapeFragment = fragment.getAppWindow();

        String landscapeId = HostApp.getInstance().getModel().getLocationManager().getSelectedId();
        // The switch is posted only when #home is not already selected, and it is dropped if the
        // guide is disposing by the time the GL thread runs it.
        if (!"#home".equals(landscapeId)) {
            landscapeFragment.getGlThreadController().postAction(new Action2() {
                @Override
                public void run() {
                    if (isDisposing()) {
                        return;
                    }
                    landscapeFragment.selectLocation("#home", true);
                }
            });
        }

        LandscapeDiscoveryGuide b = new LandscapeDiscoveryGuide((StartupTutorials) host);
        b.title = Localizer.translate("New landscapes added");
        b.scrollLandscapeId = selectedId;
        b.scrollToMiddle = hasNew;
        // The one-shot listener marks all landscapes as notified for the fixed home id once the
        // discovery guide signals.
        b.signal.addOnce(new EventListener<Object>() {
            @Override
            public void onEvent(Object e) {
                LocationLandscapeUtil.markAllLandscapesNotified(HostApp.getInstance().getModel().getLocationManager().getFixedHomeId());
            }
        });
        b.setLaunchOnStart(true);
        b.launch();
    }

    @Override
    protected void doFinish() {
        super.doFinish();

        Log2.info("NewLandscapesGuide.doFinish(), myDialog=" + dialog);
        if (dialog != null) {
            // Removing the show listener keeps a dialog that was never shown from attaching
            // view-model listeners during the cancel. The cancel itself goes through
            // onDialogCancelled and onDialogDismissed, which open landscapes or finish again only
            // when the guide is not cancelled.
            dialog.setOnShowListener(null);
            dialog.cancel();
        }
        if (viewModel != null) {
            // The view model learns whether the guide ended by cancellation.
            viewModel.onGuideFinish(isCancelled());
        }
    }

    @Override
    protected void doStart() {
        super.doStart();

        Log2.info("NewLandscapesGuide.doStart()");
    }

    @Override
    protected void onLaunch() {
        Log2.info("NewLandscapesGuide.launch(), this.instant=" + getLaunchOnStart());
        Log2.info("log...\n" + getLog());

        if (!showWelcome) {
            openLandscapes();
            return;
        }
        showWelcomeDialog();
    }

}
