/*
 * Builds the sea landscape as a parallax scene of water, yacht, cutter and motor-vessel parts,
 * masts, a beacon and three distance-scaled steeps. On attach it inserts one empty container per
 * steepSpecs entry into the scene tree, each just below its anchor steep, so boats that other
 * parts add there are drawn behind that steep. Yachts reach these containers through getChannels
 * and use the shared depth scaler for perspective. Display objects for every key come from
 * placeholder art.
 */
package seaside;

import app.buffer.DepthScaler;
import app.core.BuildConfig;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import yo.lib.mp.gl.landscape.core.LandscapePart;
import yo.lib.mp.gl.landscape.parts.DistancePart;

public class SeaLandscape extends LandscapePart {
    public static float parallaxDistance = 800;
    public static float baseLevel = 120;
    /**
     * Base Y for each steep's DistancePart; entry i becomes "steep(i+1)_mc", so 600 goes to
     * steep1_mc.
     */
    public static final float[] steepYs = new float[]{600, 680, 1500};
    /**
     * One entry per channel, and its position is the channel index Yacht uses; anchorName is the
     * steep the channel sits under, or null for a channel added on top of the tree.
     */
    public static ChannelSpec[] steepSpecs = new ChannelSpec[]{
            new ChannelSpec(76.3f, 895.3f, 0, 0, 265, 655, null),
            new ChannelSpec(71.3f, 851.3f, 0, 0, 785, 800, "steep1_mc"),
            new ChannelSpec(76.3f, 613.3f, 0, 0, 1055, 1535, "steep2_mc"),
            new ChannelSpec(51.300003f, 514.3f, 0, 0, 2200, 2200, "steep3_mc"),
    };
    public static float spawnY = 200;
    private DisplayObjectContainer[] channels;
    private DepthScaler depthScaler = new DepthScaler();
    private SeaWaterPart water;
    private YachtManager yachts;
    private CutterSpawner cutterSpawner;
    private MotorVesselSpawner motorVesselSpawner;
    private MastsPart mastsPart;
    private BeaconPart beaconPart;


    public SeaLandscape() {
        super("sea_mc");
        depthScaler.setReference(baseLevel);
        depthScaler.setCurrent(150);
        setParallaxDistance(parallaxDistance);

        water = new SeaWaterPart();
        add(water);

        yachts = new YachtManager();
        add(yachts);

        cutterSpawner = new CutterSpawner();
        add(cutterSpawner);

        motorVesselSpawner = new MotorVesselSpawner();
        add(motorVesselSpawner);

        mastsPart = new MastsPart();
        add(mastsPart);

        beaconPart = new BeaconPart();

        // Debug builds hold the beacon still at a fixed angle of 350.
        if (BuildConfig.debug) {
            beaconPart.setPlay(false);
            beaconPart.setAngle(350);
        }

        add(beaconPart);


        for (int i = 0; i < steepYs.length; i++) {
            float baseY = steepYs[i];
            add(new DistancePart("steep" + (i + 1) + "_mc", baseY));
        }
    }

    /**
     * The seaside's art is not shipped: its parts' keys are built as placeholder art.
     */
    @Override
    public DisplayObject buildDobForKeyOrNull(String key) {
        return SeasidePlaceholderArt.build(key);
    }

    /**
     * The sea's tree is not shipped either: it is placeholder art.
     */
    @Override
    protected DisplayObject doCreateDob() {
        return SeasidePlaceholderArt.sea(getVectorScale());
    }

    public DepthScaler getDepthScaler() {
        return depthScaler;
    }

    public DisplayObjectContainer[] getChannels() {
        return channels;
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer mc = getContainer();

        // The array is rebuilt on every attach, and Yacht.doAttachDob indexes it with its channel
        // index, so its length follows steepSpecs.
        channels = new DisplayObjectContainer[steepSpecs.length];

        for (int i = 0; i < steepSpecs.length; i++) {
            ChannelSpec spec = steepSpecs[i];

            String name = "channel" + (i + 1) + "_mc";
            DisplayObjectContainer channel = new DisplayObjectContainer();
            channel.setName(name);

            // The channel goes right below its anchor steep, so the steep covers it.
            if (spec.anchorName != null) {
                DisplayObject anchor = mc.getChildByNameOrNull(spec.anchorName);
                int anchorIndex = mc.getChildren().indexOf(anchor);
                // addChildAt at the anchor's own index pushes the anchor up one slot, leaving the
                // channel directly beneath it.
                mc.addChildAt(channel, anchorIndex);
            } else {
                mc.addChild(channel);
            }

            channels[i] = channel;
        }
    }

    @Override
    protected void doDetach() {
        for (int i = 0; i < channels.length; i++) {
            DisplayObject channel = channels[i];
            channel.parent.removeChild(channel);
        }
        // An empty array rather than null keeps getChannels non-null after detach.
        this.channels = new DisplayObjectContainer[0];
    }
}
