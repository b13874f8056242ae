/*
 * Holds the result of an HTTP call (success flag, raw body, message and status code) and reads the
 * body as UTF-8 text or as a JSONObject.
 */
package com.brirator.aaa;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse2 {
    public boolean success = false;
    public byte[] body = null;
    public String message = null;
    public int code = 0;

    public JSONObject toJson() {
        try {
            String result = toText();
            // A null body gives null; a parse failure is rethrown unchecked, and any other
            // exception gives null.
            return result != null ? new JSONObject(result) : null;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        } catch (Exception e) {
            return null;
        }
    }

    public String toText() {
        try {
            return body != null ? new String(body, "UTF-8") : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Only the flag, code and message appear, never the body.
        String json = "[";
        json += "s:" + success;
        json += ",code:" + code;
        json += ",m:" + message;
        json += "]";
        return json;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original exception propagates unchanged; the return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
