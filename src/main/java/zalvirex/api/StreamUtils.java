/*
 * Wraps HttpURLConnection for the app's plain-text calls. open sets the shared timeouts and
 * headers, and fetchText and readStream turn a reply into text. The two background helpers fire
 * requests whose replies nobody waits for. fetchText turns every failure into an empty string,
 * while readStream passes IOExceptions on to its caller.
 */
package zalvirex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain-text HTTP helpers. Every request carries the Team-Selector header and uses the app's
 * 14 s connect and 10 s read timeouts.
 */
public class StreamUtils {

    /**
     * In milliseconds: 14 s to connect, 10 s per read.
     */
    static final int CONNECT_TIMEOUT = 14000;
    static final int READ_TIMEOUT = 10000;

    /**
     * Opens a connection to url with the app's timeouts, the Team-Selector header and the
     * device's Hashed-ID (as the votes send it, so that a feed can show the device's own
     * predictions); the caller sets the method and reads or writes it.
     */
    static HttpURLConnection open(String url, String team) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // A null team is sent as an empty header value rather than left out.
        connection.setRequestProperty("Team-Selector", team == null ? "" : team);
        connection.setRequestProperty("Hashed-ID", AppConfig.deviceId);
        return connection;
    }

    /**
     * Reads the whole stream as UTF-8 text. Lines are joined with "\n" and no line break is added
     * at the end, so a reply of "ok" compares equal to "ok".
     */
    public static String readStream(InputStream in) throws IOException {
        // readLine splits on \n, \r or \r\n, so "a\r\nb\r\n" becomes "a\nb": separators become \n
        // and the final one is dropped.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // The separator goes only between lines, so an empty stream gives "".
                if (text.length() > 0) text.append('\n');
                text.append(line);
            }
        } finally {
            // Closing the reader also closes the given stream, even when a read fails.
            reader.close();
        }
        return text.toString();
    }

    /**
     * GETs url and returns the trimmed body. Never null: any failure, including a status other
     * than 2xx, gives "".
     */
    public static String fetchText(String url, String team) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, team);
            // getResponseCode sends the request and waits for the status; checking it first means
            // getInputStream is read only for 2xx, so a 404 simply gives "".
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) return "";
            // Trimmed, so a reply of "ok\n" or " ok " compares equal to "ok".
            return readStream(connection.getInputStream()).trim();
        } catch (Exception e) {
            return "";
        } finally {
            // Runs on every path, including the early return for a bad status.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Sends one push-notification switch ("on"/"off") for one type ("links", "wall", "polls",
     * "lineup") to the server in the background. The caller keeps the local preference.
     */
    public static void setNotificationSetting(String state, String type, Context context) {
        try {
            // Empty when no token is stored, and then sent as an empty registrationID.
            String token = PreferenceManager.getDefaultSharedPreferences(context).getString("fcmtoken", "");
            // Each value is URL-encoded on its own and appended with "&" after whatever query
            // deviceNotsUrl already holds.
            String url = AppConfig.deviceNotsUrl
                    + "&deviceID=" + URLEncoder.encode(AppUtils.getDeviceId(context), "UTF-8")
                    + "&registrationID=" + URLEncoder.encode(token, "UTF-8")
                    + "&ntype=" + URLEncoder.encode(type, "UTF-8")
                    + "&nstatus=" + URLEncoder.encode(state, "UTF-8");
            // execute returns at once; this method neither waits for the request nor reports its
            // result.
            new AppUtils.RequestTask().execute(url, AppConfig.teamCode);
        } catch (Exception e) {
            // The request itself runs later in the task, so its failures never reach this catch.
            e.printStackTrace();
        }
    }

    /**
     * Records one ad impression: a GET of params[0] with params[1] as the Team-Selector. The
     * reply and any failure are ignored.
     */
    public static class ImpressionTask extends AsyncTask<String, Void, String> {

        /**
         * The context is not used.
         */
        public ImpressionTask(Context context) {
        }

        @Override
        protected String doInBackground(String... params) {
            // Without a second parameter, the app's own team code is sent as Team-Selector.
            return fetchText(params[0], params.length > 1 ? params[1] : AppConfig.teamCode);
        }
    }
}
