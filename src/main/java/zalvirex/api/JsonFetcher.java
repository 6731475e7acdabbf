/*
 * fetchJson parses the text that StreamUtils.fetchText returns, while writeToFile and readFromFile
 * save and parse a reply in app-private storage. Each turns a failure into null or a logged trace
 * instead of throwing. The class holds no state, so a new instance per call behaves the same as a
 * shared one.
 */
package zalvirex.api;

import android.content.Context;

import org.json.JSONObject;

import java.io.OutputStream;

/**
 * Fetches the JSON feeds and keeps the last reply of each in a private cache file, so that the
 * screens can show it offline. Every screen reads and writes the caches through this one class.
 */
public class JsonFetcher {

    public JsonFetcher() {
    }

    /**
     * GETs url with the Team-Selector header. Returns null on any network, HTTP or parse
     * failure.
     */
    public JSONObject fetchJson(String url, String team) {
        String body = StreamUtils.fetchText(url, team);
        // An empty body gives null without attempting a parse.
        if (body.length() == 0) return null;
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the private file fileName with text. A write failure leaves no usable cache and is
     * only logged.
     */
    public void writeToFile(String text, Context context, String fileName) {
        OutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing content rather than appending to it.
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed on every path; an error while closing is ignored.
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses the private file fileName. Returns null when the file does not exist or does not
     * hold a JSON object.
     */
    public JSONObject readFromFile(Context context, String fileName) {
        try {
            return new JSONObject(StreamUtils.readStream(context.openFileInput(fileName)));
        } catch (Exception e) {
            return null;
        }
    }
}
