/*
 * Builds the city_mc landscape part from six children added in the constructor; on start it adds a
 * balloon part whose scroll offset is 796 times the vector scale, e.g. 1592 at scale 2.
 */
package city;

import balloon.BalloonLandscapePart;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public final class CityLandscape extends LandscapePart
{
  public CityLandscape()
  {
    super("city_mc");
    add(new LightsLandscape("tvTower_mc"));
    add(new LightsLandscape("radioTower_mc"));
    add(new SkylineLandscape());
    add(new DowntownLandscape());
    add(new ParkLandscape());
    add(new KupchinoLandscape());
  }

  @Override
  protected void doStart()
  {
    BalloonLandscapePart balloons = new BalloonLandscapePart("balloons_mc", "kupchino_mc");
    balloons.setScrollOffset(796 * getVectorScale());
    add(balloons);
  }
}
