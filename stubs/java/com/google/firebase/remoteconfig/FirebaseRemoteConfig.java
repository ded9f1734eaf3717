package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Remote Config (firebase-config is not served here), with the members the
 * app calls. It keeps the in-app defaults (an XML defaults map), fetches values and activates
 * them as the service does. Its backend on this machine is the app-server stand-in's path
 * /firebase/remoteconfig, found through the system property "app.server"; without it a fetch
 * fails and the defaults stay in force.
 */
public class FirebaseRemoteConfig {
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;

    private static FirebaseRemoteConfig instance;

    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private long lastFetchMillis = -1;
    private volatile FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> settings;
    }

    /** Reads a defaults map: <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    public void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = appContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                    values.put(key, parser.getText());
                    key = null;
                }
            }
        } catch (Exception e) {
            return;
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(values);
        }
    }

    /**
     * Fetches the values unless the last successful fetch is younger than cacheExpirationSeconds;
     * fetched values take effect on activateFetched().
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.call(executor, () -> {
            synchronized (this) {
                if (lastFetchMillis >= 0 && System.currentTimeMillis() - lastFetchMillis < cacheExpirationSeconds * 1000) {
                    return null;
                }
            }
            Map<String, String> values = download();
            synchronized (this) {
                fetched = values;
                lastFetchMillis = System.currentTimeMillis();
            }
            return null;
        });
    }

    /** Makes the last fetched values active; false when there were none to activate. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    /** The active value, else the default, as a long; DEFAULT_VALUE_FOR_LONG when neither reads as one. */
    public synchronized long getLong(String key) {
        for (Map<String, String> source : new Map[]{active, defaults}) {
            String value = source.get(key);
            if (value != null) {
                try {
                    return Long.parseLong(value.trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }

    private static Map<String, String> download() throws IOException {
        String server = System.getProperty("app.server");
        if (server == null) {
            throw new IOException("no remote config backend");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/firebase/remoteconfig").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            JSONObject entries = new JSONObject(out.toString("UTF-8")).getJSONObject("entries");
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, entries.getString(key));
            }
            return values;
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }

    private static Context appContext() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
