/*
 * A HUD control that shows two text buttons in one row. The left button opens a social page picked
 * at random in doInit, or, on picture landscapes with a credited author, that photo's URL. The
 * right button shows the forecast provider name and opens its weather link. doInit subscribes to
 * location changes, landscape switches and view changes of the current landscape; each of these
 * calls invalidate, which reruns doLayout. doDispose removes those subscriptions. Clicks act only
 * on a motion-up that hits the button, and the URL is then opened through a task posted to the
 * system task runner.
 */
package app.social;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import app.compat.DeviceUtils;
import app.debug2.Localizer;
import app.hud.BaseHudView;
import app.landscape.core.FontStyle;
import app.landscape.core.TextField;
import app.landscape.core.TextFieldFactory;
import app.prompt.Log2;
import app.prompt.SystemContext;
import settings.AppSettings;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.event.Event2;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.UiControl;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.InputEvent;
import rs.lib.mp.pixi.Quad;
import rs.lib.mp.ui.Label;

import kotlin.Unit;

import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeHost;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeViewManifest;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.WeatherLink;

public class SocialLinkBar extends UiControl {
    public FontStyle fontStyle;
    private BaseHudView hudView;
    private Label socialLinkButton;
    private Label forecastLinkButton;
    private Quad background;
    private Landscape landscape;
    private Location location;
    /**
     * Moves invalidateOnMotion from the previous landscape to the new one, so only the current
     * landscape's view changes trigger a relayout.
     */
    private final EventListener<Event2> landscapeListener = event -> {
        Landscape landscape2 = this.hudView.getLandscape();
        if (this.landscape != null) {
            this.landscape.viewChangeEvent.removeListener(this.invalidateOnMotion);
        }
        landscape2.viewChangeEvent.addListener(this.invalidateOnMotion);
        this.landscape = landscape2;
        this.invalidate();
    };
    private EventListener<Event2> invalidateOnMotion = event -> this.invalidate();
    private EventListener<Event2> invalidateOnChange = event -> this.invalidate();
    /**
     * Set in doInit to 2 * UI scale, truncated to int; used as the left and right inset of the
     * buttons.
     */
    private int margin;
    /**
     * linkName and linkUrl are fixed once in doInit; shareUrl is reset from linkUrl on every
     * layout and may be replaced by a photo URL.
     */
    private String linkName;
    private String linkUrl;
    private String shareUrl;
    /**
     * Ignores a click when shareUrl is null, for example a photo credit whose manifest gives no
     * photo URL.
     */
    private EventListener<InputEvent> socialClickListener = new EventListener<InputEvent>() {
        @Override
        public void onEvent(InputEvent event) {
            if (!event.isUp()) return;
            if (!SocialLinkBar.this.socialLinkButton.isHit()) {
                return;
            }
            if (SocialLinkBar.this.shareUrl == null) {
                return;
            }
            SystemContext.getInstance().getTaskRunner().post(() -> openShare());
        }

        private Unit openShare() {
            DeviceUtils.openUrl(SocialLinkBar.this.shareUrl);
            return null;
        }
    };
    /**
     * Reads the weather link at click time rather than the one seen at layout, so a link that has
     * since gone is ignored; a link without a URL is logged.
     */
    private EventListener<InputEvent> forecastClickListener = new EventListener<InputEvent>() {
        @Override
        public void onEvent(InputEvent event) {
            if (!event.isUp()) return;
            if (!SocialLinkBar.this.forecastLinkButton.isHit()) return;
            WeatherLink weatherLink = SocialLinkBar.this.location.weather.forecast.getWeatherLink();
            if (weatherLink == null) return;
            String url = weatherLink.getUrl();
            if (url == null) {
                Log2.logError("url missing");
                return;
            }
            SystemContext.getInstance().getTaskRunner().post(() -> openLink(url));
        }

        // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an
        // Activity; a missing handler or a permission denial is logged and the click does nothing.
        private static Unit openLink(String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                SystemContext.getInstance().getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log2.logException(e);
            } catch (SecurityException e) {
                Log2.logException(e);
            }
            return null;
        }
    };
    private boolean backgroundVisible = false;

    public SocialLinkBar(BaseHudView hudView) {
        this.hudView = hudView;
    }

    /**
     * The license picks one of two colors, and a visible background overrides both; the color is
     * read only in doInit and when the forecast button's interactive state flips.
     */
    private int getTextColor() {
        int color = YoModel.INSTANCE.getLicenseManager().isFree() ? 0xa0a0a0 : 0x505050;
        if (this.backgroundVisible) {
            color = 0xAAAAAA;
        }
        return color;
    }

    /**
     * Created once on first use and kept even while hidden, so toggling the background reuses the
     * same quad.
     */
    private Quad getBackground() {
        if (this.background == null) {
            Quad background = new Quad();
            this.background = background;

            // Gradient from transparent (vertices 0, 1) to translucent black (vertices 2, 3).
            background.setVertexColor(0, 0);
            this.background.setVertexColor(1, 0);
            this.background.setVertexColor(2, 0xCC000000);
            this.background.setVertexColor(3, 0xCC000000);
        }
        return this.background;
    }

    /**
     * The caption is refreshed on every call, but the rest runs only when interactivity changes.
     * doInit starts the button interactive with its listener attached, so the first layout without
     * a link URL removes the listener and turns it off. The early return also skips the
     * touch-height and color updates.
     */
    private void updateLinkButton(int clientWidth) {
        float scale;

        scale = this.getStage().getUiManager().getScale();
        String providerName = this.location.weather.forecast.getLastResponseLongtermProviderId();
        // A missing provider id is formatted as "default".
        if (providerName == null)  providerName = "default";
        providerName = WeatherUtil.formatForecastProvider(providerName);

        this.forecastLinkButton.setCaption(providerName);

        WeatherLink weatherLink = this.location.weather.forecast.getWeatherLink();
        boolean interactive = (weatherLink != null ? weatherLink.getUrl() : null) != null;
        // Returning here keeps the listener from being added twice when the state has not changed.
        if (this.forecastLinkButton.isInteractive() == interactive) {
            return;
        }
        if (interactive) {
            this.forecastLinkButton.getOnMotion().addListener(forecastClickListener);
        } else {
            this.forecastLinkButton.getOnMotion().removeListener(forecastClickListener);
        }

        this.forecastLinkButton.setInteractive(interactive);
        this.forecastLinkButton.buttonMode = interactive;

        this.forecastLinkButton.setMinTouchHeight(44 * scale);
        this.forecastLinkButton.getTxt().setColor(this.getTextColor());
    }

    /**
     * Removes the listeners that doInit and landscapeListener attached, then drops the references.
     */
    @Override
    protected void doDispose() {
        hudView.getLandscapeHost().landscapeChanged.removeListener(landscapeListener);
        this.socialLinkButton.getOnMotion().removeListener(this.socialClickListener);
        this.socialLinkButton = null;

        this.location.onChange.removeListener(invalidateOnChange);
        this.location = null;

        // landscape is null if no landscape existed at init and none has been switched in since.
        if (this.landscape != null) {
            this.landscape.viewChangeEvent.removeListener(invalidateOnMotion);
            this.landscape = null;
        }

        this.hudView = null;
    }

    /**
     * Reads the UI scale from the stage, so the control must already be on a stage when it
     * initializes.
     */
    @Override
    protected void doInit() {
        this.location = this.hudView.getWindow().getGlModel().getLocation();
        this.location.onChange.addListener(this.invalidateOnChange);

        LandscapeHost landscapeHost = this.hudView.getLandscapeHost();
        landscapeHost.landscapeChanged.addListener(this.landscapeListener);
        Landscape landscape = landscapeHost.getLandscape();
        this.landscape = landscape;
        if (landscape != null) {
            landscape.viewChangeEvent.addListener(this.invalidateOnMotion);
        }
        String languageCode = Localizer.getLanguageCode(Localizer.getCurrentLocale());
        double random = Math.random();
        String sociallLinkCaption;
        String shareUrl;
        // Russian locales get a separate coin flip: half the time the first link is used.
        // Otherwise the single random value picks one of five equal 0.2 bands; for example, 0.45
        // lands in the 0.4–0.6 band. In the 0.2–0.4 band, Russian locales get a different account.
        if (Intrinsics.areEqual(languageCode, "ru") && Math.random() < (double) 0.5F) {
            sociallLinkCaption = "ВКонтакте/SkyApp";
            shareUrl = "http://vk.com/skyapp";
        } else if (random < 0.2) {
            sociallLinkCaption = "Reddit/SkyApp";
            shareUrl = "https://www.reddit.com/r/SkyApp";
        } else if (random < 0.4) {
            if (Intrinsics.areEqual(languageCode, "ru")) {
                sociallLinkCaption = "Instagram/SkyApp";
                shareUrl = "http://instagram.com/skyapp.ru";
            } else {
                sociallLinkCaption = "Instagram/SkyApp";
                shareUrl = "http://instagram.com/skyapp";
            }
        } else if (random < 0.6) {
            sociallLinkCaption = "facebook/SkyApp";
            shareUrl = "http://facebook.com/skyapp";
        } else if (random < 0.8) {
            sociallLinkCaption = "Twitter/@SkyApp";
            shareUrl = "http://twitter.com/skyapp";
        } else {
            sociallLinkCaption = "SkyApp.example";
            shareUrl = "http://skyapp.example?ref=android";
        }

        this.linkName = sociallLinkCaption;
        this.linkUrl = shareUrl;
        float scale = this.getStage().getUiManager().getScale();
        int color = this.getTextColor();
        // Example: scale 1.5 gives 3.0, so the margin is 3.
        this.margin = (int) ((float) 2 * scale);
        TextField socialLinkTextField = TextFieldFactory.INSTANCE.createDefault(this.fontStyle);
        socialLinkTextField.setColor(color);
        Label socialLinkButton = new Label(null, socialLinkTextField);
        this.socialLinkButton = socialLinkButton;
        this.addChild(socialLinkButton);
        socialLinkButton.setInteractive(true);
        socialLinkButton.setName("socialLink");
        socialLinkButton.buttonMode = true;
        // Minimum touch height of 44 units times the UI scale; the forecast button copies this
        // value.
        socialLinkButton.setMinTouchHeight(44.0f * scale);
        socialLinkButton.getOnMotion().addListener(this.socialClickListener);

        TextField forecastLinkTextField = TextFieldFactory.INSTANCE.createDefault(this.fontStyle);
        forecastLinkTextField.setColor(color);
        Label forecastLinkButton = new Label(null, forecastLinkTextField);
        this.forecastLinkButton = forecastLinkButton;
        this.addChild(forecastLinkButton);
        forecastLinkButton.setInteractive(true);
        forecastLinkButton.buttonMode = true;
        forecastLinkButton.setMinTouchHeight(socialLinkButton.getMinTouchHeight());
        forecastLinkButton.getOnMotion().addListener(this.forecastClickListener);
    }

    /**
     * Adds the background at index 0 so it draws behind both buttons. When hidden, the background
     * is only detached.
     */
    @Override
    protected void doLayout() {
        boolean iPhoneX = false;

        if (this.backgroundVisible) {
            Quad background = this.getBackground();
            if (background.parent == null) {
                this.addChildAt(background, 0);
            }
            background.setX(0.0f);
            background.setY(0.0f);
            background.setSize(this.getWidth(), this.getHeight());
        } else if (this.background != null) {
            DisplayObjectContainer parent = this.background.parent;
            if (parent != null) {
                parent.removeChild(this.background);
            }
        }
        float scale = this.getStage().getUiManager().getScale();
        Label socialLinkButton = this.socialLinkButton;
        if (AppSettings.Companion.hasCutout()) {
            iPhoneX = true;
        }
        // Screens with a cutout get no downward shift; others shift both buttons down by 2 *
        // scale.
        float deltaY = scale * (iPhoneX ? 0f : 2f);
        String linkName = this.linkName;
        // Reset on each layout so a photo URL from a previous landscape does not persist after a
        // switch.
        this.shareUrl = this.linkUrl;
        Landscape landscape = this.hudView.getLandscape();
        LandscapeInfo info = landscape.getInfo();
        // Layout requires a current landscape with loaded info and fails loudly otherwise.
        if (info == null) {
            throw new RuntimeException("landscapeInfo is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialized()=" + landscape.isInitialized());
        }
        // Picture landscapes credit the photo author instead of the social link.
        if (Intrinsics.areEqual(info.getManifest().getType(), "picture")) {
            LandscapeViewManifest manifest = info.getDefaultView().getManifest();
            String photoAuthor = manifest.getPhotoAuthor();
            if (photoAuthor != null) {
                // If the manifest gives no photo URL, shareUrl becomes null and social clicks are
                // ignored.
                this.shareUrl = manifest.getPhotoUrl();
                linkName = photoAuthor;
            }
        }

        socialLinkButton.setCaption(linkName);
        // apply runs after the caption is set so that getHeight and getWidth measure the new text.
        socialLinkButton.apply();
        socialLinkButton.setX((float) Math.floor(this.margin));
        // Centers the button vertically, then shifts it by deltaY. Example: height 40, deltaY 4,
        // button height 20 gives floor(20 + 4 - 10) = 14.
        socialLinkButton.setY((float) Math.floor((this.getHeight() / 2.0F + deltaY) - socialLinkButton.getHeight() / 2.0F));
        Label forecastLinkButton = this.forecastLinkButton;
        int socialLinkRight = (int) (socialLinkButton.getX() + socialLinkButton.getWidth());
        // Called before apply so that the forecast button is measured with the provider caption it
        // has just been given.
        this.updateLinkButton((int) (this.getWidth() - ((float) socialLinkRight + scale * 10.0F)));
        forecastLinkButton.apply();
        // Right-aligns the button. Example: actual width 300, button width 80, margin 4 gives x
        // 216.
        forecastLinkButton.setX((float) Math.floor(this.getActualWidth() - forecastLinkButton.getWidth() - (float) this.margin));
        forecastLinkButton.setY((float) Math.floor(deltaY + this.getHeight() / 2.0F - forecastLinkButton.getHeight() / 2.0F));
    }

    /**
     * Does nothing when the value is unchanged; otherwise it invalidates, and doLayout then
     * attaches or detaches the background.
     */
    public void setBackgroundEnabled(boolean backgroundEnabled) {
        if (this.backgroundVisible == backgroundEnabled) {
            return;
        }
        this.backgroundVisible = backgroundEnabled;
        this.invalidate();
    }
}
