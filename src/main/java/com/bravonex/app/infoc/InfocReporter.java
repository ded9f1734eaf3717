package com.bravonex.app.infoc;

import com.bravonex.baselib.AppConfig;
import com.bravonex.baselib.common.DialogUtils;
import com.bravonex.baselib.common.ExecutorHolder;
import com.bravonex.baselib.http.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the statistics records (the baselib.stat events, the install source) to the app server's
 * report API, POST /v1/infoc: the record's table, its fields as name=value&..., and the app's
 * version, channel and Play install channel. Sending runs in the background; a failed send is
 * dropped.
 */
public class InfocReporter {
    private static final InfocReporter INSTANCE = new InfocReporter();

    public static InfocReporter getInstance() {
        return INSTANCE;
    }

    /** Records the Play install source (utm_source of the install referrer) and reports it. */
    public void report(String installSource) {
        InfocManager.getInstance().setGPChannel(installSource);
        try {
            report("install", "utm_source=" + URLEncoder.encode(installSource, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends one record of the table; data holds its fields as name=value&... */
    public void report(final String table, final String data) {
        final FormBody body = new FormBody.Builder()
                .add("table", table)
                .add("data", data)
                .add("ver", String.valueOf(DialogUtils.getVersionCode()))
                .add("channel", InfocManager.getInstance().getChannel())
                .add("gp_channel", InfocManager.getInstance().getGPChannel())
                .build();
        ExecutorHolder.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .url(AppConfig.INSTANCE.getApiUrl() + "/v1/infoc").post(body).build();
                try (Response ignored = HttpClient.getInstance().getClient().newCall(request).execute()) {
                    // the answer carries nothing the app uses
                } catch (Exception e) {
                    // offline: the record is dropped
                }
            }
        });
    }
}
