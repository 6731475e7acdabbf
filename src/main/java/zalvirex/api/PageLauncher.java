/*
 * Starting the view intent is the constructor's whole job; the object keeps no state.
 */
package zalvirex.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page that it is given in the browser as soon as it is made.
 */
public class PageLauncher {

    public PageLauncher(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Required when context is not an Activity; starting an activity from such a context
        // without this flag throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
