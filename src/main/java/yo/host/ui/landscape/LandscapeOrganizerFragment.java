/*
 * Runs the landscape organizer screen: a vertical list of category rows, each holding a horizontal
 * list or a two-row grid of landscape thumbnails, followed by a footer that shows the showcase
 * load state. LandscapeOrganizerViewModel owns the data. The fragment observes its LiveData and
 * signals, rebuilds or partly refreshes rows, scrolls to the targeted category or item, and turns
 * the view model's activity requests into launched activities whose results it passes back. Inner
 * lists are tracked by category id in categoryLists, so item, thumbnail and state updates can
 * reach a single row without rebinding the whole list.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.activity2.ActivityResultController;
import app.activity2.PermissionResultCallback;
import app.activity2.PermissionType;
import app.ads.NativeBannerController;
import app.ads.RewardedVideoController;
import app.compat.ActivityIntents;
import app.compat.BundleBuilderKtKt;
import app.compat.BundleKtKt;
import app.compat.DeviceUtils;
import app.compat.DisplayUtil;
import app.compat.DrawableUtils;
import app.compat.ToastUtils;
import app.check.Assertions;
import utils.ScreenUtils;
import ui.ActivityWindowKt;
import collections.CollectionUtils;
import landscape.cover.CoverSizeCalculator;
import app.card.view.FooterAdapter;
import app.card.view.LandscapeCoverShareController;
import app.landscape.organizer.LandscapeActionListener;
import app.landscape.organizer.CurrentLandscapeSectionFragment;
import app.util.Bundle2;
import app.core.BuildConfig;
import app.core.CrashReporter;
import app.dialog.ChoiceDialogFragment;
import app.dialog.ChoiceDialogs;
import app.dialog.UnlockDialogBuilder;
import app.recycler.ItemDiffCallback;
import app.media.ThumbnailRemover;
import common.ActivityRequest;
import common.DialogRequest;
import common.ErrorMessage;
import common.IntentData;
import common.Options2;
import common.Status;
import app.base.BaseFragment;
import app.debug2.Localizer;
import app.intent.IntentUtilsKtKt;
import kotlin.Unit;
import app.landscape.share.LandscapeIntents;
import eraser.LandscapeResult;
import app.prompt.DisplayFlags;
import app.prompt.Log2;
import app.main.SurpriseDialog;
import app.main.OverflowMenuAdapter;
import app.main.ShareIntents;
import app.main.SurpriseMenuItem;
import app.organizer.ActionModeState;
import app.organizer.CategoryOptions;
import app.organizer.CategoryPlacement;
import app.organizer.CategoryViewItem;
import app.organizer.ButtonsState;
import app.organizer.DialogStateHolder;
import app.organizer.LandscapeIdItem;
import app.organizer.LandscapeListItem;
import app.organizer.LandscapeOrganizerViewModel;
import app.organizer.LandscapeViewItem;
import app.organizer.ViewState;
import app.camera.CameraPhotoUri;
import app.camera.TutorialShowcase;
import app.control.BannerViewHolder;
import app.control.CategoryActionsCallback;
import app.control.ClickListener;
import app.control.CreateLandscapeViewHolder;
import app.control.LandscapeItemViewHolder;
import app.control.RandomLandscapeViewHolder;
import app.control.ThumbnailListener;
import app.control.CreateLandscapeCallback;
import app.control.ActionModeController;
import app.control.ActionModeListener;
import app.control.BaseCategoryViewHolder;
import app.control.CategoryStubViewHolder;
import app.control.CurrentLandscapeViewHolder;
import app.control.ItemStubViewHolder;
import app.control.ItemViewHolder;
import ui.BackClickListener;
import app.control.OrganizerViewHolder;
import app.permission.ui.PermissionKind;
import app.permission.ui.PermissionUiController;
import app.permission.ui.StoragePermissionWizard;
import app.permission.PermissionDialogState;
import resultcode.ResultCodes;
import app.organizer.DiscoveryState;
import app.organizer.UnlockOfferOptions;
import app.services.AppServices;
import settings.AppSettings;
import stream.ShareUtilsKt;
import app.landscape.thumbnail.ImageViewThumbnailLoader;
import app.landscape.thumbnail.LandscapeThumbnailLoader;
import ui.ViewUtils;

import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Point2;
import rs.lib.mp.pixi.Size;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.card.LandscapeCardDialogActivity;
import yo.host.ui.landscape.view.CategoryActionsView;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem;
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi;

/**
 * Lifecycle order matters here. onCreate builds toolbarController, adManager and
 * coverShareController. onCreateContentView relies on them: it gets the view model, builds the
 * adapters and registers every observer. onViewCreated then hands the arguments and saved state to
 * the view model and starts category loading. onDestroyView removes the signal listeners, and
 * onReadyDestroy releases the view model and sets the field to null.
 */
public class LandscapeOrganizerFragment  extends BaseFragment {
    /**
     * Dispatched at the end of onCreate: the fragment is attached, so its view model can be looked
     * up with the fragment as its owner.
     */
    public final Signal<Fragment> onReady = new Signal<>(false);
    /**
     * Created only when the storage permission wizard starts; onActivityResult offers each result
     * to it before any other handling.
     */
    private ActivityResultController activityResultHandler;
    /**
     * True from the moment a landscape card activity is launched until the next onResume or hide.
     * While it is true, onStop leaves the banner ads running and onStart does not rebind the
     * banner rows.
     */
    private boolean cardOpened;
    /**
     * Its measured height is the viewport that scrollToCategory uses to compute offsets.
     */
    private View contentSection;
    /**
     * Built once in onCreateContentView and shared by the more button of every category header.
     */
    private Drawable arrowDrawable;
    private AlertDialog dialog;
    private ProgressView progressView;
    /**
     * Tinted key icon that each landscape item holder receives as its lock drawable.
     */
    private Drawable thumbnailPlaceholder;
    private View rootView;
    private LinearLayoutManager layoutManager;
    /**
     * Set once a scroll to the view model's placed item has started or been judged unnecessary.
     * CategoryViewHolder.bind checks it so that later rebinds do not start the same scroll again.
     */
    private boolean scrollPending;
    private ImageViewThumbnailLoader thumbnailLoader;
    /**
     * Cover width in pixels from CoverSizeCalculator. It sets the square thumbnail size, the size
     * of each item cell and the offsets used when scrolling.
     */
    private int thumbnailSize;
    private PermissionUiController permissionManager;
    private LandscapeOrganizerViewModel viewModel;
    private RecyclerView categoriesList;
    /**
     * Maps a category id to the inner RecyclerView that shows it. Entries are filled in
     * CategoryViewHolder.bind and read when an item, thumbnail or category change must reach a
     * single row.
     */
    private final Map<String, RecyclerView> categoryLists = new HashMap<>();
    /**
     * One pool shared by all inner lists, so item views can be recycled from one row into another.
     */
    private final RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
    private CategoriesAdapter categoriesAdapter;
    private ConcatAdapter concatAdapter;
    /**
     * Edit buttons whose category action view reported a detach; onResume enables each of them
     * again and then empties the list.
     */
    private List<View> pendingEnableViews = new ArrayList<>();
    private ActionModeController toolbarController;
    private Toolbar toolbar;
    private MaterialShowcaseView showcase;
    private NativeBannerController adManager;
    private StoragePermissionWizard storagePermissionWizard;
    private ThumbnailListener landscapeItemListener;
    /**
     * Passes the restore and add buttons of a selected category's action view on to the view
     * model.
     */
    private final CategoryActionsCallback categoryActionListener = new CategoryActionsCallback() {
        @Override
        public void onRestore() {
            viewModel.onRestoreUserItemsClick();
        }

        @Override
        public void onAdd() {
            viewModel.onAddLandscapeClick();
        }
    };
    /**
     * Output file URI given to the camera app. It is written to the saved state and read back in
     * onViewCreated, so a capture result arriving after recreation still finds it.
     */
    @Nullable
    private Uri photoFileUri;
    @Nullable
    private LandscapeCoverShareController coverShareController;
    /**
     * Click handler for the random landscape row; it reports the same item click as an ordinary
     * thumbnail tap.
     */
    private final ClickListener randomLandscapeListener = new ClickListener() {
        @Override
        public void onClick(int itemIndex, LandscapeViewItem item) {
            viewModel.onItemClick(itemIndex, item);
        }
    };
    /**
     * Serves the create-landscape row: whether its buttons show, the camera, gallery and create
     * clicks, and the tutorial showcase that points at its action button.
     */
    private final CreateLandscapeCallback createLandscapeListener = new CreateLandscapeCallback() {
        @Override
        public ButtonsState getButtonsState() {
            // The create-landscape row's buttons show while the view model's discovery hint does.
            DiscoveryState discovery = viewModel.getDiscoveryState().getValue();
            ButtonsState state = new ButtonsState();
            state.setShowButtons(discovery != null && discovery.isVisible());
            return state;
        }

        @Override
        public void onCameraClick() {
            viewModel.onCameraClick();
        }

        @Override
        public void onGalleryClick() {
            viewModel.onDeviceGalleryClick();
        }

        @Override
        public void onCreateLandscapeClick() {
            viewModel.onCreateLandscapeClick();
        }

        @Override
        public void showButtonsTip(View actionFabView) {
            // Keeps a single showcase at a time; while one is up, further requests are ignored
            // until its dismiss callback sets the field back to null.
            if (showcase != null) return;

            showcase = TutorialShowcase.createShowcase(requireActivity(), actionFabView, this::onShowcaseDismissed);
            showcase.show(requireActivity());
        }

        @Override
        public void hideButtonsTip() {
            if (showcase != null) {
                showcase.hide();
            }
        }

        // Runs when the showcase is dismissed. The view model may already be null after
        // onReadyDestroy, hence the check before reporting the tip as closed.
        private Unit onShowcaseDismissed() {
            if (viewModel != null) {
                viewModel.onCreateLandscapeTipClose();
            }
            showcase = null;
            return null;
        }
    };
    /**
     * Banner holders keyed by their adapter position, recorded each time one is bound.
     */
    private SparseArray<BannerViewHolder> bannerHolders = new SparseArray<>();
    /**
     * Handles actions and clicks from the current landscape section fragment that
     * showLandscapeSection attaches.
     */
    private final LandscapeActionListener currentLandscapeListener = new LandscapeActionListener() {
        @Override
        public void onAction(int action) {
            LandscapeViewItem viewItem = viewModel.currentLandscape.getValue().getItem();
            Objects.requireNonNull(viewItem);
            // Action 16 shares the current landscape. Local and content-URL landscapes share
            // directly and return early, so onCurrentLandscapeAction is not reached on that path.
            // Other landscapes are prepared asynchronously by coverShareController, which reports progress,
            // errors and the final intent through the callbacks set here.
            if (action == 16) {
                if (LandscapeInfo.isLocal(viewItem.landscapeId) || LandscapeInfo.isContentUrl(viewItem.landscapeId)) {
                    LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(viewItem.landscapeId);
                    Objects.requireNonNull(landscapeInfo);
                    Intent shareIntent = ShareIntents.create(requireActivity(), landscapeInfo);
                    startActivityForResult(shareIntent, 17);
                    return;
                } else {
                    coverShareController.setOnLoadingChanged(this::onLoadingChanged);
                    coverShareController.setOnError(this::onErrorMessage);
                    coverShareController.setOnIntentReady(this::onIntentReady);
                    coverShareController.share(viewItem);
                }
            } else if (action == 2) {
                // Action 2 opens the surprise menu, and the action is still reported to the view
                // model below.
                showSurpriseMenu();
            }
            // Reached for every action except the direct share path. It also runs for the
            // asynchronous share, right after sharing starts and before its intent is ready.
            viewModel.onCurrentLandscapeActionClick(action);
        }

        private Unit onLoadingChanged(Boolean visible) {
            // The loading flag from the share controller turns the progress overlay on or off
            // through the same path the view model uses.
            showProgress(new Options2(visible));
            return null;
        }

        private Unit onErrorMessage(String errorMessage) {
            // A null error message falls back to the translated word "Error".
            showToast(new ErrorMessage(errorMessage == null ? Localizer.translate("Error") : errorMessage, false));
            return null;
        }

        private Unit onIntentReady(Intent intent) {
            startActivityForResult(intent, 17);
            return null;
        }

        @Override
        public void onCardClick() {
            viewModel.onCurrentLandscapeClick();
        }
    };

