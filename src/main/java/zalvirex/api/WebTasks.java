/*
 * Looks up one info tag on the server in the background and then opens its page. `LoadUrlTask`
 * fetches the JSON at its url with `AppConfig.teamCode` and keeps only the first entry of the
 * reply's "infotags" array. On the main thread, that entry's id, title and hashtag go as extras to
 * `WallBotView`. Any missing piece along the way ends in an error message instead of the page.
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background loads started from taps on links in text.
 */
public class WebTasks {

    /**
     * Looks up an info tag with url (an infoTagsUrl query for one hashtag) and opens the first tag
     * of the reply in WallBotView. An empty reply or a failure shows a message instead.
     */
    public static class LoadUrlTask extends AsyncTask<Void, Void, JSONObject> {
        private final Context context;
        private final String url;

        public LoadUrlTask(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Every step falls back to null: no reply, no "infotags" array, or an empty array
            // (optJSONObject(0) gives null). `onPostExecute` then treats null as a failed load.
            JSONObject reply = new JsonFetcher().fetchJson(url, AppConfig.teamCode);
            JSONArray tags = reply == null ? null : reply.optJSONArray("infotags");
            return tags == null ? null : tags.optJSONObject(0);
        }

        @Override
        protected void onPostExecute(JSONObject tag) {
            // A tag without "id" counts as a failure too, since `WallBotView` needs the id as its
            // "item" extra.
            if (tag == null || !tag.has("id")) {
                AppUtils.showMessage("Error retrieving data. Please try again", context);
                return;
            }
            Intent intent = new Intent(context, WallBotView.class);
            intent.putExtra("item", tag.optString("id"));
            intent.putExtra("title", tag.optString("t"));
            intent.putExtra("htag", tag.optString("htag"));
            // Android requires `FLAG_ACTIVITY_NEW_TASK` when `startActivity` is called from a
            // context that is not an Activity.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
