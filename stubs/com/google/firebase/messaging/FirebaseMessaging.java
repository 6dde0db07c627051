// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging), which
// needs Google's messaging service and cannot run here. getToken answers a token made from the Firebase
// app's ids (application id, project id, sender id) and the package name: the same app gets the same token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseMessaging {
    private static final Map<String, FirebaseMessaging> instances = new HashMap<>();

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseMessaging getInstance(FirebaseApp app) {
        FirebaseMessaging instance = instances.get(app.getName());
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
            instances.put(app.getName(), instance);
        }
        return instance;
    }

    public Task<String> getToken() {
        FirebaseOptions options = app.getOptions();
        String ids = app.getApplicationContext().getPackageName() + "|" + options.getApplicationId() + "|"
                + options.getProjectId() + "|" + options.getGcmSenderId();
        String id = UUID.nameUUIDFromBytes(ids.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return Tasks.forResult(id.substring(0, 11) + ":" + id);
    }
}
