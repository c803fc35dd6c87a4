// Stand-in for Capacitor's Android runtime (no registry serves one that runs here): one call from the web layer,
// which keeps what it was settled with for the web layer to read.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final JSONObject data;
    private JSObject result;
    private String errorMessage;

    PluginCall(JSONObject data) {
        this.data = data;
    }

    /**
     * Non-strings come back as text; Capacitor answers null instead.
     */
    public String getString(String key) {
        return data.isNull(key) ? null : data.optString(key);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        this.result = result;
    }

    public void reject(String message) {
        this.errorMessage = message;
    }

    /** The answer's data, or null while the call waits or once it is rejected. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection's message, or null. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
