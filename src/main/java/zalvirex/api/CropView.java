/*
 * Image view that draws an adjustable crop box over its picture and edits that box by touch. On
 * the first draw with a non-zero canvas, or after initialized is cleared, the box is reset to the
 * full view. Each reset adds a handle square in every corner and a minimum area inset one fifth
 * from each side. Touch-down picks a drag mode by hit-testing; moves clamp the finger and update
 * the box, handles and inner area together, all in view pixels.
 */
package zalvirex.api;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

public class CropView extends AppCompatImageView {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Rect cropRect;

    // Corners
    Point topLeft;
    /**
     * Used only by setupCropBox to build the box and handle rectangles.
     */
    Point topRight;
    Point bottomLeft;
    Point bottomRight;

    /**
     * Starting value only; the constructor replaces it with 30 dp in pixels, for example 60 at a
     * density of 2.0.
     */
    int handleSize = 30;
    Rect topLeftHandle;
    Rect topRightHandle;
    Rect bottomLeftHandle;
    Rect bottomRightHandle;

    // Current drag mode
    int dragMode = 0;

    // Minimum crop area the box can't shrink past
    Rect minArea;
    /**
     * Region inset by handleSize inside the box, where a press moves the whole box. It starts as
     * the empty rect (0,0,0,0), which containsPoint never matches, so a move only becomes possible
     * after a corner drag has set it.
     */
    Rect innerRect;

    // Offset of the minimum area relative to the crop box
    int offsetX;
    /**
     * Captured at the touch-down of a move as minArea's position relative to the box, so that
     * minArea travels with the box.
     */
    int offsetY;

    // Largest allowed position of the crop box
    int maxOffsetX;
    /**
     * View size minus box size at touch-down: the largest left and top values a moved box may take
     * while staying inside the view.
     */
    int maxOffsetY;

    /**
     * When false, the next onDraw with a non-zero canvas rebuilds the box from scratch; Crop
     * clears it after each rotation.
     */
    public boolean initialized;
    private final int strokeWidth;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#55ffffff"));

        // make sure we can handle keyboard focus
        setFocusable(true);

