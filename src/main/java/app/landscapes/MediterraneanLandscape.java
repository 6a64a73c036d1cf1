/*
 * Assembles a Mediterranean-climate landscape and ties its sounds to its lifecycle. doInit()
 * creates the landscape view and puts a season book part in it. The season book holds mountain,
 * front, back and sea layers, a sky, seagull birds, snow, balloons and clouds, plus a PelsaLix
 * part when the context's PelsaLix model is enabled. A sound controller exists only when the
 * context has a sound manager. Play changes are forwarded to that controller, and doDispose()
 * releases it before the base dispose runs.
 */
package app.landscapes;

import app.clouds.CloudLayer;
import app.core.FloatRange;
import seaside.SeaLandscape;
import app.snow.SnowEffect;

import balloon.BalloonLandscapePart;

import seaside.SkyPart;

import yo.lib.mp.gl.landscape.core.Landscape;
import yo.lib.mp.gl.landscape.core.LandscapeView;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.BirdsPart;
import yo.lib.mp.gl.landscape.parts.SeasonBookPart;
import yo.lib.mp.model.location.climate.ClimateUtil;

public class MediterraneanLandscape extends Landscape {
    public SkyPart skyPart;
    private LandscapeSoundController soundController;

    @Override
    protected void doDispose() {
        LandscapeSoundController controller = this.soundController;
        if (controller != null) {
            controller.dispose();
            // Clearing the field keeps a later play change from reaching a disposed controller.
            this.soundController = null;
        }

        super.doDispose();
    }

    @Override
    protected void doInit() {
        this.setClimate(ClimateUtil.MEDITERRANIAN);

        LandscapeView model = new LandscapeView(this);
        // 40 / 40 makes the vector scale exactly 1.
        model.setVectorScale((float)40 / 40.0F);
        model.horizon = 200.0F;

        this.setLandscapeView(model);

        SeasonBookPart seasonBook = new SeasonBookPart("seasonBook");
        seasonBook.setup(this, (Integer)0);
        model.parts.add(seasonBook);
        seasonBook.add(new MountainsLandscape());
        seasonBook.add(new FrontLandscape());
        LandscapePart part = new BackLandscape();
        part.setParallaxDistance(300.0F);
        seasonBook.add(part);
        part = new SeaLandscape();
        part.setParallaxDistance(500.0F);
        seasonBook.add(part);
        SkyPart sky = new SkyPart();
        seasonBook.add(sky);
        // The sky part is also kept in a public field for direct access.
        this.skyPart = sky;
        BirdsPart flock = new BirdsPart(300.0F, "birds", "sea_mc");
        flock.species = "seagull";
        seasonBook.add(flock);
        flock.setVectorHeight((float)20);
        SnowEffect snow = new SnowEffect();
        snow.sizeRange = new FloatRange(400.0F, 750.0F);
        snow.speedRange = new FloatRange(1000.0F, 2500.0F);
        snow.distance = 1000.0F;
        snow.density = 0.2F;
        snow.color = 16777215;
        seasonBook.add(snow);
        BalloonLandscapePart balloons = new BalloonLandscapePart("balloons", "backLand_mc");
        // The offset scales with the vector scale, so with the scale of 1 set above it is 855.
        balloons.setScrollOffset(model.getVectorScale() * 855.0F);
        seasonBook.add(balloons);
        CloudLayer clouds = new CloudLayer((float)200);
        clouds.x = (float)677;
        clouds.y = (float)943;
        clouds.speed = 0.1F;
        clouds.alpha = 0.75F;
        seasonBook.add(clouds);
        if (this.getContext().getPelsaLixModel().isEnabled()) {
            seasonBook.add(new PelsaLixLandscape());
        }

        if (this.getContext().soundManager != null) {
            this.soundController = new LandscapeSoundController(this.getContext());
            // The current play state is applied before start() triggers the first refresh.
            this.soundController.setPlay(this.isPlay());
            this.soundController.start();
        }

    }

    @Override
    protected void doPlayChange(boolean play) {
        LandscapeSoundController controller = this.soundController;
        if (controller != null) {
            controller.setPlay(play);
        }

    }
}
