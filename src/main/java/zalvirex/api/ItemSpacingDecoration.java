package zalvirex.api;

import android.content.Context;

/**
 * The same spacing as SpacingDecoration, under the name that FixturesList uses.
 */
public class ItemSpacingDecoration extends SpacingDecoration {

    public ItemSpacingDecoration(Context context) {
        super(context);
    }
}