    static {
        // Runs once when the class loads, so that compat views can load vector drawables from
        // resources on every platform version this fragment runs on.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public LandscapeOrganizerFragment() {
        setLogTag("LandscapeOrganizerFragment");
    }

    /**
     * Copies the view model's current category list into the adapter, then rebinds every row.
     */
    private void refreshCategories() {
        categoriesAdapter.refreshItems();
        categoriesAdapter.notifyDataSetChanged();
    }

    /**
     * Handles three cases. For an enabled category only its row is rebound, with an optional
     * scroll afterwards. For an expanded category the whole list is rebuilt. Otherwise only the
     * items inside the row's existing inner list are replaced.
     */
    private void onCategoryStateChanged(CategoryOptions options) {
        if (options.isEnabled()) {
            Log2.debugFormat("LandscapeOrganizerFragment", "onCategoryStateChanged: updating %s category view", options.getCategoryId());
            // The index is looked up before refreshItems, so it is the row's position in the list
            // the adapter showed before the refresh.
            int firstIndex = categoriesAdapter.indexOfCategory(options.getCategoryId());
            categoriesAdapter.refreshItems();
            categoriesAdapter.notifyItemChanged(firstIndex);
            if (options.getSelectedIndex() != -1) {
                // Posted so the scroll runs after the rebound row has been laid out.
                categoriesList.post(() -> scrollToItemAfterUpdate(firstIndex, options));
            }
        } else if (options.isExpanded()) {
            Log2.debugFormat("LandscapeOrganizerFragment", "onCategoryStateChanged: removing category %s", options.getCategoryId());
            categoriesAdapter.refreshItems();
            categoriesAdapter.notifyDataSetChanged();
            // Drops this id's inner list, so item updates for the category are ignored until a row
            // binds it again.
            categoryLists.remove(options.getCategoryId());
        } else {
            // try to update only one view holder
            RecyclerView list = categoryLists.get(options.getCategoryId());
            // Only a category whose row has been bound at least once can be updated this way; for
            // others nothing happens.
            if (list == null) return;
            RecyclerView.Adapter adapter = list.getAdapter();
            Objects.requireNonNull(adapter);
            CategoryItemsAdapter itemsAdapter = (CategoryItemsAdapter)adapter;
            List<CategoryViewItem> categories = viewModel.getLandscapeCategories().getValue();
            if (categories == null) {
                Log2.error(TAG, "onCategoryStateChanged: categories NOT loaded");
                Log2.severe("categories NOT loaded");
                return;
            }
            // Inside the matcher, item is the matcher's own field, the category being tested.
            int index = CollectionUtils.indexOf(categories, new CollectionUtils.Matcher<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return item.getId().equals(options.getCategoryId());
                }
            });
            CategoryViewItem category = index < 0 ? null : categories.get(index);
            if (category == null) {
                Log2.error(TAG, "onCategoryStateChanged: category NOT found");
                Log2.severe("category NOT found");
                return;
            }
            // setCategory replaces the inner adapter's data and rebinds all of its items. The list
            // then scrolls to the first item marked selected, if there is one.
            itemsAdapter.setCategory(category);
            int selectedIndex = CollectionUtils.indexOf(category.getItems(), new CollectionUtils.Matcher<LandscapeViewItem>() {
                @Override
                protected boolean matches() {
                    return item.isSelected;
                }
            });
            if (selectedIndex != -1) {
                scrollToItem(index, selectedIndex);
            }
        }
    }

    private void showCreateLandscapeDialog(DialogRequest event) {
        // Only show requests are accepted; a hide request throws.
        if (!event.visible) throw new IllegalArgumentException("Not supported");

        new ChoiceDialogFragment().show(getChildFragmentManager(), "create_landscape_dialog");
    }

    /**
     * When visible, a new section fragment with currentLandscapeListener always replaces whatever
     * is in the container. When hidden, an existing one is removed, and nothing happens if none is
     * present.
     */
    private void showLandscapeSection(Boolean visible) {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.current_landscape_section);
        if (visible) {
            Fragment fragment = new CurrentLandscapeSectionFragment();
            ((CurrentLandscapeSectionFragment)fragment).setListener(currentLandscapeListener);
            getChildFragmentManager().beginTransaction().replace(R.id.current_landscape_section, fragment).commit();
        } else if (f != null) {
            getChildFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    private void showConfirmDialog(DialogRequest event) {
        // Null events and hide events do nothing.
        if (event == null || !event.visible) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(event.message);
        // Only Yes has an effect, by confirming the delete. No and cancelling the dialog just
        // close it.
        builder.setPositiveButton(Localizer.translate("Yes"), (dialogInterface, i) -> onDialogPositive(dialogInterface, i));
        builder.setNegativeButton(Localizer.translate("No"), (dialogInterface, i1) -> ignoreNoClick(dialogInterface, i1));
        AlertDialog dialog = builder.create();
        dialog.setOnCancelListener((DialogInterface dialogInterface) -> ignoreCancel(dialogInterface));
        dialog.show();
    }

    private void onItemScrollStateChanged(CategoryPlacement placement) {
        Log2.debugFormat("LandscapeOrganizerFragment", "onItemScrollStateChanged: state=%s", placement);
        Runnable action = () -> handleScrollState(placement);
        // A highlighted placement is handled at once. Any other placement is posted until after
        // the next layout pass, so that its row and inner list exist.
        if (placement.highlighted) {
            action.run();
        } else {
            categoriesList.post(action);
        }
    }

    private void onItemStateChanged(LandscapeListItem item) {
        Log2.debugFormat("LandscapeOrganizerFragment", "onItemStateChanged: cat=%s, post=%d, selected=%b, updated=%b, removed=%b", item.getCategoryId(), item.getCode(), item.getValue().isSelected, item.getLoading(), item.getDone());
        // The random row has no inner list in categoryLists, so the whole row is rebound at the
        // index of the "random" category.
        if (item.getCategoryId().equals("random")) {
            int firstIndex = CollectionUtils.indexOf(viewModel.getLandscapeCategories().getValue(), new CollectionUtils.Matcher<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    // Here item is the matcher's field (the category being tested), not this
                    // method's parameter.
                    return item.getId().equals("random");
                }
            });
            categoriesAdapter.notifyItemChanged(firstIndex);
            return;
        }
        // try to update only one view holder
        RecyclerView list = categoryLists.get(item.getCategoryId());
        // A missing list only means the category's row has not been bound yet; the update is
        // logged and skipped.
        String msg = String.format("onItemStateChanged: no list for category %s", item.getCategoryId());
        if (list == null) {
            Log2.debug("LandscapeOrganizerFragment", msg);
            return;
        }
        RecyclerView.Adapter adapter = list.getAdapter();
        Objects.requireNonNull(adapter);
        // getCode is the item's position in the inner list. A loading item is rebound. A finished
        // item has its cached thumbnail deleted and is removed from that position. Any other state
        // changes nothing.
        if (item.getLoading()) {
            adapter.notifyItemChanged(item.getCode());
        } else if (item.getDone()){
            ThumbnailRemover.INSTANCE.deleteItemThumbnail(item.getValue());
            adapter.notifyItemRemoved(item.getCode());
        }
    }

    private void showItemChooser(DialogRequest event) {
        // The request must carry the chooser options; the chosen code goes back to the view model
        // through onItemChosen.
        Objects.requireNonNull(event.options);
        ChoiceDialogs.createChoiceDialog(requireActivity(), event.options, this::onItemChosen).show();
    }

    // --------- Permission dialog

    private void startStoragePermissionWizard(PermissionKind permissionKind) {
        // Each start makes a new controller and a new wizard. The controller uses PERMISSION_RC
        // and sees activity results before the view model does.
        activityResultHandler = new ActivityResultController(PERMISSION_RC);
        storagePermissionWizard = new StoragePermissionWizard(this, activityResultHandler);
        storagePermissionWizard.getResultNotifier().addListener(this::onStoragePermissionWizardResult);
        storagePermissionWizard.start(permissionKind);
    }

    private void onStorageWizardFinish(boolean ok) {
        viewModel.onStorageWizardFinish(ok);
    }

    private void showToast(ErrorMessage errorMessage) {
        // The toast length comes from ToastUtils, based on the message's cancelable flag.
        int duration = ToastUtils.getDuration(errorMessage.getCancelable());
        Toast.makeText(getActivity(), errorMessage.getMessage(), duration).show();
    }

    /**
     * A show event opens the unlock dialog. A hide event dismisses and forgets the dialog this
     * fragment opened, and it does nothing if none is open.
     */
    private void updateDialog(Options2 event) {
        if (event == null) return;

        if (event.getVisible()) {
            showAlertDialog(event);
        } else if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    // --------- Open camera app dialog

    private void startCameraCapture(ActivityRequest data) {
        // The output URI is made first. If that fails, an error toast is shown and the camera is
        // not opened.
        photoFileUri = CameraPhotoUri.createPhotoUri(requireContext());
        if (photoFileUri == null) {
            Toast.makeText(requireActivity(), Localizer.translate("Error"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no installed app can take the picture, the request ends silently and photoFileUri
        // stays set.
        if (intent.resolveActivity(requireActivity().getPackageManager()) == null) return;

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri);
        // The request code comes from the view model's request, so the result is matched by the
        // same code in onActivityResult.
        startActivityForResult(intent, data.getCode());
    }

    /**
     * Builds the open intent from the photo URI, which may be null, plus the extras bundle, and
     * starts it for a result on the given fragment.
     */
    public static void startForResult(Fragment fragment,
                                      @Nullable
                                      Uri photoUri,
                                      int requestCode,
                                      Bundle bundle) {
        Intent intent = LandscapeIntents.createOpenIntent(fragment.requireContext(), photoUri, bundle);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The callback receives indices in the view model's category list. These equal positions in
     * the concat adapter because the categories adapter is added to it first.
     */
    private void forEachBanner(Callback<Integer> callback) {
        if (viewModel.getLandscapeCategories().getValue() == null) return;

        List<CategoryViewItem> categories = viewModel.getLandscapeCategories().getValue();
        for (int i = 0; i < categories.size(); i++) {
            if ("banner".equals(categories.get(i).getId())) {
                callback.accept(i);
            }
        }
    }

    private void startPhotoEditor(ActivityRequest data) {
                // The request label holds the photo URI as a string, and the bundle map becomes
                // the intent extras.
                Bundle bundle = BundleBuilderKtKt.toBundle(data.getBundle().getMap());
        LandscapeOrganizerFragment.startForResult(this, Uri.parse(data.getLabel()), data.getCode(), bundle);
    }

    private void startImagePicker(ActivityRequest data) {
        Intent intent = ActivityIntents.createPickImageIntent();
        startActivityForResult(intent, data.getCode());
    }

    private void startLandscapeCard(ActivityRequest data) {
        cardOpened = true;
        Intent launchIntent;
        // Large-screen devices get the dialog-style card activity; all others get the full-screen
        // one.
        if (AppSettings.DeviceType.isLargeScreen()) {
            launchIntent = new Intent(getActivity(), LandscapeCardDialogActivity.class);
        } else {
            launchIntent = new Intent(getActivity(), LandscapeCardActivity.class);
        }
        launchIntent.putExtras(BundleBuilderKtKt.toBundle(data.getBundle().getMap()));
        startActivityForResult(launchIntent, data.getCode());
    }

    private void startSelectionActivity(int code) {
        Intent intent = ShareUtilsKt.createPhotoPickerIntent();
        startActivityForResult(intent, code);
    }

    private void startLandscapeEditor(ActivityRequest data) {
                // The landscape id comes from the request bundle; that landscape must exist in
                // LandscapeInfoCollection, or requireNonNull throws.
                LandscapeInfo info = LandscapeInfoCollection.get(data.getBundle().getString("landscapeId"));
        Objects.requireNonNull(info);
        // The share bundle is built with the app's file provider authority.
        Intent intent = ShareUtilsKt.createShareIntent(ShareUtilsKt.createShareBundle(requireContext(), info, AppServices.fileProviderAuthority));
        startActivityForResult(intent, data.getCode());
    }

    // --------- Permission error

    private void showPermissionError(PermissionDialogState dialogState) {
        // Cancel only closes the dialog; Retry asks for the storage permission again through
        // requestStoragePermission.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        String title = Localizer.translate(Localizer.translate("Landscapes"));
        dialogBuilder
                .setMessage(Localizer.translate(dialogState.rationale))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(Localizer.translate("Cancel"),
                        (dialog, id) -> ignoreCancelClick(dialog, id)
                )
                .setPositiveButton(Localizer.translate("Retry"),
                        (dialog, id) -> onRetryClicked(dialogState, dialog, id)
                );
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    private void startValdeRo(ActivityRequest data) {
        // setPackage limits the intent to activities inside this app. If starting it fails, the
        // exception is recorded and a "Feature is missing" dialog is shown instead.
        Intent intent = new Intent("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setPackage(requireContext().getPackageName());
        intent.setData(Uri.parse(data.getLabel()));
                intent.putExtras(BundleBuilderKtKt.toBundle(data.getBundle().getMap()));
        try {
            startActivityForResult(intent, data.getCode());
        }
        catch (Exception e) {
            CrashReporter.recordException(e);
            showFeatureMissingDialog();
        }
    }

    /**
     * Created on first use, and then the same instance serves every item holder in every inner
     * list.
     */
    private ThumbnailListener getThumbnailListener() {
        if (landscapeItemListener == null) {
            landscapeItemListener = new ThumbnailListener() {
                @Override
                public void onTap(int itemIndex, LandscapeViewItem item) {
                    // Taps are ignored while the fragment is not visible.
                    if (!isVisible()) return;
                    viewModel.onItemClick(itemIndex, item);
                }

                // The view model's answer tells the holder whether the long press was consumed.
                @Override
                public boolean onLongPress(int itemIndex, LandscapeViewItem item) {
                    return viewModel.onLongClick(itemIndex, item);
                }

                @Override
                public void onSelect(LandscapeViewItem item) {
                    viewModel.onItemBind(item);
                }

                @Override
                public void loadThumbnail(int itemIndex, LandscapeViewItem item, ImageView imageView) {
                    // Thumbnail loads go through the shared loader, which later reports each
                    // finished thumbnail through onThumbReady.
                    thumbnailLoader.loadInto(itemIndex, item, imageView);
                }
            };
        }
        return landscapeItemListener;
    }

    /**
     * Scrolls the outer list so that the row at position sits near the bottom of the content
     * section, or at its middle when delayed is true.
     */
    private void scrollToCategory(int position, boolean delayed) {
        Log2.debugFormat("LandscapeOrganizerFragment", "scrollToCategory: %d", position);
        FragmentActivity activity = getActivity();
        Assertions.assertNotNull(activity, "Activity is null");
        if (activity == null) {
            CrashReporter.logException(new IllegalStateException("Activity is null"));
            return;
        }
        // Position 0, or an index of -1 when no category was found, scrolls to the very top.
        if (position <= 0) {
            categoriesList.scrollToPosition(0);
            return;
        }
        // If the row is not laid out yet, its height is estimated as 50dp plus one thumbnail. Once
        // it has a height, that height plus the base content margin is used instead.
        int offset = DisplayUtil.INSTANCE.dpToPx(activity, 50) + thumbnailSize;
        View firstView = categoriesList.getLayoutManager().findViewByPosition(position);
        if (firstView != null && firstView.getHeight() > 0) {
            offset = firstView.getHeight() + getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        }
        // Example: a content height of 1600, a row height of 400 and a margin of 16 give 1600 -
        // 416 = 1184. The row's top is placed 1184 px down, so its bottom ends 16 px above the
        // bottom edge.
        offset = contentSection.getHeight() - offset;
        if (delayed) {
            // A delayed scroll ignores the row size and places the row's top at half the content
            // height.
            offset = contentSection.getHeight() / 2;
        }
        layoutManager.scrollToPositionWithOffset(position, offset);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
        progressView.onCancel.removeAll();
    }

    /**
     * Scrolls an inner list horizontally to itemIndex, unless the item would already be on screen
     * without scrolling.
     */
    private void scrollToItem(int categoryIndex, int itemIndex) {
        Log2.debugFormat("LandscapeOrganizerFragment", "scrollToItem: %d -> %d", categoryIndex, itemIndex);
        if (getActivity() == null) return;

        // Items 0 and 1 never need a scroll; any other item needs one only if it falls beyond the
        // count that fits across the screen.
        boolean enoughItems = itemIndex < 2 || canFitOnScreen(itemIndex);
        if (categoryIndex == 0) {
            RecyclerView gridList = categoryLists.get("native");
            // Category 0 uses a two-row grid when the "native" list has a GridLayoutManager. Each
            // column then holds two items, so the column index itemIndex / 2 is checked instead;
            // for example item 7 lies in column 3.
            if (gridList != null && gridList.getLayoutManager() instanceof GridLayoutManager) {
                enoughItems = itemIndex/2 < 2 || canFitOnScreen(itemIndex/2);
            }
        }
        // Even when no scroll is needed, the flag is set so that the next bind does not try again.
        if (enoughItems) {
            scrollPending = true;
            Log2.debug("LandscapeOrganizerFragment", "scrollToItem: scroll NOT needed");
            return;
        }
        // The category is taken from the view model's list by index, so categoryIndex must be a
        // valid position in it.
        CategoryViewItem category = viewModel.getLandscapeCategories().getValue().get(categoryIndex);
        RecyclerView list = categoryLists.get(category.getId());
        if (list == null) {
            Log2.debug("LandscapeOrganizerFragment", "scrollToItem: category NOT loaded yet");
            return;
        }
        Log2.debugFormat("LandscapeOrganizerFragment", "scrollToItem: category=%s", list.getTag());
        // The last item is scrolled into view plainly. Any other item is placed half a thumbnail
        // from the start edge; for example, a thumbnail of 200 gives an offset of 100 px.
        if (itemIndex == list.getAdapter().getItemCount() - 1) {
            list.scrollToPosition(itemIndex);
        } else {
            scrollPending = true;
            ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(itemIndex, Math.round(thumbnailSize / 2f));
        }
    }

    /**
     * Counts how many cells of thumbnail plus margin fit in the first value returned by
     * ScreenUtils.screenSize, using integer division. Example: 1080 / (16 + 200) = 5, so positions
     * 0 to 4 fit and position 5 does not.
     */
    private boolean canFitOnScreen(int position) {
        return position + 1 <= ScreenUtils.screenSize(requireActivity())[0] / (getResources().getDimensionPixelSize(R.dimen.base_content_margin) + Math.round(thumbnailSize));
    }

    private void startMediaPicker(int code) {
        startActivityForResult(ActivityIntents.createPickMediaIntent(), code);
    }

    private void showFeatureMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(Localizer.translate("Error"));
        builder.setMessage(Localizer.translate("Feature is missing"));
        builder.setPositiveButton(android.R.string.ok,
                (dialog, which) -> ignoreOkClick(dialog, which)
        );
        builder.show();
    }

    /**
     * Retry sends the same request state again.
     */
    private void onRetryClicked(PermissionDialogState dialogState, DialogInterface dialog, int id) {
        requestStoragePermission(dialogState);
    }

    private void requestStoragePermission(PermissionDialogState state) {
        // If a callback for this request code is still registered, a request is already pending
        // and no second one is made.
        boolean handled = permissionManager.hasRequestCallback(state.requestCode);
        if (handled) {
            Log2.debug("LandscapeOrganizerFragment", "showPermissionDialog: permission dialog already shown");
            return;
        }
        // Only the storage type is supported; it asks for WRITE_EXTERNAL_STORAGE, and any other
        // type throws.
        if (state.permissions[0] == PermissionType.STORAGE) {
            permissionManager.requestPermissions(state.requestCode, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" });
        }
        else {
            throw new RuntimeException("Unsupported permission " + state.permissions[0]);
        }
    }

    private void onTestButtonClick(View v) {
        viewModel.onTestButtonClick();
    }

    /**
     * Each call adds another cancel listener, and hideProgress removes them all. Empty text falls
     * back to the translated "Please wait...".
     */
    private void showProgress(Options2 options) {
        progressView.onCancel.addListener(this::onProgressCancel);
        ViewUtils.setVisible(progressView, options.getVisible());
        String cancelText = Localizer.translate("Please wait...");
        String text = !TextUtils.isEmpty(options.getText()) ? options.getText().toString() : cancelText;
        progressView.setText(text);
        progressView.setCancelable(options.getHidden());
    }

    private void onThumbnailLoadingFinished(Object event) {
        viewModel.onThumbnailLoadingFinished();
    }

    private void onProgressCancel(Object event) {
        viewModel.onProgressCancel();
    }

    /**
     * The code is passed through as the request code for the app settings screen, so its result
     * comes back through onActivityResult.
     */
    private void showStoragePermissionRationale(Integer code) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(Localizer.translate("YoWindow needs an access to the Storage to restore the landscapes.") + " " +
                Localizer.translate("Enable Storage access in YoWindow system settings.")
        );
        builder.setPositiveButton(Localizer.format("Open {0}", Localizer.getOptionsLabel()),
                (dialog, which) -> openAppSettings(code, dialog, which)
        );
        builder.create().show();
    }

    /**
     * Posted so the scroll happens after the current layout pass has placed the rows.
     */
    private void scrollToCategoryLater(Integer index) {
        categoriesList.post(() -> scrollToCategoryNow(index));
    }

    /**
     * Builds the surprise menu from the selected landscape's manifest and reports the chosen
     * item's id to the view model. Without a selected landscape it does nothing.
     */
    private void showSurpriseMenu() {
        String landscapeId = viewModel.getLandscapeOrganizerParams().getSelectedLandscapeId();
        if (landscapeId == null) return;

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeId);
        Objects.requireNonNull(landscapeInfo);
        // A landscape without a manifest throws in debug builds; in other builds it is recorded
        // and the menu is not shown.
        if (!landscapeInfo.hasManifest) {
            if (BuildConfig.isDebug) {
                throw new IllegalStateException("Landscape manifest missing for " + landscapeInfo.getId());
            }
            CrashReporter.recordException(new IllegalStateException("Landscape manifest missing for " + landscapeInfo.getId()));
            return;
        }
        LandscapeSurpriseMenuUi menu = landscapeInfo.getManifest().getSurpriseMenuUi();
        // A missing menu is recorded outside test builds. In test builds execution goes on to
        // requireNonNull, which then throws.
        if (menu == null && !BuildConfig.isTest) {
            CrashReporter.recordException(new IllegalStateException("Surprise menu missing"));
            return;
        }
        Objects.requireNonNull(menu);
        List<LandscapeSurpriseMenuItem> children = menu.getChildren();
        List<SurpriseMenuItem> items = new ArrayList<>(children.size());
        for (int i = 0; i < children.size(); i++) {
            LandscapeSurpriseMenuItem child = children.get(i);
            // Each menu entry gets its position i, so the index the dialog reports maps back to
            // the same child in onSurpriseMenuItemSelected.
            SurpriseMenuItem item = new SurpriseMenuItem(i, -1, Localizer.translate(child.label));
            item.emoji = child.getEmoji();
            items.add(item);
        }
        FragmentActivity activity = requireActivity();
        SurpriseDialog.showSurpriseDialog(activity, new OverflowMenuAdapter(activity, items), (c) -> onSurpriseMenuItemSelected(children, c)).show();
    }

    private Unit onShowStoragePermissionWizard(PermissionKind kind) {
        startStoragePermissionWizard(kind);
        return null;
    }

    /**
     * The value must be an UnlockOfferOptions, because its landscape id picks the offer. The
     * dialog is kept in the field so that a later hide event can dismiss it.
     */
    private void showAlertDialog(Options2 value) {
        UnlockDialogBuilder dialogBuilder = new UnlockDialogBuilder(requireActivity());
        // When the dialog reports a change, onDialogDismissed clears the field.
        dialogBuilder.getChangeEvent().addListener(this::onDialogDismissed);

        dialog = dialogBuilder.buildForLandscape(((UnlockOfferOptions)value).getLandscapeId());
        dialog.show();
    }

    /**
     * isLoading is checked first, so a state that reports loading shows progress whatever isReady
     * says.
     */
    private static void applyLoadState(FooterAdapter footerAdapter, ViewState tag) {
        footerAdapter.setStatus(tag.isLoading() ? Status.PROGRESS : tag.isReady() ? Status.ERROR : Status.DEFAULT);
    }

    private void notifyBanners() {
        // Rebinds each banner row so that its holder can refresh the ad it shows.
        forEachBanner(this::notifyCategoryChanged);
    }

    private void onCreateLandscapeRequested(DialogStateHolder dialogStateHolder) {
        showCreateLandscapeDialog(dialogStateHolder.getDialogState());
    }

    private void hideAds() {
        // Stops all banner ads; it is called when the fragment stops, unless a card is open, and
        // at the end of the close animation.
        adManager.stopAll();
    }

    private void onLandscapeSectionChanged(Boolean visible) {
        showLandscapeSection(visible);
    }

    /**
     * thumbIndex is the item's position within its category's inner list, so only that cell is
     * rebound. Categories with no bound row are skipped.
     */
    private void onThumbnailReady(LandscapeThumbnailLoader.ThumbReadyEvent event) {
        int position = event.thumbIndex;
        LandscapeViewItem item = event.viewItem;
        RecyclerView list = categoryLists.get(item.category);
        if (list == null) {
            Log2.debugFormat("LandscapeOrganizerFragment", "onThumbnailReady: list NOT found for %s", item.category);
            return;
        }
        list.getAdapter().notifyItemChanged(position);
    }

    private void onRefreshRequested() {
        viewModel.onRetryShowcaseLoad();
    }

    /**
     * Does nothing before the categories are loaded or when there is no "create_landscape" row.
     */
    private void onDiscoveryStateChanged(DiscoveryState value) {
        if (value == null) {
            return;
        }
        List<CategoryViewItem> categories = viewModel.getLandscapeCategories().getValue();
        if (categories == null) return;

        int index = CollectionUtils.indexOf(categories, new CollectionUtils.Matcher<CategoryViewItem>() {
            @Override
            protected boolean matches() {
                return "create_landscape".equals(item.getId());
            }
        });
        if (index < 0) return;
        if (value.isVisible()) {
            // When the hint becomes visible, that row is scrolled to one thumbnail size from the
            // top.
            layoutManager.scrollToPositionWithOffset(index, thumbnailSize);
        }
        // Rebinding the row makes it ask getButtonsState again, which reads this same discovery
        // state.
        categoriesAdapter.notifyItemChanged(index);
    }

    private void onProgressChanged(Options2 options) {
        if (options == null) return;

        if (options.getVisible()) {
            showProgress(options);
        } else {
            hideProgress();
        }
    }

    /**
     * The boolean value is ignored; every emission copies the list again and rebinds all rows.
     */
    private void onCategoriesLoaded(Boolean aBoolean) {
        refreshCategories();
    }

    private void onToolbarStateChanged(ActionModeState state) {
        toolbarController.update(state);
    }

    private void showToastMessage(ErrorMessage event) {
        showToast(event);
    }

    private void scrollToCategoryNow(Integer index) {
        scrollToCategory(index, false);
    }

    private void scrollToItemAfterUpdate(int index, CategoryOptions options) {
        scrollToItem(index, options.getSelectedIndex());
    }

    private void onDialogPositive(DialogInterface dialogInterface, int i) {
        viewModel.onDeleteConfirmClick();
    }

    /**
     * Runs after scheduling, possibly after the activity is gone, hence the check. If no category
     * has the placement's id the index is -1, and scrollToCategory then goes to the top. The
     * vertical scroll, if any, runs before the horizontal one.
     */
    private void handleScrollState(CategoryPlacement placement) {
        if (getActivity() == null) {
            Log2.debug("LandscapeOrganizerFragment", "onItemScrollStateChanged: skipping cause activity is null!");
            return;
        }

        int index = CollectionUtils.indexOf(viewModel.getLandscapeCategories().getValue(), new CollectionUtils.Matcher<CategoryViewItem>() {
            @Override
            protected boolean matches() {
                return item.getId().equals(placement.categoryId);
            }
        });

        if (placement.vertical) {
            scrollToCategory(index, placement.middle);
        }
        scrollToItem(index, placement.position);
    }

    /**
     * The chosen entry's code goes straight to the view model's edit menu handler.
     */
    private Unit onItemChosen(Integer code) {
        viewModel.onEditMenuItemClick(code);
        return null;
    }

    private void onStoragePermissionWizardResult(StoragePermissionWizard.WizardResult result) {
        // Any result other than OK counts as a failure.
        onStorageWizardFinish(result == StoragePermissionWizard.WizardResult.OK);
    }

    /**
     * Holder for an ordinary or grid category row: header, more button, new badge, action view,
     * learn-more link and an inner horizontal list. The same holder may be rebound to a different
     * category after recycling.
     */
    private class CategoryViewHolder extends BaseCategoryViewHolder {
        private int orientation;
        private final TextView linkView;
        private final ImageView moreButton;
        private final TextView titleView;
        private final RecyclerView listView;
        private final CategoryActionsView actionsView;
        private final View headerSection;
        private final ImageView newBadge;
        private final int viewType;

        public CategoryViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            // The orientation seen at creation is compared in bind to detect a configuration
            // change.
            orientation = itemView.getContext().getResources().getConfiguration().orientation;
            linkView = itemView.findViewById(R.id.link);
            moreButton = itemView.findViewById(R.id.more);
            moreButton.setImageDrawable(arrowDrawable);
            newBadge = itemView.findViewById(R.id.iv_new);
            this.viewType = viewType;
            headerSection = itemView.findViewById(R.id.header_section);
            titleView = itemView.findViewById(R.id.title);
            actionsView = itemView.findViewById(R.id.actions_container);
            listView = itemView.findViewById(R.id.list);
            // View type 2 gets a two-row horizontal grid. Every other type gets a horizontal
            // linear list, which keeps focus at its ends and lets up/down focus moves leave the
            // row.
            listView.setLayoutManager(viewType == 2 ? new YoGridLayoutManager(itemView.getContext(), 2, RecyclerView.HORIZONTAL, false) :
                    new LinearLayoutManager(itemView.getContext(), RecyclerView.HORIZONTAL, false) {
                @Nullable
                @Override
                public View onInterceptFocusSearch(View focused, int direction) {
                    int position = getPosition(focused);
                    // At the last item moving right, or the first item moving left, focus stays
                    // where it is instead of leaving the row.
                    if (position == getItemCount() - 1 && direction == View.FOCUS_RIGHT) return focused;
                    if (position == 0 && direction == View.FOCUS_LEFT) return focused;
                    // Returning null does not intercept, so ordinary focus search can move to the
                    // row above or below.
                    if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) return null;
                    return super.onInterceptFocusSearch(focused, direction);
                }
            });
            // Shares item views with every other row through sharedViewPool.
            listView.setRecycledViewPool(sharedViewPool);
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                private int lastState;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Freezes the outer vertical list while this row is being scrolled, and
                    // unfreezes it when idle. The call is skipped while the outer list is
                    // computing its layout.
                    if (!categoriesList.isComputingLayout()) {
                        categoriesList.setLayoutFrozen(RecyclerView.SCROLL_STATE_IDLE != newState);
                    }
                    // Only real state transitions go on; a drag start counts as user interaction
                    // for the view model.
                    if (lastState == newState) return;

                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        viewModel.onUserInteraction();
                    }
                    lastState = newState;
                }
            });
        }

        private void onHeaderClick(CategoryViewItem category, View v) {
            viewModel.onMoreClick(category);
        }

        /**
         * Registered as the action view's detach callback; it queues the edit button to be enabled
         * again in onResume.
         */
        private Unit trackEditButton() {
            pendingEnableViews.add(actionsView.getEdit());
            return null;
        }

        private void onLinkClick(View v) {
            viewModel.onLearnMoreClick();
        }

        @Override
        public int getViewType() {
            return viewType;
        }

        @Override
        public void bind(int position, CategoryViewItem category) {
                // After an orientation change, only a selected row rebuilds its action view. The
                // stored orientation is updated only then, so an unselected row rebuilds once it
                // becomes selected.
                int currentOrientation = requireContext().getResources().getConfiguration().orientation;
                boolean orientationChanged = orientation != currentOrientation;
                if (orientationChanged && category.isSelected()) {
                    actionsView.rebuild();
                    orientation = currentOrientation;
                }
                titleView.setText(Localizer.translate(category.getTitle()));
                // The more arrow shows only if the category allows it, the device is not a TV and
                // the organizer is not in landscape selection mode.
                boolean showMore = category.getShowMore() && !DisplayFlags.isTv &&
                        !viewModel.getLandscapeOrganizerParams().getLandscapeSelectionMode();
                ViewUtils.setVisible(moreButton, showMore);
                if (showMore) {
                    headerSection.setOnClickListener(v -> onHeaderClick(category, v));
                }

                newBadge.setVisibility(category.isNew() ?  View.VISIBLE : View.GONE);

                // The earlier visibility decides whether callbacks must be cleared when a row
                // stops being selected.
                boolean wasEditable = ViewUtils.isVisible(actionsView);
                ViewUtils.setVisible(actionsView, category.isSelected());
                if (category.isSelected()) {
                    actionsView.bind(position, category, categoryActionListener);
                    actionsView.setOnDetachCallback(this::trackEditButton);
                } else if (wasEditable) {
                    actionsView.clearCallbacks();
                }

                // The learn-more link shows underlined translated text across its whole length and
                // reports clicks to the view model.
                linkView.setVisibility(category.getShowLink() ? View.VISIBLE : View.GONE);
                if (category.getShowLink()) {
                    String text = Localizer.translate("Create high quality landscapes");
                    SpannableString spannableString = new SpannableString(text);
                    UnderlineSpan span = new UnderlineSpan();
                    spannableString.setSpan(span, 0, spannableString.length(), 0);
                    linkView.setText(spannableString);
                    linkView.setOnClickListener(this::onLinkClick);
                }

                // The tag holds the id of the category last bound here, and it is replaced with
                // the new one.
                String categoryId = (String) listView.getTag();
                listView.setTag(category.getId());

                // There are three cases. The first bind creates the adapter and registers the
                // list. A rebind to the same category diffs the items. A rebind to another
                // category registers the list under the new id and swaps the data.
                if (listView.getAdapter() == null) {
                    CategoryItemsAdapter adapter = new CategoryItemsAdapter(category);
                    categoryLists.put(category.getId(), listView);
                    listView.setAdapter(adapter);
                } else if (category.getId().equals(categoryId)) {
                    ((CategoryItemsAdapter) listView.getAdapter()).updateCategory(category);
                } else {
                    categoryLists.put(category.getId(), listView);
                    ((CategoryItemsAdapter) listView.getAdapter()).setCategory(category);
                }
                // Item animations are turned off on every bind.
                listView.setItemAnimator(null);

                // Starts the view model's pending item scroll the first time the targeted category
                // is bound.
                if (!scrollPending) {
                    CategoryPlacement placement = viewModel.getCategoryPlacement().getValue();
                    if (placement != null && category.getId().equals(placement.categoryId)) {
                        // scroll hasn't been initiated for that category yet
                        scrollPending = true;
                        scrollToItem(position, placement.position);
                    }
                }
        }

        public Object getListTag() {
            return listView.getTag();
        }
    }

    /**
     * Outer adapter with one row per category. It works on a copy of the view model's list, which
     * refreshItems replaces.
     */
    private class CategoriesAdapter extends RecyclerView.Adapter<OrganizerViewHolder> {
        /**
         * The inner layout manager state per category id is saved when a row is recycled and
         * restored on its next bind, so each row's horizontal scroll position survives recycling.
         */
        private final Map<String, Parcelable> holderStates = new HashMap<>();
        private List<CategoryViewItem> categories;
        private View headerView;

        public CategoriesAdapter(List<CategoryViewItem> categories) {
            this.categories = categories;
        }

        public int indexOfCategory(String id) {
            return CollectionUtils.indexOf(categories, new CollectionUtils.Matcher<CategoryViewItem>() {
                @Override
                protected boolean matches() {
                    return item.getId().equals(id);
                }
            });
        }


        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public long getItemId(int position) {
            // Stable ids come from each category's idHash; the adapter is set to use stable ids in
            // onCreateContentView.
            return categories.get(position).idHash();
        }

        @Override
        public int getItemViewType(int position) {
            CategoryViewItem category = categories.get(position);
            if (category.isLocked()) return 4;
            if (category.getId().equals("current")) {
                return 8;
            }
            if (category.getId().equals("create_landscape")) {
                return 7;
            }
            if (category.getId().equals("random")) {
                return 5;
            }
            if (category.getId().equals("banner")) {
                return 6;
            }
            return category.getLayoutType() == 0 ? 2 : 1;
        }

        @Override
        public void onBindViewHolder(@NonNull OrganizerViewHolder holder, int position) {
            if (holder instanceof BannerViewHolder) {
                // Banner holders are recorded by position before any other check.
                bannerHolders.put(position, (BannerViewHolder)holder);
            }
            // Holders that report view type 0 are not bound.
            if (holder.getViewType() == 0) return;

            if (holder instanceof CurrentLandscapeViewHolder) {
                ((CurrentLandscapeViewHolder) holder).bind(viewModel.currentLandscape.getValue());
                return;
            }
            if (holder instanceof CreateLandscapeViewHolder) {
                ((CreateLandscapeViewHolder)holder).bind();
                return;
            }

            if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
                String categoryId = categories.get(position).getId();
                // The saved scroll state is restored before bind, so the inner list comes back at
                // the same horizontal position.
                if (holderStates.containsKey(categoryId)) {
                    RecyclerView.LayoutManager lm = viewHolder.listView.getLayoutManager();
                    Objects.requireNonNull(lm);
                    lm.onRestoreInstanceState(holderStates.get(categoryId));
                }
            }

            if (holder instanceof BaseCategoryViewHolder) {
                ((BaseCategoryViewHolder) holder).bind(position, categories.get(position));
            }
        }

        @NonNull
        @Override
        public OrganizerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (viewType == 4) {
                View view = inflater.inflate(R.layout.landscape_category_stub_view_item, parent,false);
                return new CategoryStubViewHolder(view, thumbnailSize);
            }
            if (viewType == 8) {
                View view = inflater.inflate(R.layout.current_landscape_category_view_item, parent,false);
                return new CurrentLandscapeViewHolder(view, null);
            }
            if (viewType == 7) {
                // The create-landscape view is inflated once and reused by every holder of this
                // type.
                if (headerView == null) {
                    headerView = inflater.inflate(R.layout.create_landscape_landscape_category_view_item, parent,false);
                }
                CreateLandscapeViewHolder holder = new CreateLandscapeViewHolder(headerView, createLandscapeListener);
                // The holder gets only a weak reference to the activity.
                holder.setActivityRef(new WeakReference<>(getActivity()));
                return holder;
            }
            if (viewType == 5) {
                View view = inflater.inflate(R.layout.random_landscape_category_view_item, parent,false);
                return new RandomLandscapeViewHolder(view, randomLandscapeListener);
            }
            if (viewType == 6) {
                View view = inflater.inflate(R.layout.banner_category_view_item, parent,false);
                return new BannerViewHolder(view, adManager);
            }
            View view = inflater.inflate(R.layout.landscape_category_view_item, parent,false);
            return new CategoryViewHolder(view, viewType);
        }

        @Override
        public void onViewRecycled(@NonNull OrganizerViewHolder holder) {
            // A recycled banner releases its ad. A recycled category row saves its inner scroll
            // state under the id stored in its list tag.
            if (holder instanceof BannerViewHolder) {
                ((BannerViewHolder)holder).release();
            }
            else if (holder instanceof CategoryViewHolder) {
                CategoryViewHolder h = (CategoryViewHolder) holder;
                RecyclerView.LayoutManager lm = h.listView.getLayoutManager();
                Objects.requireNonNull(lm);
                Parcelable state = lm.onSaveInstanceState();
                holderStates.put((String)h.getListTag(), state);
            }
            super.onViewRecycled(holder);
        }

        /**
         * Copies the view model's list, so later changes to it do not reach the adapter until the
         * next refresh. It notifies nothing itself; callers do.
         */
        public void refreshItems() {
            List<CategoryViewItem> updateList = viewModel.getLandscapeCategories().getValue();
            ArrayList<CategoryViewItem> list = new ArrayList<>(updateList.size());
            list.addAll(updateList);
            Log2.debugFormat("LandscapeOrganizer::CategoryAdapter", "updateItems: categories before %d, after %d", categories.size(), updateList.size());
            categories = list;
        }
    }

    /**
     * Inner adapter for one category's landscapes. Its data is swapped wholesale by setCategory or
     * diffed by updateCategory.
     */
    private class CategoryItemsAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        private final int typeDefault = 0;
        private final int typeCurrent = 1;
        private CategoryViewItem category;

        public CategoryItemsAdapter(CategoryViewItem category) {
            this.category = category;
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            holder.bind(position, category, category.getItems().get(position));
        }

        @Override
        public int getItemCount() {
            return category.getItems().size();
        }

        @Override
        public int getItemViewType(int position) {
            // Stub items use the stub layout; every other item uses the landscape item layout.
            return category.getItems().get(position).isStub ? typeCurrent : typeDefault;
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == typeCurrent) {
                View view = CategoryStubViewHolder.Companion.createItemView(thumbnailSize, parent);
                return new ItemStubViewHolder(view, getThumbnailListener());
            }
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent,false);
            ViewGroup.LayoutParams params = view.findViewById(R.id.thumbnail_section).getLayoutParams();
            // The thumbnail area and the cell width are both set to thumbnailSize, which makes
            // square cells.
            params.width = params.height = Math.round(thumbnailSize);
            view.getLayoutParams().width = Math.round(thumbnailSize);
            // On TV the cells can take focus in touch mode, so focus navigation can land on them.
            if (DisplayFlags.isTv) {
                view.setFocusableInTouchMode(true);
            }
            LandscapeItemViewHolder holder = new LandscapeItemViewHolder(view, getThumbnailListener());
            holder.setLockDrawable(thumbnailPlaceholder);
            return holder;
        }

        public void setCategory(CategoryViewItem category) {
            this.category = category;
            // The whole inner list is rebound, because the new category may have a different item
            // count.
            notifyDataSetChanged();
        }

        public void updateCategory(CategoryViewItem category) {
            // The diff is computed before the field is swapped, so the adapter already reports the
            // new items when the dispatched notifications arrive.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(
                    this.category, category));
            this.category = category;
            result.dispatchUpdatesTo(this);
        }
    }

    /**
     * Single-method callback used by forEachBanner.
     */
    private interface Callback<T> {
        void accept(T t);
    }

    /**
     * Grid layout manager for two-row category lists; predictive item animations are turned off.
     */
    public static class YoGridLayoutManager extends GridLayoutManager {
        public YoGridLayoutManager(Context context, int spanCount, @RecyclerView.Orientation int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
        }

        public YoGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }


    /**
     * The view model decides whether the back press is consumed.
     */
    @Override
    public boolean handlesBackPress() {
        Log2.debug("LandscapeOrganizerFragment", "doBackPressed");
        return viewModel.onBackPressed();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle fragmentSaved) {
        // Builds the view and its controllers, then wires the view model. toolbarController must
        // already exist from onCreate, because a listener is set on it below.
        rootView = inflater.inflate(R.layout.landscape_organizer_fragment_layout, parent, false);

        final AppCompatActivity activity = (AppCompatActivity) this.requireActivity();
        toolbar = rootView.findViewById(R.id.toolbar);
        // The toolbar becomes the activity's action bar; onDestroyView sets the action bar back to
        // null.
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new BackClickListener(activity));
        
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);

        setHasOptionsMenu(true);
        setActivityTitle(Localizer.translate("Landscapes"));

        Button testButton = rootView.findViewById(R.id.test_button1);
        testButton.setOnClickListener(this::onTestButtonClick);

        permissionManager = new PermissionUiController(this);
        // Default handler for request code 123. A grant is passed to the view model's storage
        // request callback. A denial shows the settings rationale if the permission is permanently
        // denied, and otherwise shows the retry dialog.
        permissionManager.setDefaultCallback(123, new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                // Empty results, as delivered for an interrupted request, are ignored.
                if (grantResults.length == 0) return;

                PermissionDialogState currentRequest =  viewModel.createStoragePermissionRequest();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    currentRequest.callback.onResult(grantResults);
                }
                else {
                    boolean showSettings = DeviceUtils.isPermissionPermanentlyDenied(requireActivity(), "android.permission.READ_EXTERNAL_STORAGE");
                    if (showSettings) {
                        // Request code 18 is passed on, so the app settings screen is started with
                        // it and its result reaches the view model.
                        showStoragePermissionRationale(18);
                    }
                    else {
                        showPermissionError(currentRequest);
                    }
                }
            }
        });
        // Default handler for request code 124. It uses the view model's current permission
        // request state and offers retry on denial.
        permissionManager.setDefaultCallback(124, new PermissionResultCallback() {
            @Override
            public void onResult(int[] grantResults) {
                if (grantResults.length == 0) return;

                PermissionDialogState currentRequest = viewModel.getPermissionRequestState().getValue();
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    currentRequest.callback.onResult(grantResults);
                } else {
                    showPermissionError(currentRequest);
                }
            }
        });

        contentSection = rootView.findViewById(R.id.content_section);
        progressView = rootView.findViewById(R.id.progress_view);
        // The thumbnail size is fixed once per view creation, and the loader is told to produce
        // square thumbnails of that size.
        thumbnailSize = CoverSizeCalculator.INSTANCE.getCoverWidth(requireActivity());

        thumbnailLoader = new ImageViewThumbnailLoader(requireActivity());
        thumbnailLoader.setThumbnailSize(new Point2(thumbnailSize, thumbnailSize));
        // Both loader events are removed when the loader is disposed in onDestroyView.
        thumbnailLoader.readyEvents.addListener(this::onThumbnailLoadingFinished);
        thumbnailLoader.onThumbReady.addListener(this::onThumbnailReady);

        categoriesList = rootView.findViewById(R.id.categories_list);
        categoriesList.setItemAnimator(null);
        // Extra space of 92dp below the last item of the concat adapter, which is the footer.
        int bottomInset = DisplayUtil.INSTANCE.dpToPx(requireActivity(), 92);
        categoriesList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                    outRect.bottom = bottomInset;
                } else {
                    outRect.bottom = 0;
                }
            }
        });
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        categoriesList.setLayoutManager(layoutManager);
        categoriesList.setNestedScrollingEnabled(true);
        categoriesList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // A touch-down during a fling stops the fling. Returning false still lets the
                // touch reach the rows.
                if (e.getAction() == MotionEvent.ACTION_DOWN && rv.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    Log2.verbose(TAG, "stopScroll");
                    rv.stopScroll();
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }
        });
        categoriesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int lastState;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (lastState == newState) return;

                // Scrolling started
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    viewModel.onUserInteraction();
                }
                lastState = newState;
            }
        });

        // The view model is scoped to this fragment and built through the shared ViewModelFactory.
        viewModel = ViewModelProviders.of(this, ViewModelFactory.Companion.getInstance()).get(LandscapeOrganizerViewModel.class);

        // Isolated view types keep the category types 1 to 8 apart from the footer's types, and
        // isolated stable ids keep category idHash values from colliding with footer ids.
        ConcatAdapter.Config builder = new ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.ISOLATED_STABLE_IDS)
                .setIsolateViewTypes(true)
                .build();
        concatAdapter = new ConcatAdapter(builder);
        categoriesList.setAdapter(concatAdapter);
        // Starts empty; onCategoriesLoaded fills it through refreshItems.
        categoriesAdapter = new CategoriesAdapter(Collections.emptyList());
        categoriesAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(categoriesAdapter);
        FooterAdapter footerAdapter = new FooterAdapter();
        footerAdapter.setRetryListener(this::onRefreshRequested);
        footerAdapter.setHasStableIds(true);
        concatAdapter.addAdapter(footerAdapter);

        // LiveData observers are tied to the view lifecycle and end with it. The signal listeners
        // added with add must be removed by hand in onDestroyView.
        viewModel.getDiscoveryState().observe(getViewLifecycleOwner(), this::onDiscoveryStateChanged);
        viewModel.getProgressState().observe(getViewLifecycleOwner(), this::onProgressChanged);
        viewModel.getCategoriesLoaded().observe(getViewLifecycleOwner(), this::onCategoriesLoaded);
        viewModel.titleState.add(this::setActivityTitle);
        viewModel.getActionModeState().add(this::onToolbarStateChanged);
        viewModel.itemUpdateSignal.add(this::onItemStateChanged);
        viewModel.getCategoryState().observe(getViewLifecycleOwner(), this::onCategoryStateChanged);
        viewModel.getPermissionRequestState().observe(getViewLifecycleOwner(), this::requestStoragePermission);
        viewModel.getActivityRequestState().observe(getViewLifecycleOwner(), this::onCardAction);
        viewModel.getToastMessage().observe(getViewLifecycleOwner(), this::showToastMessage);
        viewModel.getCategoryScrollPosition().observe(getViewLifecycleOwner(), this::scrollToCategoryLater);
        viewModel.getCategoryPlacement().observe(getViewLifecycleOwner(), this::onItemScrollStateChanged);
        viewModel.getUnlockOfferState().observe(getViewLifecycleOwner(), this::updateDialog);
        viewModel.getActionModeController().getDeleteDialogEvent().add(this::showConfirmDialog);
        viewModel.onShowStoragePermissionWizard = this::onShowStoragePermissionWizard;
        viewModel.scrollIndexEvent.add(this::showStoragePermissionRationale);
        viewModel.menuState.add(this::showItemChooser);
        // The showcase load state drives the footer's progress or retry display.
        viewModel.getShowcaseState().observe(getViewLifecycleOwner(), (ViewState tag) -> {
            applyLoadState(footerAdapter, tag);
        });
        viewModel.actionsMenuState.add(this::onCreateLandscapeRequested);
        viewModel.premiumState.add(this::onLandscapeSectionChanged);

        // Action mode menu clicks and close go to the view model; closing counts as cancelling a
        // delete.
        toolbarController.setListener(new ActionModeListener() {
            @Override
            public void onMenuItemClick(int itemId) {
                viewModel.onActionModeMenuItemClick(itemId);
            }

            @Override
            public void onClose() {
                viewModel.onDeleteCancelClick();
            }
        });

        // Both drawables are built once here and shared by every holder.
        thumbnailPlaceholder = DrawableUtils.INSTANCE.createTintedIcon(requireActivity(), R.drawable.ic_key_24dp, 0xc1ffffff);
        arrowDrawable = DrawableUtils.INSTANCE.createTintedIcon(activity, R.drawable.ic_baseline_arrow_forward_24_v, ContextCompat.getColor(activity, R.color.default_icon_color));
        // Rewarded video is preloaded only for free licenses.
        if (YoModel.INSTANCE.getLicenseManager().isFree()) {
            RewardedVideoController.instance.preload();
        }
        return rootView;
    }

    @Override
    public void onActivityResult(int code, int resultCode, Intent intent) {
        // The wizard's controller gets the first chance at the result; if it consumes it, nothing
        // else runs.
        ActivityResultController controller = activityResultHandler;
        if (controller != null && controller.onActivityResult(code, resultCode, intent, null)) return;

        // The view model receives every result, cancels included; the code-specific handling below
        // is skipped for cancels.
        ActivityRequest event = new ActivityRequest(code, ResultCodes.fromActivityResult(resultCode));
        IntentUtilsKtKt.applyIntent(event, intent);
        viewModel.onActivityResult(event);
        if (resultCode == Activity.RESULT_CANCELED) return;

        switch (code) {
            // Codes 7 and 9 both return an open result, which is parsed from the intent.
            case 7:
            case 9:
                LandscapeResult landscapeResult = LandscapeIntents.parseOpenResult(intent);
                viewModel.onValdeRoResult(code, landscapeResult);
                break;
            // A card result copies the returned data URI as the label, if there is one, and all
            // extras into the request passed to the view model.
            case 16:
                ActivityRequest event2 = new ActivityRequest(code, ResultCodes.fromActivityResult(resultCode));
                if (intent.getData() != null) {
                    event2.setLabel(intent.getData().toString());
                }
                Bundle extras = intent.getExtras();
                event2.setBundle(new Bundle2(BundleKtKt.bundleToMap(extras)));
                viewModel.onLandscapeCardResult(event2);
                break;
            // The saved output URI reports the photo and is then cleared. A result with no saved
            // URI is ignored.
            case REQUEST_IMAGE_CAPTURE:
                if (photoFileUri == null) return;

                viewModel.onCameraPhotoTaken(photoFileUri.toString());
                photoFileUri = null;
                break;
            default:
                return;
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModel.onConfigurationChanged();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These controllers are created here and not in onCreateContentView, because both the view
        // setup and the listeners use them.
        toolbarController = new ActionModeController((AppCompatActivity) this.requireActivity());
        // Personalized ads default to enabled when the argument is missing.
        adManager = new NativeBannerController(getArguments().getBoolean("enable_personalized_ads", true));
        adManager.setLogPrefix("landscapes");
        adManager.setDebugLogging(BuildConfig.isTest);
        coverShareController = new LandscapeCoverShareController(requireActivity());
        // Dispatched last, once all controllers exist.
        onReady.dispatch(this);
    }

    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // On a close transition the default animation is replaced by a 10 ms fade-out, and the
        // banner ads are stopped when it ends.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            animation.setDuration(10);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hideAds();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        return animation;
    }

    @SuppressLint("RestrictedApi")
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clears any items so the organizer toolbar shows no options menu of its own.
        menu.clear();
    }

    public void onDestroyView() {
        // The view model is told first; then the action bar, thumbnail loader, signal listeners,
        // share controller and ad controller are released.
        viewModel.onViewDestroyed();
        ((AppCompatActivity)requireActivity()).setSupportActionBar(null);

        if (thumbnailLoader != null) {
            // The loader is disposed, its requests are cancelled, and it is set to null so the
            // check above skips it if this runs again.
            thumbnailLoader.dispose(false);
            thumbnailLoader.cancelRequests();
            thumbnailLoader = null;
        }
        pendingEnableViews.clear();

        // Listener registrations made in onCreateContentView are dropped here, so a destroyed view
        // receives no more events.
        viewModel.itemUpdateSignal.removeAll();
        viewModel.getActionModeState().removeAll();
        viewModel.currentLandscape.removeAll();
        viewModel.premiumState.removeAll();
        viewModel.actionsMenuState.removeAll();
        viewModel.menuState.removeAll();
        viewModel.getActionModeController().getDeleteDialogEvent().removeAll();
        viewModel.titleState.removeAll();

        // The share controller and ad manager are released here, though both were created in
        // onCreate.
        coverShareController.release();
        adManager.dispose();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log2.debugFormat(TAG, "onHiddenChanged: %s", hidden);
        // After onReadyDestroy the view model is null and visibility changes are ignored.
        if (viewModel == null) return;

        if (hidden) {
            // Hiding also resets cardOpened, so the next onStart and onStop handle banners as
            // usual.
            cardOpened = false;
            viewModel.onHideFragment();
        }
        else {
            notifyBanners();
            viewModel.onShowFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results after onReadyDestroy, when the manager is gone, are dropped.
        if (permissionManager == null) return;

        boolean hasCallback = permissionManager.hasRequestCallback(requestCode);
        // A result is routed if either a default callback or a request callback is registered for
        // its code; otherwise it is logged as unexpected.
        boolean handled = permissionManager.hasDefaultCallback(requestCode) || hasCallback;
        if (!handled) {
            String error = "Unexpetcted permission result for RC=" + requestCode;
            Assertions.assertTrue(hasCallback, error);
            CrashReporter.logException(new Exception(error));
        } else {
            permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from a card clears the flag and tells the view model the view is ready
        // again.
        cardOpened = false;
        viewModel.onViewReady();
        // enable the buttons
        for (int i = 0; i < pendingEnableViews.size(); i++) {
            pendingEnableViews.get(i).setEnabled(true);
        }
        pendingEnableViews.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The view model writes its state into a Bundle2, which is converted into the platform
        // bundle. A pending camera output URI is added next to it.
        Bundle2 b = new Bundle2();
        viewModel.onSaveInstanceState(b);
        outState.putAll(BundleBuilderKtKt.toBundle(b.getMap()));
        if (photoFileUri != null) {
            outState.putParcelable(EXTRA_PHOTO_FILE_URI, photoFileUri);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Banners are rebound on start unless the return is from a card opened by this fragment.
        if (!cardOpened) {
            notifyBanners();
        }
    }

    @Override
    public void onStop() {
        // Ads keep running while a card is open, so they are not stopped when this fragment stops.
        if (!cardOpened) {
            hideAds();
        }
        super.onStop();
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The fragment arguments are required. The saved state is converted only when present, and
        // null otherwise.
        Bundle2 params = new Bundle2(BundleKtKt.bundleToMap(requireArguments()));
        Bundle2 savedState = savedInstanceState == null ? null : new Bundle2(BundleKtKt.bundleToMap(savedInstanceState));
        viewModel.onViewCreated(params, savedState);
        viewModel.loadCategories();
        // A camera capture that was pending before recreation gets its output URI back here.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_PHOTO_FILE_URI)) {
            photoFileUri = savedInstanceState.getParcelable(EXTRA_PHOTO_FILE_URI);
        }
    }

    @Override
    public void onReadyDestroy() {
        // Final cleanup: disposes the toolbar controller, clears and drops the permission manager,
        // and tells the view model the fragment is destroyed before dropping it.
        toolbarController.dispose();
        if (permissionManager != null) {
            permissionManager.clear();
            permissionManager = null;
        }
        if (viewModel != null) {
            viewModel.onDestroyFragment();
            viewModel = null;
        }
    }

    private static final String TAG = "LandscapeOrganizerFragment";
    /**
     * Request code for the storage wizard's ActivityResultController.
     */
    private static final int PERMISSION_RC = 15;
    private static final String EXTRA_PHOTO_FILE_URI = "extra_photo_file_uri";
    /**
     * Shared by onCardAction, which starts the camera with this code, and onActivityResult, which
     * reads the photo URI back.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    /**
     * Dialog handlers with nothing to do, used where a button or a cancel only closes the dialog.
     */
    private static void ignoreCancelClick(DialogInterface dialog, int id) {
    }

    private static void ignoreNoClick(DialogInterface dialogInterface, int i1) {
    }

    private static void ignoreCancel(DialogInterface dialogInterface) {
    }

    private static void ignoreOkClick(DialogInterface dialog, int which) {
    }

    private void openAppSettings(Integer code, DialogInterface dialog, int which) {
        // Opens this app's system settings page with the given request code.
        startActivityForResult(DeviceUtils.getAppSettingsIntent(requireActivity()), code);
    }

    private Unit onSurpriseMenuItemSelected(List<LandscapeSurpriseMenuItem> items, Integer index) {
        // The index lines up with the children list because the menu entries were built in the
        // same order.
        LandscapeSurpriseMenuItem item = items.get(index);
        String id = item.id;
        viewModel.onSurpriseSelected(id);
        return null;
    }

    private void onDialogDismissed(Object value) {
        // The dialog reported a change, so the field no longer refers to an open dialog.
        dialog = null;
    }

    private void notifyCategoryChanged(Integer position) {
        // Goes through the concat adapter; category positions match because the categories adapter
        // comes first in it.
        categoriesList.getAdapter().notifyItemChanged(position);
    }

    private void onCardAction(ActivityRequest data) {
        // Starts the activity that matches the request code. Code 3 opens the photo picker, 4 the
        // image picker, 6 the share intent, 7 the photo editor, 9 the in-app activity, 16 the
        // card, 10 an external URI, and 11 to 13 the media picker.
        switch (data.getCode()) {
            case REQUEST_IMAGE_CAPTURE:
                startCameraCapture(data);
                break;
            case 3:
                startSelectionActivity(data.getCode());
                break;
            case 4:
                startImagePicker(data);
                break;
            case 9:
                startValdeRo(data);
                break;
            case 7:
                startPhotoEditor(data);
                break;
            case 16:
                startLandscapeCard(data);
                break;
            case 6:
                startLandscapeEditor(data);
                break;
            case 10:
                // For code 10 the label holds the URI to open.
                ActivityWindowKt.openUri(requireActivity(), Uri.parse(data.getLabel()));
                break;
            case 11:
            case 12:
            case 13:
                startMediaPicker(data.getCode());
                break;
        }
        // Reported for every request, including codes that matched no case above.
        viewModel.onActivityLaunched(data);
    }
}
