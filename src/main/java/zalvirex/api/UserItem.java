/*
 * A plain public-field holder filled once by its constructor, which takes the mention id as a
 * number but stores it as text.
 */
package zalvirex.api;

/**
 * One user in a list: the users picker (Users) and the likes/dislikes lists (ViewLikesNoLikes).
 */
public class UserItem {
    /** The id a mention of this user carries, as text: "-1" marks a user who can't be picked. */
    public String mentionId;
    public String userId;
    public String userName;
    public String nickName;
    public String postId;
    public String extra;
    /** "1" for a like, "2" for a dislike. */
    public String likeType;

    public UserItem(int mentionId, String userId, String userName, String nickName, String postId, String extra, String likeType) {
        // Stored as text, so -1 becomes "-1", which UserListAdapter tests with equals rather than
        // a number comparison.
        this.mentionId = String.valueOf(mentionId);
        this.userId = userId;
        this.userName = userName;
        this.nickName = nickName;
        this.postId = postId;
        this.extra = extra;
        this.likeType = likeType;
    }
}
