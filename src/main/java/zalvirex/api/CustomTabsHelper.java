/*
 * Collects the packages of every app that can open a web link and hands them to the Custom Tabs
 * support library, which makes the choice. The method keeps no state.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a browser that can show a link in a Custom Tab.
 */
public class CustomTabsHelper {

    /**
     * The package of the browser to bind to: the default browser when it supports Custom Tabs,
     * otherwise the first installed browser that does. Null when there is none.
     */
    public static String findCustomTabsPackage(Context context) {
        List<String> browsers = new ArrayList<String>();
        // Any http link works as the probe; it only asks which installed apps can view web pages.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, 0)) {
            browsers.add(info.activityInfo.packageName);
        }
        // The order of the collected packages decides which browser wins when the default one
        // offers no Custom Tabs service.
        return CustomTabsClient.getPackageName(context, browsers);
    }
}
