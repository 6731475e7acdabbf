/*
 * Colours a mention with the primary colour read at construction and keeps its data string as
 * given.
 */
package zalvirex.api;

import android.text.style.ForegroundColorSpan;

/**
 * Marks an @mention in the text being written, in the primary colour, and carries the mentioned
 * user's data ("mentionId|nickname|@userName") for the post's mentions field.
 */
public class MentionSpan extends ForegroundColorSpan {
    /** The data given to the constructor; the reply screen and the new post screen read it. */
    public final String mentionData;

    public MentionSpan(String data) {
        super(AppConfig.colorPrimary);
        this.mentionData = data;
    }
}
