/*
 * A plain holder filled once by its constructor, with package-visible fields that the list code
 * reads directly. Beside the parsed values, it keeps kind, page and the raw JSON object as the
 * caller passes them.
 */
package zalvirex.api;

import org.json.JSONObject;

/**
 * One info tag of the info tags list: its type (btype), id, title, hashtag, icon, date and
 * popularity, as the list's JSON gives them.
 */
public class InfoTag {
    int kind;
    String type;
    String id;
    String title;
    String hashtag;
    String icon;
    String date;
    String popularity;
    int page;
    JSONObject json;

    public InfoTag(int kind, String type, String id, String title, String hashtag, String icon, String date, String popularity, int page, JSONObject json) {
        this.kind = kind;
        this.type = type;
        this.id = id;
        this.title = title;
        this.hashtag = hashtag;
        this.icon = icon;
        this.date = date;
        this.popularity = popularity;
        this.page = page;
        this.json = json;
    }
}
