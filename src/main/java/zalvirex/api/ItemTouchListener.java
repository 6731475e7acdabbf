/*
 * Every touch the list sees goes through onInterceptTouchEvent into a GestureDetector. A completed
 * single tap makes the detector return true, which fires onItemClick for the row under the event.
 * Long presses are reported from the detector's own onLongPress. Because the interceptor always
 * returns false, the list never hands the gesture to onTouchEvent, so scrolling and the rows' own
 * views behave as usual.
 */
package zalvirex.api;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns taps and long presses on the rows of a RecyclerView into callbacks with the row's
 * adapter position. Scrolling is left to the list.
 */
public class ItemTouchListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final GestureDetector gestureDetector;
    private ItemClickCallback itemClickCallback;

    /**
     * Delegates to the private constructor, then stores the callback. The gesture callbacks read
     * the field only when an event arrives, so setting it afterwards is enough.
     */
    public ItemTouchListener(Context context, RecyclerView recyclerView, ItemClickCallback callback) {
        this(context, recyclerView);
        this.itemClickCallback = callback;
    }

    private ItemTouchListener(Context context, final RecyclerView recyclerView) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes gestureDetector.onTouchEvent report true for the up
                // event that ends a tap. A drag or a long press ends another way and gives false.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // child is null for a press between or below rows. NO_POSITION comes up for a row
                // that is being removed or not yet laid out; both cases are ignored.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child == null) return;
                int position = recyclerView.getChildAdapterPosition(child);
                if (position == RecyclerView.NO_POSITION) return;
                if (itemClickCallback != null) itemClickCallback.onItemLongClick(child, position);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        boolean tapped = gestureDetector.onTouchEvent(e);
        // The row is looked up for every event but used only when the event ended a tap.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && tapped) {
            int position = recyclerView.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                if (itemClickCallback != null) itemClickCallback.onItemClick(child, position);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
