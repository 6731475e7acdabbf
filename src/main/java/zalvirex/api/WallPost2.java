/*
 * Carries one item in public fields filled by one of two constructors. The long constructor sets
 * the wall fields and leaves the poll fields null. The short one sets the poll fields plus title
 * and linkUrl, and leaves the rest null or 0. Nothing here records which constructor was used, so
 * callers tell the kinds apart themselves. The JSON arrays and object are stored as given, so
 * changes made through either reference show in both.
 */
package zalvirex.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One wall entry (a post or an alert, by viewType) or one poll. WallFragment and FragmentWall_Reply
 * build the wall entries, and WallAdapter and FragmentWall_Reply show them; a poll keeps its title
 * in title and its link in linkUrl.
 */
public class WallPost2 {
    /**
     * For a poll this stays 0, because the poll constructor never sets it.
     */
    public int viewType;
    public String userId;
    public String username;
    public String mentions;
    /**
     * title is set only by the poll constructor and text only by the wall one; each stays null for
     * the other kind.
     */
    public String text, title;
    public String displayName;
    public String postId;
    public String postDate;
    public JSONArray subPosts;
    public String newFlag;
    public String style;
    public String likes;
    public String noLikes;
    public String myLike;
    public String pinnedFlag;
    public String postType;
    public String imageUrl;
    public String linkUrl;
    public String linkLabel;
    public String linkType;
    public String photoStatus;
    /**
     * An int, unlike the other flags, so for a poll it is 0 rather than null.
     */
    public int impressionState;
    /**
     * The same JSONObject the caller passed in, not a copy.
     */
    public JSONObject extras;
    public String alertFlag;
    public String rating;
    public String editable;
    public String editTimeout;
    public String editedFlag;
    public String starCount;
    public String starColor;
    public String verifiedFlag;
    public String verifiedColor;
    public String extraPostInfo;

    // A poll (PollsFragment).
    public String type;
    /**
     * Set only for polls; a wall entry's identifier is in postId.
     */
    public String id;
    public String voted;
    public JSONArray questions;
    public String suggestedBy;
    public String linkTitle;

    public WallPost2(int viewType, String userId, String username, String mentions, String text, String displayName,
                     String postId, String postDate, JSONArray subPosts, String newFlag, String style, String likes,
                     String noLikes, String myLike, String pinnedFlag, String postType, String imageUrl, String linkUrl,
                     String linkLabel, String linkType, String photoStatus, int impressionState, JSONObject extras,
                     String alertFlag, String rating, String editable, String editTimeout, String editedFlag,
                     String starCount, String starColor, String verifiedFlag, String verifiedColor, String extraPostInfo) {
        this.viewType = viewType;
        this.userId = userId;
        this.username = username;
        this.mentions = mentions;
        this.text = text;
        this.displayName = displayName;
        this.postId = postId;
        this.postDate = postDate;
        this.subPosts = subPosts;
        this.newFlag = newFlag;
        this.style = style;
        this.likes = likes;
        this.noLikes = noLikes;
        this.myLike = myLike;
        this.pinnedFlag = pinnedFlag;
        this.postType = postType;
        this.imageUrl = imageUrl;
        // The only field besides title that both constructors set.
        this.linkUrl = linkUrl;
        this.linkLabel = linkLabel;
        this.linkType = linkType;
        this.photoStatus = photoStatus;
        this.impressionState = impressionState;
        this.extras = extras;
        this.alertFlag = alertFlag;
        this.rating = rating;
        this.editable = editable;
        this.editTimeout = editTimeout;
        this.editedFlag = editedFlag;
        this.starCount = starCount;
        this.starColor = starColor;
        this.verifiedFlag = verifiedFlag;
        this.verifiedColor = verifiedColor;
        this.extraPostInfo = extraPostInfo;
    }

    /**
     * Poll form: every wall field keeps its default (null, or 0 for the ints).
     */
    public WallPost2(String type, String title, String id, String voted, JSONArray questions, String suggestedBy,
                     String linkTitle, String linkUrl) {
        this.type = type;
        this.title = title;
        this.id = id;
        this.voted = voted;
        this.questions = questions;
        this.suggestedBy = suggestedBy;
        this.linkTitle = linkTitle;
        this.linkUrl = linkUrl;
    }
}
