package zalvirex.api;

/**
 * One user in a list: the users picker (Users) and the likes/dislikes lists (ViewLikesNoLikes).
 */
public class UserItem {
    /** The picker's vote type, kept as text: "-1" marks a user who can't be picked. */
    public String voteType;
    public String userId;
    public String userName;
    public String nickName;
    public String postId;
    public String extra;
    /** "1" for a like, "2" for a dislike. */
    public String likeType;

    public UserItem(int voteType, String userId, String userName, String nickName, String postId, String extra, String likeType) {
        this.voteType = String.valueOf(voteType);
        this.userId = userId;
        this.userName = userName;
        this.nickName = nickName;
        this.postId = postId;
        this.extra = extra;
        this.likeType = likeType;
    }
}
