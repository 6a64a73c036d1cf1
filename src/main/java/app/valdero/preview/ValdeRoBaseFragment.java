/*
 * Base fragment for photo-editing screens hosted by ValdeRoActivity. It sets up the toolbar and
 * status bar, loads photo data from the host activity, and shows a progress overlay or dialog and
 * fading hints. It also runs a landscape save that may pass through a storage wizard, a runtime
 * permission and a storage migration before calling model.saveLandscape(). A shared
 * EraserViewModel reports saving state, errors, save results and sky unavailability through
 * callbacks registered in bindModel, and these drive progress, toasts and a new save. finishEdit
 * defers closing while the wizard is pending by setting finishAfterSave, which finishSave later
 * consumes.
 */
package app.valdero.preview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import kotlin.collections.ArraysKt;

import app.compat.ToastUtils;

import java.util.Map;
import java.util.Objects;

import ui.BackClickListener;

import eraser.EraserViewModel;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.debug2.Localizer;

import app.prompt.Log2;

import hg.PhotoData;

import fg.ValdeRoDataHolder;

import app.landscape4.LandscapeMigrationController;

import og.StatusBarHelper;

import app.services.AppServices;

import app.activity2.ActivityResultController;
import app.activity2.PermissionType;

import app.permission.ui.PermissionKind;
import app.permission.ui.StoragePermissionWizard;

import common.ErrorMessage;
import common.Options2;

import rs.lib.mp.event.EventListener;

import landscape.storage.MoveLandscapesToPermittedStorageTask;

import yo.app.R;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.TransientNotification;

/**
 * Subclasses supply getTitle and isPhotoDataBound and may override hooks such as
 * onPhotoDataLoaded, onLandscapeSaved, recycle and onRelease.
 */
public abstract class ValdeRoBaseFragment extends Fragment {
    private static final String TAG = ValdeRoBaseFragment.class.getCanonicalName();

    /**
     * Shared with the storage wizard, which registers its activity results here. onActivityResult
     * forwards into it and onDestroy clears it.
     */
    private ActivityResultController activityResultHelper;
    /**
     * Started by saveLandscapeAsync only when landscape storage has no access; its result arrives
     * in onSaveResult.
     */
    private final StoragePermissionWizard saveController;
    /**
     * A save waits for the storage wizard (the user picks the storage folder); an edit that ends
     * meanwhile ends once the save starts.
     */
    private boolean waitingForStorage;
    /**
     * Set by finishEdit while the wizard is pending. finishSave consumes it and then closes the
     * editor, and onSaveResult clears it when the wizard does not return OK.
     */
    private boolean finishAfterSave;
    /**
     * Kept in a field because each evaluation of a method reference makes a new object;
     * removeListener must receive the same instance that bindModel added.
     */
    private EventListener<Boolean> progressCallback = this::onProgressChanged;
    /**
     * Time of the most recent showHintInternal. HideHintTask compares against it so that a delayed
     * hide never removes a newer hint, and hideHint resets it to 0.
     */
    private long lastHintTime;
    private Handler handler;
    private boolean landscapeUpdated;
    private LandscapeMigrationController migrationController;
    /**
     * Holds only one request at a time, so a second requestPermission before the first result
     * replaces the first callback.
     */
    private PermissionRequest pendingPermissionRequest;
    protected final String logTag;
    /**
     * True when the saved state carries extra_restored, which onSaveInstanceState always writes as
     * true.
     */
    private boolean restored;
    private View hintView;
    private ProgressDialog progressDialog;
    /**
     * Taken from the host in onAttach. When it is null, showProgress uses a ProgressDialog
     * instead.
     */
    private ProgressView progressView;
    /**
     * Handed to the migration controller as its progress state; its Options2 visibility shows or
     * hides progress through onResultChanged.
     */
    private MutableLiveData<Options2> resultLiveData;
    private EraserViewModel model;
    private boolean finishOnExit;
    private boolean saveOnExit;
    /**
     * These callbacks are held as fields so that bindModel gives the model the same objects each
     * time it is called.
     */
    private final Function0<Unit> refreshCallback = this::onRefreshRequested;
    private final Function1<ErrorMessage, Unit> messageCallback = this::onMessage;
    private final Function1<Boolean, Unit> landscapeCallback = this::onLandscapeUpdated;

