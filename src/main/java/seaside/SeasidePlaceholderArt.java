package seaside;

import rs.lib.mp.pixi.Bitmap2;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.Quad;

/**
 * Placeholder art for the seaside, whose art is not shipped: each key its parts build (the boats,
 * the beacon's lamp and ray) is one solid shape, a "body_mc" quad in an untextured image, in
 * colours that tell them apart; the motor vessel also gets its "light_mc" lamp. The sea's tree
 * holds what its parts look up by name, far to near: the beacon (its "body_mc" tower), which the
 * water goes below, and the steeps, which the vessels' channels go below.
 */
public class SeasidePlaceholderArt {
    public static DisplayObjectContainer sea(float vectorScale) {
        DisplayObjectContainer sea = new DisplayObjectContainer();
        DisplayObjectContainer beacon = new DisplayObjectContainer();
        beacon.setName("beacon_mc");
        beacon.setX(900 * vectorScale);
        beacon.setY(40 * vectorScale);
        Quad body = new Quad();
        body.setName("body_mc");
        body.setSize(6 * vectorScale, 20 * vectorScale);
        body.setColor(0xe8e0d0);
        beacon.addChild(body);
        sea.addChild(beacon);
        for (int i = SeaLandscape.steepYs.length; i > 0; i--) {
            DisplayObjectContainer steep = new DisplayObjectContainer();
            steep.setName("steep" + i + "_mc");
            sea.addChild(steep);
        }
        return sea;
    }

    public static DisplayObject build(String key) {
        switch (key) {
            case "Yaht":
                return image(key, 8, 12, 0xf0f0f0, false);
            case "Cutter":
                return image(key, 10, 5, 0x8a5a30, false);
            case "MotorVessel":
                return image(key, 30, 8, 0x404850, true);
            case "BeaconLight_Lamp":
                return image(key, 4, 4, 0xfff0a0, false);
            case "BeaconLight_Ray":
                return image(key, 40, 3, 0xfffad0, false);
            default:
                return null;
        }
    }

    private static Bitmap2 image(String key, float width, float height, int color, boolean withLight) {
        Bitmap2 image = new Bitmap2(null, false);
        image.setName(key);
        Quad body = new Quad();
        body.setName("body_mc");
        body.setSize(width, height);
        body.setColor(color);
        image.addChild(body);
        if (withLight) {
            Quad light = new Quad();
            light.setName("light_mc");
            light.setSize(2, 2);
            light.setColor(0xffe080);
            image.addChild(light);
        }
        return image;
    }
}
