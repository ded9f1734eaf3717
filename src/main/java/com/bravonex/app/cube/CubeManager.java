/*
 * Caches the parsed cube lists in memory per function type, guarded by the lock of the cubes map.
 * The first request for a type fills the map from the disk copy. Once per process per type, load
 * also queues refresh on the shared executor. refresh fetches the list, swaps it into the map,
 * then rewrites the disk copy, so readers see the new list on their next call.
 */
package com.bravonex.app.cube;

import android.content.Context;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.ExecutorHolder;
import com.bravonex.baselib.common.TheApplication;
import com.bravonex.baselib.http.HttpClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The cloud config cubes: per function type, a list of sections, each holding its config as a
 * JSON object text. A type is read from its on-disk copy on first use and refreshed once per
 * process from the app server (GET /v1/cube?func_type=...); until a copy exists, readers get null
 * and use their defaults.
 */
public class CubeManager {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static CubeManager instance;

    /**
     * Keyed by function type. A null value means no readable copy exists yet; containsKey still
     * stops the disk from being read again until refresh replaces the value.
     */
    private final Map<Integer, List<CubeInfo>> cubes = new HashMap<>();
    /**
     * Holds the types whose refresh has been queued. Entries are never removed, so a failed
     * refresh is not retried in this process.
     */
    private final Set<Integer> refreshed = new HashSet<>();

    public static synchronized CubeManager getInstance() {
        if (instance == null) {
            instance = new CubeManager();
        }
        return instance;
    }

    /** The cubes of the type that belong to the section, lowest priority first; null when none are known yet. */
    public List<CubeInfo> getCubeInfos(Integer funcType, String section) {
        List<CubeInfo> all = load(funcType);
        if (all == null) {
            return null;
        }
        List<CubeInfo> found = new ArrayList<>();
        for (CubeInfo cube : all) {
            // A null section matches nothing, so the result is an empty list rather than null.
            if (section != null && section.equals(cube.getSection())) {
                found.add(cube);
            }
        }
        // Sorts a fresh list by CubeInfo's own ordering, so the list shared in the map keeps its
        // order.
        Collections.sort(found);
        return found;
    }

    private List<CubeInfo> load(final Integer funcType) {
        synchronized (cubes) {
            if (!cubes.containsKey(funcType)) {
                // parse turns a missing or unreadable file into null, and that null is stored, so
                // later calls skip the disk.
                cubes.put(funcType, parse(readCache(funcType)));
            }
            // Set.add returns true only for the first caller of each type, so exactly one refresh
            // is queued. The network call runs on the executor, not under this lock.
            if (refreshed.add(funcType)) {
                ExecutorHolder.getExecutor().execute(() -> refresh(funcType));
            }
            return cubes.get(funcType);
        }
    }

    private void refresh(Integer funcType) {
        HttpUrl url = HttpUrl.get(AppConfig.INSTANCE.getApiUrl() + "/v1/cube").newBuilder()
                .addQueryParameter("func_type", String.valueOf(funcType))
                .addQueryParameter("country", DialogUtils.getCountry())
                .addQueryParameter("version", String.valueOf(DialogUtils.getVersionCode()))
                .build();
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = HttpClient.getInstance().getClient()
                .newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return;
            }
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // A reply without a code field throws here, and the catch below treats that as a
            // failed refresh.
            if (reply.get("code").getAsInt() != 0) {
                return;
            }
            // The data element is turned back into text, so one string is both parsed into the
            // list and written to disk.
            String list = reply.get("data").toString();
            List<CubeInfo> parsed = parse(list);
            // An unparseable list leaves the current map entry and the disk copy untouched.
            if (parsed == null) {
                return;
            }
            // The map is updated before the file is written, so a reader in between already sees
            // the new list.
            synchronized (cubes) {
                cubes.put(funcType, parsed);
            }
            writeCache(funcType, list);
        } catch (Exception e) {
            // offline or a bad answer: the copy on disk stays in use
        }
    }

    private static List<CubeInfo> parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            // Gson may return null, for example for the text null. A shape that is not an array of
            // cubes throws a RuntimeException, which becomes null as well.
            CubeInfo[] list = new Gson().fromJson(json, CubeInfo[].class);
            // Copying into an ArrayList gives a resizable list instead of the fixed-size view over
            // the array.
            return list == null ? null : new ArrayList<>(Arrays.asList(list));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static File cacheFile(Integer funcType) {
        Context context = TheApplication.getAppContext();
        // Without an application context there is no files folder, and callers then skip reading
        // and writing. For example, type 3 maps to files/cube/3.json.
        return context == null ? null : new File(context.getFilesDir(), "cube/" + funcType + ".json");
    }

    private static String readCache(Integer funcType) {
        File file = cacheFile(funcType);
        if (file == null || !file.isFile()) {
            return null;
        }
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            return text.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeCache(Integer funcType, String json) {
        File file = cacheFile(funcType);
        if (file == null) {
            return;
        }
        // The cube folder may not exist before the first write.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // FileOutputStream truncates any earlier copy before writing the new text.
            out.write(json.getBytes("UTF-8"));
        } catch (Exception ignored) {
        }
    }
}