        topLeft = new Point(50,50);
        // getWidth() is still 0 here because the view has not been laid out yet; setupCropBox
        // replaces these points before they are used.
        topRight = new Point(getWidth()-50, 50);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        strokeWidth = (int) (2 * dm.density);
        handleSize  = (int) (30 * dm.density);
    }

    /**
     * Resets every rectangle for a view of the given size: the box covers the whole view and each
     * handle sits inside its corner. For a 1000 by 800 view the minimum area is (200,160,800,640),
     * so a corner drag cannot pull an edge past it.
     */
    public void setupCropBox(int width, int height) {

        //
        // Setup crop box
        //
        topLeft = new Point(0,0);
        topRight = new Point(width, 0);
        bottomLeft = new Point(0, height);
        bottomRight = new Point(width,height);

        cropRect = new Rect(topLeft.x, topLeft.y, topRight.x, bottomLeft.y);

        topLeftHandle = new Rect(topLeft.x , topLeft.y, topLeft.x+handleSize, topLeft.y+handleSize);
        topRightHandle = new Rect(topRight.x-handleSize , topRight.y, topRight.x, topRight.y+handleSize);
        bottomLeftHandle = new Rect(bottomLeft.x , bottomLeft.y-handleSize, bottomLeft.x+handleSize, bottomLeft.y);
        bottomRightHandle = new Rect(bottomRight.x-handleSize , bottomRight.y-handleSize, bottomRight.x, bottomRight.y);

        // Minimum crop area
        minArea = new Rect(width/5, height/5, width-width/5, height-height/5);

        // Ref to inner window
        innerRect = new Rect(0,0, 0,0);

        // invalidate to trigger re-draw
        invalidate();

        return;
    }

    public Rect getCroppingBox() {
        return cropRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);


        // Setup waits for a canvas with a real size, so a draw before layout leaves initialized
        // false and the setup is retried on the next draw.
        if (canvas.getWidth()>0 && canvas.getHeight()>0 && !initialized) {
            initialized = true;
            setupCropBox(canvas.getWidth(), canvas.getHeight());
        }

        // Beyond this point the area outside the box is shaded with four rectangles. The left and
        // right strips span the full height, while the top and bottom strips span only between the
        // box's sides, so no area is darkened twice.
        if (!initialized) {
            return;
        }

        //
        // Draw shading
        //
        paint.setColor(Color.parseColor("#aa000000"));
        // left
        canvas.drawRect(0, 0, cropRect.left, canvas.getHeight(), paint);
        // right
        canvas.drawRect(cropRect.right, 0,  canvas.getWidth(), canvas.getHeight(), paint);
        // top
        canvas.drawRect(cropRect.left, 0,  cropRect.right, cropRect.top, paint);
        // bottom
        canvas.drawRect(cropRect.left, cropRect.bottom,  cropRect.right, canvas.getHeight(), paint);

        //
        // Draw crop box
        //
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor("#55ffffff"));
        canvas.drawRect(cropRect, paint);

        //
        // Draw crop handles
        //
        paint.setStyle(Paint.Style.FILL);
        // The shared paint stays in FILL style after this section, which the next frame's shading
        // relies on because it sets only the color.
        paint.setColor(Color.parseColor("#80ffffff"));
        canvas.drawRect(topLeftHandle, paint);
        canvas.drawRect(topRightHandle, paint);
        canvas.drawRect(bottomLeftHandle, paint);
        canvas.drawRect(bottomRightHandle, paint);

        return;
    }

    /**
     * Strict comparisons leave the edges out: for a handle at (0,0,60,60), x 0 and x 60 miss while
     * x 30 hits, and an empty rect never matches.
     */
    public boolean containsPoint(float x, float y, Rect rect) {
        if (x>rect.left && x < rect.left+rect.width() && y>rect.top && y<rect.top+rect.height()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean onTouchEvent (MotionEvent event) {

        //
        // Touch handling
        //
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        int moveX,moveY;

        switch(action) {
            case MotionEvent.ACTION_DOWN:

                // Modes are 0 for none, 1 to 4 for the top-left, top-right, bottom-left and
                // bottom-right handles, and 5 for moving the whole box. The checks run in order
                // and a later match overwrites an earlier one, so the inner area wins any overlap.
                dragMode = 0;

                if (containsPoint(x, y, topLeftHandle)) {
                    dragMode = 1;
                }

                if (containsPoint(x, y, topRightHandle)) {
                    dragMode = 2;
                }

                if (containsPoint(x, y, bottomLeftHandle)) {
                    dragMode = 3;
                }

                if (containsPoint(x, y, bottomRightHandle)) {
                    dragMode = 4;
                }

                if (containsPoint(x, y, innerRect)) {
                    dragMode = 5;
                    // The move bounds and minArea's offset are fixed at touch-down because a move
                    // never changes the box's size.
                    maxOffsetX = getWidth() - cropRect.width();
                    maxOffsetY = getHeight() - cropRect.height();
                    offsetX = minArea.left - cropRect.left;
                    offsetY = minArea.top - cropRect.top;
                }

                break;

            case MotionEvent.ACTION_UP:
                dragMode = 0;
                break;

            case MotionEvent.ACTION_MOVE:

                if (x<0) x=0;
                if (y<0) y=0;
                if (x >getWidth()) x=getWidth();
                if (y >getHeight()) y=getHeight();

                // Top Left
                if (dragMode == 1) {

                    // The top-left corner may not pass minArea's top-left corner; with a
                    // minArea.left of 200, a finger at x 350 is held at 200.
                    if (x>minArea.left) x=minArea.left;
                    if (y>minArea.top) y=minArea.top;

                    topLeftHandle.offsetTo(x, y);
                    topRightHandle.offsetTo(topRightHandle.left, y);
                    bottomLeftHandle.offsetTo(x, bottomLeftHandle.top);

                    cropRect.set(x, y, cropRect.right, cropRect.bottom);

                    innerRect.set(
                            cropRect.left+handleSize,
                            cropRect.top+handleSize,
                            cropRect.right-handleSize,
                            cropRect.bottom-handleSize
                    );
                    invalidate();
                }

                // Top Right
                if (dragMode == 2) {

                    if (x<minArea.right) x=minArea.right;
                    if (y>minArea.top) y=minArea.top;

                    topLeftHandle.offsetTo(topLeftHandle.left, y);
                    // Right-side handles are placed handleSize to the left of the edge so that
                    // they stay inside the box.
                    topRightHandle.offsetTo(x-handleSize, y);
                    bottomRightHandle.offsetTo(x-handleSize, bottomRightHandle.top);

                    cropRect.set(cropRect.left, y, x, cropRect.bottom);

                    innerRect.set(
                            cropRect.left+handleSize,
                            cropRect.top+handleSize,
                            cropRect.right-handleSize,
                            cropRect.bottom-handleSize
                    );

                    invalidate();
                }

                // Bottom Left
                if (dragMode == 3) {

                    if (x>minArea.left) x=minArea.left;
                    if (y<minArea.bottom) y=minArea.bottom;

                    topLeftHandle.offsetTo(x, topLeftHandle.top);
                    bottomLeftHandle.offsetTo(x, y-handleSize);
                    bottomRightHandle.offsetTo(bottomRightHandle.left, y-handleSize);

                    cropRect.set(x, cropRect.top, cropRect.right, y);

                    innerRect.set(
                            cropRect.left+handleSize,
                            cropRect.top+handleSize,
                            cropRect.right-handleSize,
                            cropRect.bottom-handleSize
                    );

                    invalidate();
                }

                // Bottom Right
                if (dragMode == 4) {

                    if (x<minArea.right) x=minArea.right;
                    if (y<minArea.bottom) y=minArea.bottom;

                    topRightHandle.offsetTo(x-handleSize, topRightHandle.top);
                    bottomLeftHandle.offsetTo(bottomLeftHandle.left, y-handleSize);
                    bottomRightHandle.offsetTo(x-handleSize, y-handleSize);

                    cropRect.set(cropRect.left, cropRect.top, x, y);

                    innerRect.set(
                            cropRect.left+handleSize,
                            cropRect.top+handleSize,
                            cropRect.right-handleSize,
                            cropRect.bottom-handleSize
                    );

                    invalidate();
                }

                // Inner Rect
                if (dragMode == 5) {
                    // Centres the box on the finger: a box 400 pixels wide with the finger at x
                    // 500 gets a left of 300, which is then held within 0 to maxOffsetX.
                    moveX = x-cropRect.width()/2;
                    moveY = y-cropRect.height()/2;

                    if (moveX < 0) moveX=0;
                    if (moveX > maxOffsetX) moveX=maxOffsetX;
                    if (moveY< 0) moveY=0;
                    if (moveY > maxOffsetY) moveY=maxOffsetY;

                    cropRect.offsetTo(moveX, moveY);
                    topLeftHandle.offsetTo(moveX, moveY);
                    topRightHandle.offsetTo(cropRect.right- handleSize, moveY);
                    bottomLeftHandle.offsetTo(moveX, cropRect.bottom-handleSize);
                    bottomRightHandle.offsetTo(cropRect.right-handleSize, cropRect.bottom-handleSize);

                    innerRect.offsetTo(moveX+handleSize, moveY+handleSize);
                    // Shifting minArea by the stored offsets keeps the corner limits in the same
                    // place relative to the moved box.
                    minArea.offsetTo(moveX+offsetX, moveY+offsetY);

                    invalidate();
                }

                break;
        }

        this.invalidate();

        // Consuming every event, including the down, keeps the move and up events of the gesture
        // coming to this view.
        return true;
    }

}
