package com.bravonex.baselib.network;

import com.bravonex.baselib.common.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Name/value pairs sent with a request: as its headers, and as its form-encoded body when it has
 * no other body.
 */
public class RequestParams {
    private final Pair<String, String>[] pairs;

    @SafeVarargs
    public RequestParams(Pair<String, String>... pairs) {
        this.pairs = pairs;
    }

    public Pair<String, String>[] getPairs() {
        return pairs;
    }

    /** Writes the pairs form-encoded (name=value&...), UTF-8. */
    public void writeBody(OutputStream out) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Pair<String, String> pair : pairs) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(pair.first, "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.second == null ? "" : pair.second, "UTF-8"));
        }
        out.write(body.toString().getBytes("UTF-8"));
    }
}
