package zalvirex.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for an ad network's banner placement view (SearchableActivity's adplacementboxview);
 * the network's SDK is served by no registry. It never delivers an ad: load only records the
 * placement and the view stays empty and hidden.
 */
public class GoAheadAdBPlacement extends FrameLayout {

    String placement = "";

    public GoAheadAdBPlacement(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    public void load(String placement, int frequency) {
        this.placement = placement;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
