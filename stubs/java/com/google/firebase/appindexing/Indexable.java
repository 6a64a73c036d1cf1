// Stand-in for Firebase App Indexing's indexable document (Firebase is not served).
package com.google.firebase.appindexing;

public class Indexable {
    public final String type;
    public final String name;
    public final String url;

    public Indexable(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }
}
