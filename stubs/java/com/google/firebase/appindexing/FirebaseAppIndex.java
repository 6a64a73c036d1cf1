// Stand-in for Firebase App Indexing (Firebase is not served, and the index is a service): keeps
// the indexed documents of this process by url.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex instance = new FirebaseAppIndex();
    private final Map<String, Indexable> indexables = new LinkedHashMap<>();

    public static FirebaseAppIndex getInstance(Context context) {
        return instance;
    }

    public synchronized Task<Void> update(Indexable... items) {
        for (Indexable item : items) {
            if (item.url == null) return Tasks.forException(new IllegalArgumentException("Indexable has no url"));
            indexables.put(item.url, item);
        }
        return Tasks.forResult(null);
    }
}
