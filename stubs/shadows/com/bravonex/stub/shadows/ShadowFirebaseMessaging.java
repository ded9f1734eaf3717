package com.bravonex.stub.shadows;

import android.content.Context;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.platforminfo.UserAgentPublisher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google's push topic service (Firebase Cloud Messaging's topics), a host that is not
 * rebuilt: a Robolectric shadow of firebase-messaging's FirebaseMessaging, set for every run in
 * src/test/resources/robolectric.properties. The served library needs a Firebase project (the app
 * has none, so its getInstance() throws) and would send the subscriptions to Google. Here
 * getInstance() gives one instance without a project, and the topics the app subscribes to and
 * unsubscribes from are kept in the process (the topics this device is subscribed to); nothing is
 * sent.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static FirebaseMessaging instance;
    private static final Set<String> topics = new LinkedHashSet<>();

    @Implementation
    protected static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = Shadow.newInstance(FirebaseMessaging.class,
                    new Class<?>[]{FirebaseApp.class, FirebaseInstanceId.class, UserAgentPublisher.class,
                            HeartBeatInfo.class, FirebaseInstallationsApi.class, TransportFactory.class},
                    new Object[6]);
        }
        return instance;
    }

    /** No project, no instance id: the library's own setup is not run. */
    @Implementation
    protected void __constructor__(FirebaseApp app, FirebaseInstanceId iid, UserAgentPublisher publisher,
                                   HeartBeatInfo heartBeat, FirebaseInstallationsApi installations,
                                   TransportFactory transport) {
    }

    /** Auto-init would register this device with Google: there is nothing to start. */
    @Implementation
    protected void setAutoInitEnabled(boolean enabled) {
    }

    @Implementation
    protected Task<Void> subscribeToTopic(String topic) {
        synchronized (topics) {
            topics.add(topic);
        }
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (topics) {
            topics.remove(topic);
        }
        return Tasks.forResult(null);
    }

    /** The topics this device is subscribed to, in the order of subscription. */
    public static List<String> getTopics() {
        synchronized (topics) {
            return new ArrayList<>(topics);
        }
    }

    @Resetter
    public static synchronized void reset() {
        instance = null;
        synchronized (topics) {
            topics.clear();
        }
    }
}
