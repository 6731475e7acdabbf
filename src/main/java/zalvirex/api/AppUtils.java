package zalvirex.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens: connectivity, messages, device identity.
 */
public class AppUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "";
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return androidId;
        }
    }
}
