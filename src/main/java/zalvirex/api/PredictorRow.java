/*
 * Holds one entry of the top predictors' ranking as plain public strings copied from the feed,
 * with no parsing or checks; rank and hit count stay text, so any sorting or arithmetic needs a
 * parse first.
 */
package zalvirex.api;

/**
 * One row of the top predictors' ranking (TopPredictors).
 */
public class PredictorRow {

    public String id;
    public String nickname;
    public String position;
    public String hits;
    /** "1" on the user's own row. */
    public String isMe;

    /** The last three values are not part of the ranking's feed; TopPredictors passes "". */
    public PredictorRow(String id, String nickname, String position, String hits, String isMe,
            String unused1, String unused2, String unused3) {
        this.id = id;
        this.nickname = nickname;
        this.position = position;
        this.hits = hits;
        this.isMe = isMe;
    }
}
