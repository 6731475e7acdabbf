/*
 * Receives Firebase Cloud Messaging callbacks. New tokens are saved locally and reported to the
 * backend, and incoming data messages update shared counters in AppConfig and raise notifications.
 * onNewToken hands the token to registerToken, which stores it under "fcmtoken" and then sends a
 * registration request through sendRequest. onMessageReceived drops messages until the welcome
 * terms flag is non-empty. It then uses the collapse key as the message type to set AppConfig
 * counters, nickname fields or a target, broadcasts a local tab-refresh intent, and finally calls
 * showNotification with that type. showNotification hands links_update to LinkNotification and
 * builds the other recognised types itself, posting them under id 1.
 */
package www.ufovideonewslinks.com;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import zalvirex.api.AppConfig;
import zalvirex.api.AppUtils;
import zalvirex.api.LinkNotification;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class FCMListenerService extends FirebaseMessagingService {
	
	/**
	 * Recomputed at the start of each links_update notification from the per-source filter in
	 * AppConfig.savedSources; no other branch reads it.
	 */
	boolean shouldNotify=true;
	
	@Override
    public void onNewToken(String token) {
        Log.d("MyGcmListenerService", "Refreshed token");

        registerToken(token, this);
	    
    }
	
	/**
	 * The token is stored before URL encoding runs, so it stays saved even if encoding throws.
	 * deviceID and registrationID are URL-encoded as UTF-8, while versionCode and the SDK level
	 * are appended as they are.
	 */
	private void registerToken(final String token, Context context) {
        try {
            // quick save
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("fcmtoken", token).apply();
            Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
            // Example: the query reads
            // ?deviceID=<id>&registrationID=<token>&vcode=<versionCode>&osver=<SDK_INT>, and a ':'
            // inside the token is sent as %3A.
            sendRequest(MyApplicationVariables.storeDeviceUrl + "?deviceID="
                    + URLEncoder.encode(AppUtils.getDeviceId(context), "UTF-8")
                    + "&registrationID=" + URLEncoder.encode(token, "UTF-8")+"&vcode="+MyApplicationVariables.versionCode+"&osver="+android.os.Build.VERSION.SDK_INT);

        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch is not reached in practice; if it
            // were, the token would stay saved but no request would go out.
            e.printStackTrace();
        }
    }
	
	/**
	 * Passes the full URL and MyApplicationVariables.team as the two arguments to
	 * AppUtils.RequestTask.execute; no result or error from the request is read here.
	 */
	private static void sendRequest(String urlStr) {
		AppUtils.RequestTask send = new AppUtils.RequestTask();
		send.execute(new String[] { urlStr, MyApplicationVariables.team });
    }
	
	/**
	 * Runs for each FCM message. The terms flag is loaded before the early return, and AppConfig
	 * values are set before the updatetabs broadcast so receivers see the new values. The
	 * notification is raised last.
	 */
	@Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();

        Map<String, String> data = message.getData();
        
        // The welcometermsaccepted preference is read only while the in-memory value is null or
        // empty, so once it holds a value, later messages skip the lookup.
        if (AppConfig.termsAccepted==null || AppConfig.termsAccepted.length()==0) {
        	AppConfig.termsAccepted=PreferenceManager.getDefaultSharedPreferences(this).getString("welcometermsaccepted", "");
	    }

        if (data != null) {
        	// Until the terms are accepted, every data message stops here: no counter, broadcast
        	// or notification.
        	if (AppConfig.termsAccepted.equals("")) return;
        	// Each counter is set only for its own collapse key, and only when count is present
        	// and not "0". A count of "0" leaves the old value in place rather than clearing it.
        	// Example: forum_update with count "3" sets forumCount to "3".
        	if (message.getCollapseKey()!=null && message.getCollapseKey().equals("polls_update")) 
        		if (data.containsKey("count") && !data.get("count").equals("0")) AppConfig.pollsCount=data.get("count");
        	if (message.getCollapseKey()!=null && message.getCollapseKey().equals("forum_update")) 
        		if (data.containsKey("count") && !data.get("count").equals("0")) AppConfig.forumCount=data.get("count");
        	if (message.getCollapseKey()!=null && message.getCollapseKey().equals("wall_update")) 
        		if (data.containsKey("count") && !data.get("count").equals("0")) AppConfig.wallCount=data.get("count");
        	if (message.getCollapseKey()!=null && message.getCollapseKey().equals("lineup_update")) 
        		if (data.containsKey("count") && !data.get("count").equals("0")) AppConfig.lineupCount=data.get("count");
        	// "0" means no link or source. lid and fid replace it only when present and non-zero,
        	// while sflag is copied as sent, even "0" or empty.
        	String linkid="0"; String srcid="0"; String showpost="0";
        	if (data.containsKey("lid") && !data.get("lid").equals("0")) {
        		linkid=data.get("lid");
        	}
        	if (data.containsKey("fid") && !data.get("fid").equals("0")) {
        		srcid=data.get("fid");
        	}
        	if (data.containsKey("sflag")) {
        		showpost=data.get("sflag");
        	}
        	// This is the same per-source rule as in showNotification, so change both together.
        	// Example: with fid "12" and savedSources {"12":"0"}, linksCount becomes "0".
        	// With {"12":"1"}, or with no entry for "12", the sent count is kept.
        	if (message.getCollapseKey()!=null && message.getCollapseKey().equals("links_update")) 
        		if (data.containsKey("count") && !data.get("count").equals("0")) {
        			AppConfig.linksCount= data.get("count");
        			if (AppConfig.savedSources==null) AppConfig.linksCount=data.get("count");
            		else if (AppConfig.savedSources.size()>0)  {
	        			if (AppConfig.savedSources.containsKey(srcid)) {
	        				if (AppConfig.savedSources.get(srcid).equals("1")) {
	        					AppConfig.linksCount=data.get("count");
	        				} else  AppConfig.linksCount="0";
	        			} else AppConfig.linksCount=data.get("count");
	        		} else AppConfig.linksCount=data.get("count");
        		}
        	// target stays empty unless the message is free_text with a non-empty target;
        	// showNotification uses it to pick the fragment extra.
        	String target="";
        	if (message.getCollapseKey()!=null && message.getCollapseKey().equals("free_text")) 
        		if (data.containsKey("target") && !data.get("target").equals("")) {
        			target=data.get("target");
        		}
        	
        	// The nickname fields are cleared on every message, so a message of any other type
        	// clears an earlier nickname request.
        	AppConfig.nicknameRequested=0; AppConfig.nicknamePayload="";
        	if (message.getCollapseKey()!=null && message.getCollapseKey().equals("nickname_update")) {
        		AppConfig.nicknameRequested=1;
        		// payload is taken as sent and is null when the message has no payload key.
        		AppConfig.nicknamePayload=data.get("payload");
        		// Broadcast failures are swallowed so the tab update and the notification still
        		// run.
        		try {
	        		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("push.not.received.nicknamerequest"));
	        	} catch(Exception e) {
	        		
	        	}
        	}
        	
        	// Sent for every accepted message, whatever its type, after the counters above have
        	// changed.
        	try {
        		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("push.not.received.updatetabs"));
        	} catch(Exception e) {
        		
        	}
        	
            // The value of getCollapseKey() is passed as the type. showNotification compares it
            // against the same strings used above; a message with no type shows no notification.
            if (message.getCollapseKey()!=null) showNotification(data.get("payload"), message.getCollapseKey(), linkid, srcid, showpost, target);
        }

    }
	
	/**
	 * Picks a branch by exact match on type. Any type other than links_update, wall_update,
	 * polls_update, lineup_update and free_text shows nothing; nickname_update is one such type.
	 * The four builder branches share one sequence: clear linkid and linktitle, check a switch,
	 * build on channel channelPrefix plus a suffix, set sound, title, text, tap intent, big text
	 * and icons, create the channel on Android 8+, then notify under id 1.
	 */
	private void showNotification(String pushMessage, String type, String linkid, String srcid, String showpost, String target) {
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		if (type.equals("links_update")) {
			// A source is muted only when savedSources is non-empty, has an entry for srcid, and
			// that entry is not "1". Example: a message without fid has srcid "0"; with no "0"
			// entry it still notifies.
			shouldNotify=true;
			if (AppConfig.savedSources==null) shouldNotify=true;
			else if (AppConfig.savedSources.size()>0)  {
    			if (AppConfig.savedSources.containsKey(srcid)) {
    				if (AppConfig.savedSources.get(srcid).equals("1")) {
    					shouldNotify=true;
    				} else shouldNotify=false;
    			} else shouldNotify=true;
    		} else shouldNotify=true;
			// pushnots is the general switch and counts as on when it was never stored.
			if (prefs.getBoolean("pushnots", true) && shouldNotify) {
				// The two intents differ only in action, DEFAULT_ACTION versus OPENAPP_ACTION, so
				// they remain distinct Intents. CLEAR_TOP with SINGLE_TOP reuses a MainActivity
				// already on top, and NEW_TASK allows starting it from this service context.
				Intent resultIntent = new Intent(this, MainActivity.class);
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				resultIntent.setAction("DEFAULT_ACTION");
				
				Intent launchIntent = new Intent(this, MainActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				launchIntent.setAction("OPENAPP_ACTION");
				
				// An android.resource URI built from the package name, pointing at the pop sound
				// in res/raw.
				Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" +R.raw.pop);
				
				// Hands all link-notification work to LinkNotification: both icons, accent colour,
				// the sound and image preferences, link id, message, app name, showpost, the
				// single-link-browser preference and prefs itself.
				new LinkNotification(R.drawable.icon50, R.drawable.sicon50,
					ContextCompat.getColor(this, R.color.noticonback),
					mNotificationManager, resultIntent, launchIntent,
					prefs.getBoolean("pushnotssound", true),
					soundUri, prefs.getBoolean("pushnotsimg", true),
					linkid, this, pushMessage, getResources().getString(R.string.app_name),
					showpost, prefs.getBoolean("singlelinkbrowser", true), prefs);
			}
		}
		
		if (type.equals("wall_update")) {
			// linkid and linktitle are cleared even when wall notifications are switched off.
			if (prefs!=null) {
				prefs.edit()
				.putString("linkid", "")
				.apply();
				prefs.edit()
				.putString("linktitle", "")
				.apply();
			}
			if (prefs.getBoolean("pushnotswall", true)) {
				// The channel id here must match the one given to the NotificationChannel created
				// below.
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, AppConfig.channelPrefix+"_links_wall")
						.setAutoCancel(true).setTicker(pushMessage)
						.setWhen(System.currentTimeMillis());
				// With sound enabled, the builder takes defaults 17; otherwise it takes defaults
				// 16 and the bundled pop sound is set explicitly.
				if (prefs.getBoolean("pushnotssound", true)) {
					notificationBuilder.setDefaults(17);
				}
				else {
					notificationBuilder.setDefaults(16);
					Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" +R.raw.pop);
					notificationBuilder.setSound(soundUri);
				}
				notificationBuilder.setContentTitle(getResources().getString(R.string.app_name_wall)).setContentText(pushMessage);

				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				
				notificationIntent.putExtra("fragment", "wall");
				
				// Every branch uses request code 0 and a MainActivity intent with no action. These
				// PendingIntents therefore match, and FLAG_UPDATE_CURRENT makes the newest extras
				// replace the old ones. FLAG_IMMUTABLE stops the intent from being filled in when
				// it is sent.
				PendingIntent intent = PendingIntent.getActivity(this, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notificationBuilder.setContentIntent(intent);
				// BigTextStyle lets the whole message show when the notification is expanded.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.setBigContentTitle(getResources().getString(R.string.app_name_wall));
					style.bigText(pushMessage);
					notificationBuilder.setStyle(style);
				}
			
				// From Lollipop on, the accent colour and the large app icon are added; older
				// versions get only the small icon.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					notificationBuilder.setColor(ContextCompat.getColor(this, R.color.noticonback));
					// A message containing "mentioned", or the second escaped phrase, gets the
					// chat bubble icon; any other wall message gets the wall icon.
					if (pushMessage.contains("mentioned") || pushMessage.contains("\u03b1\u03bd\u03ad\u03c6\u03b5\u03c1\u03b5"))
						notificationBuilder.setSmallIcon(R.drawable.ic_chat_bubble_white_24dp);
					else notificationBuilder.setSmallIcon(R.drawable.ic_wall_white_24dp);
					// icon50 must be a BitmapDrawable, or this cast throws ClassCastException.
					notificationBuilder.setLargeIcon(((BitmapDrawable) ContextCompat
							.getDrawable(this, R.drawable.icon50)).getBitmap());
				}
				else {
					if (pushMessage.contains("mentioned") || pushMessage.contains("\u03b1\u03bd\u03ad\u03c6\u03b5\u03c1\u03b5"))
						notificationBuilder.setSmallIcon(R.drawable.ic_chat_bubble_white_24dp);
					else notificationBuilder.setSmallIcon(R.drawable.ic_wall_white_24dp);
					
				}
				
				// From Android 8 on, a notification posted to a channel id that does not exist is
				// not shown, so the channel is created before notify. Repeating the call with the
				// same id on later messages is allowed.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			        int importance = NotificationManager.IMPORTANCE_DEFAULT;
			        NotificationChannel notificationChannel = new NotificationChannel(AppConfig.channelPrefix+"_links_wall", "Wall", importance);
			        mNotificationManager.createNotificationChannel(notificationChannel);
			    }
				
				// Id 1 is shared by the wall, polls, lineup and free-text branches, so each new
				// one replaces whichever of them is showing.
				mNotificationManager.notify(1, notificationBuilder.build());
			}
		}
		
		if (type.equals("polls_update")) {
			if (prefs!=null) {
				prefs.edit()
				.putString("linkid", "")
				.apply();
				prefs.edit()
				.putString("linktitle", "")
				.apply();
			}
			// Polls have their own switch, pushnotspoll, which is on when never stored.
			if (prefs.getBoolean("pushnotspoll", true)) {
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, AppConfig.channelPrefix+"_links_polls")
						.setAutoCancel(true).setTicker(pushMessage)
						.setWhen(System.currentTimeMillis());
				if (prefs.getBoolean("pushnotssound", true)) {
					notificationBuilder.setDefaults(17);
				}
				else {
					notificationBuilder.setDefaults(16);
					Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" +R.raw.pop);
					notificationBuilder.setSound(soundUri);
				}
				notificationBuilder.setContentTitle(getResources().getString(R.string.app_name_polls)).setContentText(pushMessage);

				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				
				notificationIntent.putExtra("fragment", "polls");
				
				PendingIntent intent = PendingIntent.getActivity(this, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notificationBuilder.setContentIntent(intent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.setBigContentTitle(getResources().getString(R.string.app_name_polls));
					style.bigText(pushMessage);
					notificationBuilder.setStyle(style);
				}
			
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					notificationBuilder.setColor(ContextCompat.getColor(this, R.color.noticonback));
					notificationBuilder.setSmallIcon(R.drawable.tab_polls_24dp_white);
					notificationBuilder.setLargeIcon(((BitmapDrawable) ContextCompat
							.getDrawable(this, R.drawable.icon50)).getBitmap());
				}
				else notificationBuilder.setSmallIcon(R.drawable.tab_polls_24dp_white);
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			        int importance = NotificationManager.IMPORTANCE_DEFAULT;
			        NotificationChannel notificationChannel = new NotificationChannel(AppConfig.channelPrefix+"_links_polls", "Polls", importance);
			        mNotificationManager.createNotificationChannel(notificationChannel);
			    }
				
				mNotificationManager.notify(1, notificationBuilder.build());
			}
		}
		
		if (type.equals("lineup_update")) {
			if (prefs!=null) {
				prefs.edit()
				.putString("linkid", "")
				.apply();
				prefs.edit()
				.putString("linktitle", "")
				.apply();
			}
			// Lineup uses the general pushnots switch rather than a dedicated one.
			if (prefs.getBoolean("pushnots", true)) {
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, AppConfig.channelPrefix+"_links_ratelineup")
						.setAutoCancel(true).setTicker(pushMessage)
						.setWhen(System.currentTimeMillis());
				if (prefs.getBoolean("pushnotssound", true)) {
					notificationBuilder.setDefaults(17);
				}
				else {
					notificationBuilder.setDefaults(16);
					Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" +R.raw.pop);
					notificationBuilder.setSound(soundUri);
				}
				notificationBuilder.setContentTitle(getResources().getString(R.string.app_name_lineup)).setContentText(pushMessage);

				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				
				notificationIntent.putExtra("fragment", "lineup");
				
				PendingIntent intent = PendingIntent.getActivity(this, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notificationBuilder.setContentIntent(intent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.setBigContentTitle(getResources().getString(R.string.app_name_lineup));
					style.bigText(pushMessage);
					notificationBuilder.setStyle(style);
				}
			
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					notificationBuilder.setColor(ContextCompat.getColor(this, R.color.noticonback));
					notificationBuilder.setSmallIcon(R.drawable.tab_lineup_24dp_5white);
					notificationBuilder.setLargeIcon(((BitmapDrawable) ContextCompat
							.getDrawable(this, R.drawable.icon50)).getBitmap());
				}
				else notificationBuilder.setSmallIcon(R.drawable.tab_lineup_24dp_5white);
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			        int importance = NotificationManager.IMPORTANCE_DEFAULT;
			        NotificationChannel notificationChannel = new NotificationChannel(AppConfig.channelPrefix+"_links_ratelineup", "RateLineup", importance);
			        mNotificationManager.createNotificationChannel(notificationChannel);
			    }
				
				mNotificationManager.notify(1, notificationBuilder.build());
			}
		}
		
		if (type.equals("free_text")) {
			if (prefs!=null) {
				prefs.edit()
				.putString("linkid", "")
				.apply();
				prefs.edit()
				.putString("linktitle", "")
				.apply();
			}
			if (prefs.getBoolean("pushnots", true)) {
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, AppConfig.channelPrefix+"_links_freetext")
						.setAutoCancel(true).setTicker(pushMessage)
						.setWhen(System.currentTimeMillis());
				if (prefs.getBoolean("pushnotssound", true)) {
					notificationBuilder.setDefaults(17);
				}
				else {
					notificationBuilder.setDefaults(16);
					Uri soundUri = Uri.parse("android.resource://" + this.getPackageName() + "/" +R.raw.pop);
					notificationBuilder.setSound(soundUri);
				}
				notificationBuilder.setContentTitle(getResources().getString(R.string.app_name)).setContentText(pushMessage);

				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				
				// With no target, the intent opens MainActivity without extras. freemsg carries
				// the message only when sflag was "1", and is an empty string otherwise.
				if (target!=null && !target.equals("")) {
					notificationIntent.putExtra("fragment", target);
					if (showpost.equals("1")) notificationIntent.putExtra("freemsg", pushMessage);
					else notificationIntent.putExtra("freemsg", "");
				}
				
				PendingIntent intent = PendingIntent.getActivity(this, 0,
						notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				notificationBuilder.setContentIntent(intent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
					style.setBigContentTitle(getResources().getString(R.string.app_name));
					style.bigText(pushMessage);
					notificationBuilder.setStyle(style);
				}
			
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					notificationBuilder.setColor(ContextCompat.getColor(this, R.color.noticonback));
					notificationBuilder.setSmallIcon(R.drawable.ic_geninfo);
					notificationBuilder.setLargeIcon(((BitmapDrawable) ContextCompat
							.getDrawable(this, R.drawable.icon50)).getBitmap());
				}
				else notificationBuilder.setSmallIcon(R.drawable.ic_geninfo);
				
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			        int importance = NotificationManager.IMPORTANCE_DEFAULT;
			        NotificationChannel notificationChannel = new NotificationChannel(AppConfig.channelPrefix+"_links_freetext", "Alerts", importance);
			        mNotificationManager.createNotificationChannel(notificationChannel);
			    }
				
				mNotificationManager.notify(1, notificationBuilder.build());
			}
		}
	}
}