    public interface PermissionCallback {
        void onResult(boolean isGranted);
    }

    /**
     * Pairs a request code and permission with the callback, so onRequestPermissionsResult can
     * match the system answer to the caller.
     */
    private class PermissionRequest {
        private PermissionCallback callback;
        private int requestCode;
        private final String permission;

        public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }
    }

    public ValdeRoBaseFragment(String logTag) {
        this.logTag = logTag;
        // The controller gets the number 11; requestStoragePermission uses the same value as its
        // permission request code.
        activityResultHelper = new ActivityResultController(11);
        saveController = new StoragePermissionWizard(this, activityResultHelper);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed on, and the helper routes it to whoever registered, such
        // as the wizard.
        activityResultHelper.onActivityResult(requestCode, resultCode, data, null);
    }

    /**
     * Runs when the model reports the sky unavailable, and starts a save with finishOnResult true.
     * It returns null for the Kotlin Unit result.
     */
    private Unit onRefreshRequested() {
        saveLandscapeAsync(true);
        return null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This casts the host to ValdeRoActivity and will throw for any other host. The progress
        // view can still be null, which makes showProgress fall back to a dialog.
        this.progressView = ((ValdeRoActivity) requireActivity()).getProgressView();
    }

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        Log2.debug(logTag, "onCreate: state=%s", state);

        // The provider is scoped to the activity, so every fragment of that activity gets the same
        // EraserViewModel instance.
        model = new ViewModelProvider(requireActivity()).get(EraserViewModel.class);
        bindModel();
        // The no-argument Handler binds to the looper of the calling thread, which here is the
        // main thread running onCreate.
        handler = new Handler();
        Bundle arguments = getArguments();
        if(arguments !=  null) {
            saveOnExit = arguments.getBoolean("arg_save_on_exit", false);
            finishOnExit = arguments.getBoolean("arg_finish_on_exit", false);
        }
        restored = state != null && state.getBoolean("extra_restored", false);
        resultLiveData = new MutableLiveData<>();
        // It is observed with the fragment as lifecycle owner, so changes reach onResultChanged
        // only while the fragment is started.
        resultLiveData.observe(this, this::onResultChanged);
        migrationController = new LandscapeMigrationController();
        migrationController.setProgressViewState(resultLiveData);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle state) {
        super.onViewCreated(view, state);
        // Photo data counts as missing when the holder has none, has no bitmaps or has no photo.
        // In that case it is requested with flags 0 and progress showing. Otherwise onLayoutReady
        // is posted, so it runs after onViewCreated returns.
        boolean requiresPhotoData = needsPhotoData();
        Log2.info(logTag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
        if(requiresPhotoData) {
            requestInitialPhotoData();
        }
        else {
            handler.post(this::onLayoutReady);
        }

        // The third argument is the same flag that applyStatusBarStyle fills with isEdit; here it
        // comes from shouldStyleStatusBar, which defaults to false.
        StatusBarHelper.apply(getActivity(), (ViewGroup) getActivity().getWindow().getDecorView(), shouldStyleStatusBar(), false);

        // This needs getView(), so it can run only once the view exists, and the layout must
        // contain R.id.toolbar.
        setupToolbar();
    }

    protected abstract String getTitle();

    @Override
    public void onDestroyView() {
        Log2.debug(logTag, "onDestroyView");
        // The subclass hook runs first, then any progress overlay or dialog is hidden so that
        // neither outlives the view.
        recycle();
        hideProgress();
        super.onDestroyView();
    }

    protected void recycle() {
        Log2.debug(logTag, "recycle");
    }

    @Override
    public void onDestroy() {
        Log2.debug(logTag, "onDestroy");
        activityResultHelper.clearAll();
        // Cancels any running migration before the controller reference is dropped.
        migrationController.cancel();
        migrationController = null;
        // Removes the saving listener that bindModel added, so the activity-scoped model stops
        // calling into this destroyed fragment.
        model.getSavingEvent().removeListener(progressCallback);
        super.onDestroy();
    }

    protected boolean isFinishOnExit() {
        return finishOnExit;
    }

    protected boolean isSaveOnExit() {
        return saveOnExit;
    }

    protected void setLandscapeUpdated(boolean value) {
        landscapeUpdated = value;
    }

    public boolean isLandscapeUpdated() {
        return landscapeUpdated;
    }

    /**
     * The base version only hides the progress that requestPhotoData showed; subclasses override
     * it to use the loaded data.
     */
    public void onPhotoDataLoaded(PhotoData data) {
        Log2.info(logTag, "onPhotoDataLoaded");
        hideProgress();
    }

    /**
     * @param hidden
     *            True if the fragment is now hidden, false if it is not visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log2.debug(logTag, "onHiddenChanged: hidden=%s", hidden);
        super.onHiddenChanged(hidden);
        // While hidden, only the saving listener is removed; the error, save-result and sky
        // callbacks set on the model remain.
        if(hidden) {
            model.getSavingEvent().removeListener(progressCallback);
        }
        else {
            // When shown again, the listener and callbacks are registered again and the title is
            // refreshed, because another fragment may have changed them meanwhile.
            bindModel();
            updateTitle();
        }
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * Returns true, consuming back, while the progress overlay is visible, so back cannot
     * interrupt a save. Otherwise a dirty model is saved directly, skipping the storage flow, and
     * false lets the caller go on.
     */
    public boolean handleBack() {
        if(isProgressViewVisible()) return true;
        if(model.isDirty()) {
            model.saveLandscape();
        }
        return false;
    }

    /**
     * The activity calls this as the editor leaves the screen; the screen lets go of what it
     * holds.
     */
    public void onExit() {
        onRelease();
    }

    protected void onRelease() {
    }

    /**
     * True when the screen shows the app's sky behind the photo.
     */
    public boolean isSkyWanted() {
        return true;
    }

    /**
     * True when the screen can come back as it was once the activity is made again.
     */
    public boolean isResumable() {
        return true;
    }

    /**
     * Ends the edit: the editor closes once a save it started has finished.
     */
    protected void finishEdit(boolean onBack) {
        // While the wizard is pending, this only records the wish to close; finishSave calls
        // finishEdit(false) again after saving.
        if (waitingForStorage) {
            finishAfterSave = true;
            return;
        }
        ValdeRoActivity activity = getValdeRoActivity();
        if(activity != null) {
            activity.finishEditor();
        }
    }

    private void onResultChanged(Options2 value) {
        // Driven by the migration controller through resultLiveData.
        if(value.getVisible()) {
            showProgress();
        }
        else {
            hideProgress();
        }
    }

// Progress handler methods

    private void onProgressChanged(Boolean value) {
        if(value) {
            showProgress();
        }
        else {
            hideProgress();
        }
    }

    protected void bindModel() {
        model.getSavingEvent().addListener(progressCallback);
        // All four registrations go to the shared model, so the fragment that bound most recently
        // receives the callbacks.
        model.setOnError(messageCallback);
        model.setOnSaveResult(landscapeCallback);
        model.setOnSkyUnavailable(refreshCallback);
    }

    private Unit onMessage(ErrorMessage value) {
        showToast(value);
        return null;
    }

    private Unit onLandscapeUpdated(Boolean value) {
        // A false result does nothing here, so progress stays under the control of the saving
        // event.
        if(value) {
            // getEditorResultHolder returns null when the activity is not an EditorResultHolder, and that case
            // throws here.
            getEditorResultHolder().setBoolean("param_landscape_updated", true);
            setLandscapeUpdated(true);
            onLandscapeSaved();
        }
        return null;
    }

    protected void updateTitle() {
        // getActivity() can be null after detach, and the support action bar can be null before
        // setupToolbar, so both are checked.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getTitle());
        }
    }

    protected EraserViewModel getModel() {
        return model;
    }

    /**
     * Show progress bar on top of ValdeRoActivity
     */
    protected void showProgress() {
        Log2.info(logTag, "showProgress");
        // The activity overlay is preferred, and the dialog is used only when onAttach found no
        // progress view.
        if(progressView != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    /**
     * Hide activity progress view
     */
    protected void hideProgress() {
        Log2.info(logTag, "hideProgress");
        if(progressView != null) {
            hideProgressView();
        }
        // The dialog is always dismissed, even when an overlay exists; dismissProgressDialog does
        // nothing when no dialog is open.
        dismissProgressDialog();
    }

    protected boolean isProgressViewVisible() {
        return progressView != null && progressView.getVisibility() == View.VISIBLE;
    }

    /**
     * The progress bar and text are reset on each show, so the overlay always reads as an
     * indeterminate wait.
     */
    protected void showProgressView() {
        if(progressView == null) return;
        progressView.setVisibility(View.VISIBLE);

        ((ProgressBar) progressView.findViewById(R.id.progress_bar))
                .setIndeterminate(true);
        ((TextView) progressView.findViewById(R.id.progress_text))
                .setText(Localizer.translate("Please wait..."));
    }

    /**
     * Use only as a fallback
     */
    protected void showProgressDialog() {
        FragmentActivity activity = getActivity();
        // The null check keeps to one dialog at a time. It cannot be cancelled, so the user cannot
        // dismiss it during a load or save.
        if(activity != null && progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(Localizer.translate("Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    protected void dismissProgressDialog() {
        if(progressDialog == null) return;
        // The field is cleared after cancel so that the next showProgressDialog creates a fresh
        // dialog.
        progressDialog.cancel();
        progressDialog = null;
    }

    protected void hideProgressView() {
        if(progressView == null) return;
        progressView.setVisibility(View.GONE);
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public final void requestInitialPhotoData() {
        requestPhotoData(0);
    }

// Hint

    protected void showHint(ViewGroup holder, String text)
    {
        // Duration -1 means no automatic hide, because only a duration greater than 0 posts a
        // HideHintTask.
        showHintInternal(holder, text, false, -1);
    }

    protected void showHintWithDuration(ViewGroup holder, String text, long duration)
    {
        showHintInternal(holder, text, false, duration);
    }

    protected void showHintInternal(ViewGroup holder, String text, boolean isDark, long duration)
    {
        Log2.debug(logTag, "showHint: message=%s", text);
        // Any current hint fades out first, and hideHint also clears lastHintTime so its pending
        // hide task is disabled.
        if(hintView != null) hideHint();
        Activity activity = getActivity();
        if(activity == null) return;
        TransientNotification notification = null;
        // The first child of the holder is reused when present and must be a
        // TransientNotification. Otherwise one is inflated without attaching and then added.
        if(holder.getChildCount() == 0) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            notification = (TransientNotification) inflater.inflate(R.layout.view_transient_notification, holder, false);
            holder.addView(notification);
        } else {
            notification = (TransientNotification) holder.getChildAt(0);
        }
        ((TextView) notification.findViewById(R.id.message)).setText(text);
        hintView = notification;
        // Fades in over 500 ms linearly. The dark or grey background is chosen at animation start,
        // and the view is made visible when the animation ends.
        Animation anim = AnimationUtils.loadAnimation(notification.getContext(), R.anim.fade_in);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        final TransientNotification finalNotification = notification;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if(isDark) finalNotification.applyDarkBackground();
                else finalNotification.applyGreyBackground();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finalNotification.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        notification.startAnimation(anim);
        // Example: a hint shown at time T with duration 3000 posts HideHintTask(T) for T+3000. If
        // another hint is shown at T+1000, lastHintTime no longer equals T and the old task does
        // nothing.
        lastHintTime = System.currentTimeMillis();
        if (duration > 0)
        {
            getHandler().postDelayed(new HideHintTask(lastHintTime), duration);
        }
    }

    protected void hideHint()
    {
        // Zeroing the time disables every pending HideHintTask, since their start times came from
        // currentTimeMillis and so are not 0.
        lastHintTime = 0;
        if(hintView == null) return;
        Log2.debug(logTag, "hideToast");
        // The view is kept in a local variable for the animation listener because hintView is
        // cleared at once. It ends INVISIBLE, not GONE, so its layout space stays.
        final View view = hintView;
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        anim.setDuration(500);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(anim);
        hintView = null;
    }

    private void showToast(ErrorMessage message) {
        // The toast length comes from the message's cancelable flag through ToastUtils.
        Toast.makeText(getActivity(), message.getMessage(),
                ToastUtils.getDuration(message.getCancelable())).show();
    }

    private static void onOkClicked(DialogInterface dialog, int which) {
    }

    protected void onLandscapeSaved() {
        hideProgress();
    }

    /**
     * Static, so it can be called without a fragment. The dialog cannot be cancelled, and OK only
     * dismisses it, which AlertDialog buttons do by default.
     */
    public static void showMemoryError(Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        String message = Localizer.translate("Not enough memory.")
                + "\n" + Localizer.translate("Editing is not available.");
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK",
                (dialog, which) -> onOkClicked(dialog, which));
        builder.show();
    }

    public EditorResultHolder getEditorResultHolder() {
        // Returns null for a detached fragment or a host that is not an EditorResultHolder.
        if(getActivity() instanceof EditorResultHolder) {
            return (EditorResultHolder) getActivity();
        }
        return null;
    }

    protected PhotoData getPhotoData() {
        Activity activity = getActivity();
        // Returns null when the activity is missing or does not hold photo data.
        if(activity != null && activity instanceof ValdeRoDataHolder) {
            return ((ValdeRoDataHolder) activity).getPhotoData();
        }
        return null;
    }

    protected LandscapeInfo getLandscapeInfo() {
        // Preconditions: photo data is loaded and has landscape info; otherwise this throws.
        LandscapeInfo info = getPhotoData().landscapeInfo;
        Objects.requireNonNull(info);
        return info;
    }

    protected boolean needsPhotoData() {
        PhotoData data = getPhotoData();
        // Example: data exists with bitmaps but photo is null, so this returns true and
        // onViewCreated requests the data again.
        return data == null || data.hasNoBitmaps() || data.photo == null;
    }

    /**
     * The cast throws ClassCastException with a clearer message when the activity does not
     * implement ValdeRoDataHolder. A null activity passes the cast and returns null.
     */
    public synchronized ValdeRoDataHolder getDataHolder() {
        Activity activity = getActivity();
        ValdeRoDataHolder result = null;
        try {
            result = (ValdeRoDataHolder) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.getClass().getName()
                + " must implement ValdeRoDataHolder");
        }
        return result;
    }

    private void requestStoragePermission(boolean finishOnResult) {
        // Uses request code 11, and the answer goes to onPermissionResult carrying the same
        // finishOnResult.
        requestPermission(isGranted -> onPermissionResult(finishOnResult, isGranted),
                Manifest.permission.WRITE_EXTERNAL_STORAGE, 11);
    }

    protected ValdeRoActivity getValdeRoActivity() {
        return (ValdeRoActivity) getActivity();
    }

    public void applyStatusBarStyle(boolean isEdit) {
        if(shouldStyleStatusBar()) {
            StatusBarHelper.apply(getActivity(),
                (ViewGroup) getActivity().getWindow().getDecorView(), isEdit, false);
        }
    }

    protected boolean shouldStyleStatusBar() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(
            final PermissionCallback callback,
            String permission,
            int requestCode) {
        // Below API 23, permissions are granted at install, so the callback runs at once with
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission is automatically granted on sdk<23 upon installation
            callback.onResult(true);
            return;
        }

        Activity activity = getActivity();
        // The fragment must be attached here, because getActivity() is called on without a null
        // check.
        int permissionCode = activity.checkSelfPermission(permission);

        if (permissionCode == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        } else {
            // Stored before asking the system so that onRequestPermissionsResult can match the
            // answer.
            pendingPermissionRequest = new PermissionRequest(requestCode, callback, permission);
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results are ignored when nothing is pending, when the permission list lacks the pending
        // permission, or when the code differs. Only a match clears the pending request.
        if(pendingPermissionRequest == null) return;
        if(!ArraysKt.contains(permissions, pendingPermissionRequest.permission)) return;
        if(pendingPermissionRequest.requestCode == requestCode) {
            PermissionCallback callback = pendingPermissionRequest.callback;
            // Only one permission is ever requested, so the first grant result decides.
            boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            callback.onResult(isGranted);
            pendingPermissionRequest = null;
        }
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {
    }

    private void onRetryClicked(boolean finishOnResult, DialogInterface dialog, int which) {
        // Retry asks for the permission again with the same finishOnResult, so a grant goes on to
        // finishSave.
        requestStoragePermission(finishOnResult);
    }

    public void showRetryDialog(boolean finishOnResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String title = Localizer.translate(Localizer.translate("New landscape"));
        String message = Localizer.translate("YoWindow requires a permission to store the landscape before using it.");
        // Cancel, or tapping outside, closes the dialog without saving.
        builder.setMessage(message)
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(Localizer.translate("Cancel"),
                    (dialog, which) -> onCancelClicked(dialog, which))
                .setPositiveButton(Localizer.translate("Retry"),
                    (dialog, which) -> onRetryClicked(finishOnResult, dialog, which));
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getView().findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        // The navigation icon acts as back through BackClickListener, and home-as-up shows that
        // icon.
        toolbar.setNavigationOnClickListener(new BackClickListener(getActivity()));

        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.info(logTag, "onStart");
        // The title is set again on each start, after the toolbar was installed in onViewCreated.
        updateTitle();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.info(logTag, "onResume");
    }

    @Override
    public void onStop() {
        Log2.info(logTag, "onStop");
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log2.debug(logTag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Always written, so a fragment recreated from this state sees isRestored() as true.
        outState.putBoolean("extra_restored", true);
    }

    public abstract boolean isPhotoDataBound();

    public void requestPhotoData(int flags) {
        Log2.info(logTag, "requestPhotoData");
        // Progress is shown before loading; onRequestFinished passes the result to
        // onPhotoDataLoaded, which by default hides it.
        showProgress();
        getDataHolder().loadPhotoData(flags, isPhotoDataBound(), (indicator) -> onRequestFinished(indicator));
    }

    private void onRequestFinished(PhotoData value) {
        Log2.info(logTag, "onRequestFinished");
        onPhotoDataLoaded(value);
    }

    private void onLayoutReady() {
        // Runs only on the path where needsPhotoData was false, so the data is already in the
        // holder.
        loadPhotoDataIfMissing();
    }

    private void onSaveResult(boolean finishOnResult, StoragePermissionWizard.WizardResult result) {
        // A non-OK result ends the wait without saving, because ensureStoragePermission returns on
        // false.
        waitingForStorage = false;
        // Without a storage folder nothing is saved and the editor stays open.
        if (result != StoragePermissionWizard.WizardResult.OK) finishAfterSave = false;
        ensureStoragePermission(result == StoragePermissionWizard.WizardResult.OK, finishOnResult);
    }

    private void onPermissionResult(boolean finishOnResult, boolean isGranted) {
        if (!isGranted) {
            // A refusal leaves nothing saved and offers the retry dialog instead.
            showRetryDialog(finishOnResult);
            return;
        }
        finishSave(finishOnResult);
    }

    private void loadPhotoDataIfMissing() {
        PhotoData value = getPhotoData();
        if(value != null) {
            onPhotoDataLoaded(value);
        }
    }

    private void onPhotoDataMigrated(boolean finishOnResult, Object value) {
        // The document URI is updated before saving so that the save uses the landscape's new
        // location.
        updateDocumentPathAfterMigration();
        finishSave(finishOnResult);
    }

    /**
     * Points the photo data at the landscape's new location when it was moved during migration.
     */
    private void updateDocumentPathAfterMigration() {
        // Requires loaded photo data with landscape info; the moved-file map is keyed by landscape
        // id.
        PhotoData photoData = getPhotoData();
        Map<String, MoveLandscapesToPermittedStorageTask.MovedFile> movedFiles = migrationController.getMigratedLandscapes();

        String id = photoData.landscapeInfo.getId();
        if (!movedFiles.containsKey(id)) {
            return;
        }

        MoveLandscapesToPermittedStorageTask.MovedFile movedFile = movedFiles.get(id);
        Uri newUri = movedFile.getTargetFile().getUri();

        Log2.info(logTag, "updatePhotoDataUriAfterMigration: setting document path to %s", newUri.toString());
        photoData.setDocumentUri(newUri);
    }

    private void ensureStoragePermission(boolean isGranted, boolean finishOnResult) {
        if (!isGranted) {
            return;
        }
        // Migration need is judged from whether the storage permission is currently held.
        boolean shouldMigrate = MoveLandscapesToPermittedStorageTask.isMigrationNeeded(
                AppServices.permissionChecker.hasPermission(PermissionType.STORAGE));
        if (shouldMigrate) {
            // The save waits for the migration's changed signal instead of running now.
            migrationController.getChangedSignal().addListener((value) -> onPhotoDataMigrated(finishOnResult, value));
            migrationController.migrateToStorage();
        } else {
            finishSave(finishOnResult);
        }
    }

    private void saveLandscapeAsync(boolean finishOnResult) {
        // With storage access already present, the save runs at once and the wizard is skipped.
        boolean isAccess = AppServices.landscapeStorage.hasStorageAccess();
        if(isAccess) {
            finishSave(finishOnResult);
            return;
        }
        // Old listeners are removed so that only this call's finishOnResult receives the wizard
        // result.
        saveController.getResultNotifier().removeAll();
        saveController.getResultNotifier().addListener((result) -> onSaveResult(finishOnResult, result));
        // Set before the wizard starts so that a finishEdit arriving meanwhile is deferred.
        waitingForStorage = true;
        saveController.start(PermissionKind.SAVE_LANDSCAPE);
    }

    /**
     * finishOnResult is accepted but not used. Every save path ends in model.saveLandscape().
     */
    private void finishSave(boolean finishOnResult) {
        model.saveLandscape();
        if (finishAfterSave) {
            // The flag is reset before finishEdit, and waitingForStorage is false on this path, so
            // finishEdit closes the editor.
            finishAfterSave = false;
            finishEdit(false);
        }
    }

    protected void saveLandscape(boolean finishOnResult) {
        // When AppServices.ready is true the storage-access flow runs; otherwise the runtime
        // storage permission is requested first.
        if(AppServices.ready) {
            saveLandscapeAsync(finishOnResult);
            return;
        }
        requestStoragePermission(finishOnResult);
    }

    /**
     * A delayed hide bound to one showing of a hint by its start time.
     */
    private class HideHintTask implements Runnable {
        private long startTime;

        private HideHintTask(long startTime) {
            this.startTime = startTime;
        }

        @Override
        public void run() {
            // Hides only when no newer hint or hideHint call has changed lastHintTime since this
            // task was posted.
            if(lastHintTime == startTime && hintView != null) hideHint();
        }
    }
}
