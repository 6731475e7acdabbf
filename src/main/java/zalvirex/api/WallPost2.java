package zalvirex.api;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One wall entry (a post or an alert, by viewType) or one poll. WallAdapter and FragmentWall_Reply
 * read the same wall constructor arguments under two sets of names, so each argument is kept
 * under both.
 */
public class WallPost2 {
    public int viewType;
    public String userId;
    public String username, nickName;
    public String mentions;
    public String text, title;
    public String displayName, body;
    public String postId;
    public String postDate, date;
    public JSONArray subPosts;
    public String newFlag, numPosts;
    public String style, bodyLocked;
    public String likes;
    public String noLikes;
    public String myLike;
    public String pinnedFlag;
    public String postType;
    public String imageUrl, postImage;
    public String linkUrl, postUrl;
    public String linkLabel, urlTitle;
    public String linkType, urlType;
    public String photoStatus, postAudio;
    public int impressionState;
    public JSONObject extras;
    public String alertFlag, isAlert;
    public String rating, myRep;
    public String editable;
    public String editTimeout;
    public String editedFlag, editFlag;
    public String starCount, myStar;
    public String starColor, myStarColor;
    public String verifiedFlag, verifiedUser;
    public String verifiedColor, verifyColor;
    public String extraPostInfo, postText;

    // A poll (PollsFragment).
    public String type;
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
        this.username = this.nickName = username;
        this.mentions = mentions;
        this.text = this.title = text;
        this.displayName = this.body = displayName;
        this.postId = postId;
        this.postDate = this.date = postDate;
        this.subPosts = subPosts;
        this.newFlag = this.numPosts = newFlag;
        this.style = this.bodyLocked = style;
        this.likes = likes;
        this.noLikes = noLikes;
        this.myLike = myLike;
        this.pinnedFlag = pinnedFlag;
        this.postType = postType;
        this.imageUrl = this.postImage = imageUrl;
        this.linkUrl = this.postUrl = linkUrl;
        this.linkLabel = this.urlTitle = linkLabel;
        this.linkType = this.urlType = linkType;
        this.photoStatus = this.postAudio = photoStatus;
        this.impressionState = impressionState;
        this.extras = extras;
        this.alertFlag = this.isAlert = alertFlag;
        this.rating = this.myRep = rating;
        this.editable = editable;
        this.editTimeout = editTimeout;
        this.editedFlag = this.editFlag = editedFlag;
        this.starCount = this.myStar = starCount;
        this.starColor = this.myStarColor = starColor;
        this.verifiedFlag = this.verifiedUser = verifiedFlag;
        this.verifiedColor = this.verifyColor = verifiedColor;
        this.extraPostInfo = this.postText = extraPostInfo;
    }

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
