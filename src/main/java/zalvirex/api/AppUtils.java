/*
 * Static helpers that screens call directly, holding no state of their own. They cover network
 * state, toasts, and OK dialogs that may be requested from any thread. They also give a hashed
 * device id, dp-to-pixel conversion, HTML parsing across API levels, and string maps kept by Java
 * serialization in the app's private files. loadMap and saveMap read and replace a whole file,
 * while buildSourceParam and countChecked turn such a map into a comma list of keys or a count.
 * RequestTask sends a GET through StreamUtils on a background thread.
 */
package zalvirex.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: connectivity, messages, device identity, units, HTML,
 * maps kept in private files and small background requests.
 */
public class AppUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The device's time-zone id, sent as the tzone parameter. It runs during AppConfig's static
     * initialiser, so it takes no Context and reads nothing from AppConfig.
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * A stable hex hash of the device's ANDROID_ID, sent as the device id.
     */
    public static String getDeviceId(Context context) {
        // A SHA-1 digest is 20 bytes, so the id is 40 hex characters. Each byte prints as two
        // digits, e.g. -1 as ff and 10 as 0a.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is hashed as the empty string, so the result is still hex.
        if (androidId == null) androidId = "";
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // If hashing fails, the raw ANDROID_ID is returned instead.
            return androidId;
        }
    }

    /**
     * A dialog with the message and an OK button. With finishOnOk, OK also finishes the activity
     * that context is. It may be called from a worker thread: it then shows on the main thread.
     */
    public static void showAlert(final String message, final Context context, final boolean finishOnOk) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // A finishing activity can no longer host a dialog, so the alert is dropped.
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;
                new AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (finishOnOk && context instanceof Activity) ((Activity) context).finish();
                            }
                        })
                        .show();
            }
        };
        // On the main thread it shows at once; from any other thread it is posted to the main
        // looper.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run();
        else new Handler(Looper.getMainLooper()).post(show);
    }

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Rounded to the nearest pixel.
     */
    public static int dpToPx(int dp, Context context) {
        // For example, 3 dp at density 1.5 is 4.5 px, which rounds to 5.
        return Math.round(dpToPx((float) dp, context));
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // The two-argument form exists from API 24. Older devices use the deprecated form, which
        // parses the same legacy way.
        if (Build.VERSION.SDK_INT >= 24) return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * Reads a map that saveMap wrote to the private file fileName. A missing or unreadable file
     * gives an empty map.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> loadMap(Context context, String fileName) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(fileName));
            // The cast is unchecked, so a file holding a map of other types fails only when its
            // entries are used.
            return (HashMap<String, String>) in.readObject();
        } catch (FileNotFoundException e) {
            // A file that was never written is the normal first-run case and is not logged.
            return new HashMap<String, String>();
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<String, String>();
        } finally {
            try {
                // Closing the object stream also closes the file stream beneath it; close errors
                // are ignored.
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the whole map to the private file fileName, replacing it. Java serialization keeps
     * keys whose value is null.
     */
    public static void saveMap(HashMap<String, String> map, Context context, String fileName) {
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            // A null map is written as an empty one, so loadMap later returns an empty map rather
            // than null.
            out.writeObject(map == null ? new HashMap<String, String>() : map);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The keys whose value equals value, joined with commas ("" for a null or empty map).
     */
    public static String buildSourceParam(HashMap<String, String> map, String value) {
        StringBuilder ids = new StringBuilder();
        if (map == null) return "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // equals is called on value, so null values in the map never match. For example, {a=1,
            // b=0, c=1} with "1" gives "a,c" or "c,a", in HashMap order.
            if (value.equals(entry.getValue())) {
                // A comma goes before every key except the first.
                if (ids.length() > 0) ids.append(',');
                ids.append(entry.getKey());
            }
        }
        return ids.toString();
    }

    /**
     * The number of entries whose value is "1".
     */
    public static int countChecked(HashMap<String, String> map) {
        int count = 0;
        if (map == null) return 0;
        for (String value : map.values()) {
            // For example, {a=1, b=0, c=null} counts 1.
            if ("1".equals(value)) count++;
        }
        return count;
    }

    public static void copyToClipboard(Context context, String text, String message) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The message is shown even when no clipboard service is available.
        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        showMessage(message, context);
    }

    /**
     * Inclusive on both ends.
     */
    public static int randomInt(int min, int max) {
        // For example, min 1 and max 6 give nextInt(6), which is 0 to 5, plus 1, so 1 to 6. If max
        // is below min, the bound is not positive and nextInt throws.
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * True when the layout layoutRes, as picked for this device, holds the side list of sources
     * (listView0) that large layouts add.
     */
    public static boolean hasSourcesList(int layoutRes, Context context) {
        try {
            // Inflates the whole layout just to look for the view; any inflation error counts as
            // no list.
            return LayoutInflater.from(context).inflate(layoutRes, null, false).findViewById(R.id.listView0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lets only letters and digits into a nickname.
     */
    public static InputFilter inputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = new StringBuilder();
            boolean changed = false;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (Character.isLetterOrDigit(c)) kept.append(c);
                else changed = true;
            }
            // Returning null keeps the typed text unchanged. Otherwise the kept characters replace
            // it, e.g. a pasted "ab-c d" becomes "abcd".
            return changed ? kept.toString() : null;
        }
    };

    /**
     * Fire and forget: a GET of params[0] with params[1] as the Team-Selector. The reply and any
     * failure are ignored.
     */
    public static class RequestTask extends AsyncTask<String, Void, String> {

        public RequestTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Without a second parameter, the AppConfig.teamCode current when the task runs is
            // used.
            return StreamUtils.fetchText(params[0], params.length > 1 ? params[1] : AppConfig.teamCode);
        }
    }
}
