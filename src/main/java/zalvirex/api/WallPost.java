package zalvirex.api;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * Plain holder for one wall item. Its fields are set either directly or through the full
 * constructor.
 */
public class WallPost {
    public String author;
    public String body;
    public String date;
    public String photoUrl;
    public String title = "";
    public int likes = 0;
    public int textColor = Color.BLACK;
    public int borderColor = Color.GRAY;
    public int rating = 0;
    public int selectedIndex = -1;
    int kind = 1;
    public String status = "1";
    public String link;
    public String thumbUrl;
    public String videoUrl;
    int page = 0;
    JSONObject json;
    String extra = "";

    /**
     * Leaves author, body, link and the URL fields null, while title starts empty and status
     * starts as "1".
     */
    public WallPost() {}
    /**
     * The argument order puts date before author. rating, selectedIndex and status keep their
     * defaults. The JSONObject is stored by reference, not copied.
     */
    public WallPost(int kind, String date, String author, String body, String photoUrl, String title, int likes,
                    String link,String thumbUrl, int textColor, int borderColor, String videoUrl, int page, JSONObject jsonObject,String extra) {
        this.kind = kind;
        this.author = author;
        this.body = body;
        this.date = date;
        this.photoUrl = photoUrl;
        this.title = title;
        this.likes = likes;
        this.link = link;
        this.thumbUrl = thumbUrl;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.videoUrl = videoUrl;
        this.page = page;
        this.json = jsonObject;
        this.extra = extra;
    }
}
