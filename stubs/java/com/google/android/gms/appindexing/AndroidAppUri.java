// Stand-in for Google's App Indexing AndroidAppUri (play-services-appindexing is not served): an
// android-app://<package>/... uri, read for the package name of the app that sent a link.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {
    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Throws IllegalArgumentException when the uri is not an android-app uri with a package name.
     */
    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        String packageName = uri.getHost();
        if (!"android-app".equals(uri.getScheme()) || packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Not an android-app uri: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getHost();
    }
}
