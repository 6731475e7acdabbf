/*
 * An AsyncTask whose background step is empty, so execute only schedules onPostExecute on the UI
 * thread. There it starts WallBotView with the id, title and hashtag as the extras "item", "title"
 * and "htag".
 */
package zalvirex.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

/**
 * Opens an info tag's page, WallBotView, which loads the tag by its id and shows the hashtag and
 * title in its header. The page does its own loading, so the task has no work off the UI thread.
 */
public class EventDetailTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final String id;
    private final String title;
    private final String hashtag;

    /**
     * tagType is accepted but not stored.
     */
    public EventDetailTask(Context context, String id, String tagType, String title, String hashtag) {
        this.context = context;
        this.id = id;
        this.title = title;
        this.hashtag = hashtag;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Intent intent = new Intent(context, WallBotView.class);
        intent.putExtra("item", id);
        intent.putExtra("title", title);
        intent.putExtra("htag", hashtag);
        // A Context that is not an Activity has no task to start into, so Android requires
        // FLAG_ACTIVITY_NEW_TASK in that case.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
