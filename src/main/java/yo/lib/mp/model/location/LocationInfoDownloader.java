/*
 * Abstract contract for downloading a LocationInfo's data, with cancel, dispose and
 * pending-request queries.
 */
package yo.lib.mp.model.location;


public abstract class LocationInfoDownloader {
    public abstract void download(LocationInfo locationInfo, boolean shouldFlyTo);

    public abstract void cancel();

    public abstract void dispose();

    public abstract boolean isPending();

    public abstract LocationInfo getPendingLocation();
}
