package zalvirex.api;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * Plain holder for one item of the news links feed or of the search results. Its fields are set
 * either directly or through the full constructor.
 */
public class WallPost {
    public String title;
    public String source;
    public String linkId;
    public String prettyDate;
    public String date = "";
    public int logoResId = 0;
    public int textColor = Color.BLACK;
    public int secondaryTextColor = Color.GRAY;
    public int readFlag = 0;
    public int selectedIndex = -1;
    int kind = 1;
    public String status = "1";
    public String linkType;
    public String actionUrl;
    public String imageUrl;
    int impressionSent = 0;
    JSONObject json;
    String tapAction = "";

    /**
     * Leaves title, source, linkId, prettyDate, linkType and the URL fields null, while date
     * starts empty and status starts as "1".
     */
    public WallPost() {}
    /**
     * The argument order puts linkId before title. readFlag, selectedIndex and status keep their
     * defaults. The JSONObject is stored by reference, not copied.
     */
    public WallPost(int kind, String linkId, String title, String source, String prettyDate, String date, int logoResId,
                    String linkType,String actionUrl, int textColor, int secondaryTextColor, String imageUrl, int impressionSent, JSONObject jsonObject,String tapAction) {
        this.kind = kind;
        this.title = title;
        this.source = source;
        this.linkId = linkId;
        this.prettyDate = prettyDate;
        this.date = date;
        this.logoResId = logoResId;
        this.linkType = linkType;
        this.actionUrl = actionUrl;
        this.textColor = textColor;
        this.secondaryTextColor = secondaryTextColor;
        this.imageUrl = imageUrl;
        this.impressionSent = impressionSent;
        this.json = jsonObject;
        this.tapAction = tapAction;
    }
}
