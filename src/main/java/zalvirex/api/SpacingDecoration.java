/*
 * Adds vertical gaps to RecyclerView rows. The 4 dp are converted to pixels once, and each row's
 * offsets depend on its adapter position.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves 4 dp above the first row and below every row of a vertical list.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacingDecoration(Context context) {
        space = AppUtils.dpToPx(4, context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The top gap goes only on position 0, so neighbouring rows share one 4 dp gap instead of
        // two.
        outRect.set(0, parent.getChildAdapterPosition(view) == 0 ? space : 0, 0, space);
    }
}
