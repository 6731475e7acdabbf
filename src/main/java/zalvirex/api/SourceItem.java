/*
 * Holds one news source for two list screens: each constructor fills id and title plus one of the
 * three display fields, and the other two keep their defaults (null logo, resource 0, unchecked
 * "0").
 */
package zalvirex.api;

import android.graphics.Bitmap;

/**
 * One news source. The feed's side list shows its title with a bundled logo (logoResId) or a
 * downloaded one (logo, may be null); LinksSources shows its name with a check box that starts
 * from checked ("1" or "0").
 */
public class SourceItem {
    public String id;
    public String title;
    public Bitmap logo;
    /**
     * 0 means no bundled logo, so SourcesAdapter falls back to the logo bitmap.
     */
    public int logoResId = 0;
    public String checked = "0";

    public SourceItem(String id, String title, Bitmap logo) {
        this.id = id;
        this.title = title;
        this.logo = logo;
    }

    public SourceItem(String id, String title, int logoResId) {
        this.id = id;
        this.title = title;
        this.logoResId = logoResId;
    }

    public SourceItem(String id, String title, String checked) {
        this.id = id;
        this.title = title;
        this.checked = checked;
    }
}
