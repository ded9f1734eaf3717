/*
 * Returns the response body as a UTF-8 string to a StringCallback, extending the raw
 * HttpRequestTask type, so parseResponse returns Object. Error bodies are kept in responseText
 * only when a subclass makes shouldReadErrorBody return true; by default they are left unread.
 */
package com.bravonex.baselib.network;

import com.bravonex.baselib.storage.StoragePaths;

import java.io.IOException;
import java.io.InputStream;

public class StringRequest extends HttpRequestTask {
    protected String responseText;

    public StringRequest(String url, StringCallback callback) {
        super(url, callback);
    }

    protected String parseString(InputStream in) throws IOException {
        return in != null ? StoragePaths.readStream(in, "UTF-8") : null;
    }

    @Override
    protected void handleErrorResponse(int httpCode, InputStream errStream) {
        super.handleErrorResponse(httpCode, errStream);

        if (shouldReadErrorBody(httpCode)) {
            try {
                responseText = errStream != null ? StoragePaths.readStream(errStream, "UTF-8") : null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Override this to capture the error body for chosen codes. If reading fails with an
     * IOException, responseText keeps its previous value.
     */
    protected boolean shouldReadErrorBody(int httpCode) {
        return false;
    }

    @Override
    protected Object parseResponse(InputStream in) throws Exception {
        return parseString(in);
    }

    public interface StringCallback extends Callback<String> {}

}
