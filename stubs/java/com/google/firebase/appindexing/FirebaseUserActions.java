// Stand-in for Firebase App Indexing's user actions (Firebase is not served, and the index is a
// service): keeps the actions started and not yet ended in this process.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions instance = new FirebaseUserActions();
    private final List<Action> started = new ArrayList<>();

    public static FirebaseUserActions getInstance(Context context) {
        return instance;
    }

    public synchronized Task<Void> start(Action action) {
        started.add(action);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        if (!started.remove(action)) return Tasks.forException(new IllegalStateException("Action was not started"));
        return Tasks.forResult(null);
    }
}
