/*
 * Builds and posts a notification for a pushed link as soon as the constructor runs, so creating
 * the object is the whole action. It saves the link to shared preferences first, then picks the
 * intent a tap opens and posts a big-text notification under a fixed id. When a picture is wanted,
 * a background thread fetches it and reposts the same builder with a big-picture style under that
 * id. The saved linkid is shared state: it lets the background step tell whether a newer push has
 * taken over.
 */
package zalvirex.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Posts the notification of a new link as soon as it is made. The link is kept in the
 * preferences linkid and linktitle, where the main screen picks it up; with showImage the link's
 * picture follows in the same notification once it has downloaded.
 */
public class LinkNotification {
    /**
     * Every post uses this id, so each new notification replaces the previous one, and the picture
     * update replaces the text version in place.
     */
    private static final int NOTIFICATION_ID = 1;

    public LinkNotification(int largeIconRes, int smallIconRes, int color, final NotificationManager manager,
                            Intent resultIntent, Intent launchIntent, boolean sound, Uri soundUri,
                            boolean showImage, final String linkId, Context context, final String message,
                            String title, String showPost, boolean singleLinkBrowser, final SharedPreferences prefs) {
        // Saved before any check, so a "0", empty or null id is also recorded; the image thread
        // later compares against this stored value.
        prefs.edit().putString("linkid", linkId).putString("linktitle", message).apply();

        // A link counts only when the id is non-null and neither "0" nor empty; otherwise a tap
        // opens launchIntent.
        boolean hasLink = linkId != null && !linkId.equals("0") && !linkId.equals("");
        resultIntent.putExtra("linkid", linkId);
        resultIntent.putExtra("sflag", showPost);
        resultIntent.putExtra("singlelinkbrowser", singleLinkBrowser);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and replaces
        // its extras with this link's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                hasLink ? resultIntent : launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = AppConfig.channelPrefix + "_links";
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true).setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title).setContentText(message)
                .setSmallIcon(smallIconRes)
                .setContentIntent(contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message));
        if (sound) {
            // The sound flag only chooses between two defaults values; when it is off, soundUri is
            // set as the notification's sound.
            builder.setDefaults(17);
        } else {
            builder.setDefaults(16);
            builder.setSound(soundUri);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(color);
            // decodeResource returns null when the resource is not a decodable bitmap, and the
            // large icon is then left unset.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconRes);
            if (largeIcon != null) builder.setLargeIcon(largeIcon);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Called before notify on every post; creating a channel whose id already exists does
            // not add a second one.
            manager.createNotificationChannel(new NotificationChannel(channelId, "Links", NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(NOTIFICATION_ID, builder.build());

        if (showImage && hasLink) {
            // For linkId "42" the request ends in "&lid=42"; this branch runs only when hasLink
            // holds, so linkId is non-null in the thread.
            final String imageUrl = AppConfig.notImgUrl + "&lid=" + linkId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap picture = download(imageUrl);
                    // A later push of any type changes linkid, and its notification stays.
                    if (picture == null || !linkId.equals(prefs.getString("linkid", ""))) return;
                    // Reuses the first post's builder, so title, tap intent and icons stay the
                    // same and only the style changes.
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
                    manager.notify(NOTIFICATION_ID, builder.build());
                }
            }).start();
        }
    }

    /**
     * Returns null on a non-200 status, on any exception, or when the bytes are not an image; the
     * connection is disconnected on every path once opened.
     */
    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = StreamUtils.open(url, AppConfig.teamCode);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
