/*
 * Implements a movable sticker overlay: a RelativeLayout that inflates an image view plus corner
 * and edge handles, and lets touch drag, rotate, scale, stretch and delete it inside a
 * RelativeLayout parent. Every gesture edits one shared LayoutParams object (margins for position,
 * width and height for size) or the view's rotation. Each handle's ACTION_DOWN stores the finger
 * position and current geometry in shared fields that the same handle's later ACTION_MOVE events
 * read. While frozen is set, the body and handle listeners, delete, flips and tint leave position,
 * size and image unchanged. Colour is applied either as a tint rendered into a copy of the stored
 * base bitmap or as a colour filter on the shown drawable, and deletion resets the owning editor
 * activity's panels and selects the topmost remaining sticker.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.neoncamera.devilhorncamera.devileditor.R;
import com.neoncamera.devilhorncamera.devileditor.activities.StickerOperationActivity;

@SuppressLint({"ViewConstructor"})
public class StickerView extends RelativeLayout {
    public Context context;
    public ImageView delView;
    // Untinted base image; flips mirror it and tint() renders from it on every call, so it is the
    // source for later recolouring.
    public Bitmap bitmap;
    // Tinted copy made by tint(); it is non-null only after a tint has run, which is what
    // setBitmap() checks to decide whether to tint again.
    public Bitmap filteredBitmap;
    public LayoutParams layoutParams;
    // When true, the drag, handle, delete, flip and tint paths return before changing anything; it
    // is set through setFreeze().
    public boolean frozen = false;
    // Added to this layout's id in assignViewId() and incremented after each use, so successive
    // ids differ by one.
    public int idCounter;
    public int imageId;
    public LayoutInflater inflater;
    public ImageView clipartView;
    public ImageView rotateView;
    public ImageView scaleView;
    // Reused by every gesture with a different meaning: the finger-to-margin offset for a body
    // drag, the start finger position for the scale and edge handles (negated for the left and top
    // handles), and the finger vector from the centre for rotation. Each handler's ACTION_DOWN
    // rewrites it before its ACTION_MOVE reads it.
    public int touchOffsetX = 0;
    public int touchOffsetY = 0;
    // Sticker centre in parent coordinates, captured when a rotation drag starts.
    public int centerX = 0;
    public int centerY = 0;
    // View rotation in degrees when a rotation drag starts; the drag angle is added to this value.
    public float startRotation;
    public RelativeLayout parentLayout;
    public ImageView imageView;
    public RelativeLayout hScale;
    public RelativeLayout vScale;
    public RelativeLayout hScale2;
    public RelativeLayout vScale2;
    public RelativeLayout stickerLayout;

    // Size and margins stored on a handle's ACTION_DOWN, so each move is computed from the start
    // of the gesture rather than adding up per-event changes.
    public int startWidth, startHeight, startLeftMargin, startRightMargin, startTopMargin, startBottomMargin;
    public String path;
    public OperationListener operationListener;
    // Colour string last passed to tint(); setBitmap() applies it again and the delete handler
    // copies it into the activity's selection.
    public String color;

    // Declares no methods; the delete handler casts the stored listener to
    // StickerOperationActivity.StickerOperationListener to reach the activity, so any other
    // implementation fails that cast.
    public interface OperationListener {

    }

    @SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
    public StickerView(Context context, Bitmap bitmap) {
        super(context);
        this.context = context;

        stickerLayout = this;
        touchOffsetX = 0;
        touchOffsetY = 0;
        centerX = 0;
        centerY = 0;


        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's children direct content of this
        // view, so the findViewById calls below resolve the handles.
        inflater.inflate(R.layout.image_sticker, this, true);
        delView = findViewById(R.id.del);

        rotateView = findViewById(R.id.rotate);

        scaleView = findViewById(R.id.sacle);

        imageView = findViewById(R.id.image);

        hScale = findViewById(R.id.h_scale);
        vScale = findViewById(R.id.v_scale);
        hScale2 = findViewById(R.id.h_scale2);
        vScale2 = findViewById(R.id.v_scale2);

        // initial size keeps the bitmap's aspect ratio
        int stickerWidth;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        stickerWidth = 120;

        // Integer arithmetic: a 300x200 bitmap gives 200*120/300 = 80, so the sticker starts at
        // 120x80 dp. A zero-width bitmap throws ArithmeticException here.
        int heightNew = height * stickerWidth / width;

        layoutParams = new LayoutParams(DisplayUtils.dpToPx(stickerWidth), DisplayUtils.dpToPx(heightNew));
        stickerLayout.setLayoutParams(layoutParams);
        clipartView = findViewById(R.id.clipart);
        this.bitmap = bitmap;
        clipartView.setImageBitmap(this.bitmap);
        // The tag starts at 0, and setColor() replaces it with the last colour int it applied.
        clipartView.setTag(0);

        /** event handler */
        setOnTouchListener(new OnTouchListener() {
            // Only ACTION_DOWN events are passed to this detector below.
            GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return false;
                }


            });

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Controls appear on every touch, even while frozen; only movement is blocked.
                showControls();
                if (frozen)
                    return true;
                // Raw screen coordinates work because the offset taken on ACTION_DOWN is in the
                // same frame and cancels out, so each margin change equals the finger's movement.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerLayout.invalidate();
                        gestureDetector.onTouchEvent(event);
                        /** bring to front */
                        stickerLayout.bringToFront();
                        stickerLayout.performClick();
                        // Offset of the finger from the margin origin, so the sticker keeps the
                        // same grab point while dragged.
                        touchOffsetX = (int) (event.getRawX() - layoutParams.leftMargin);
                        touchOffsetY = (int) (event.getRawY() - layoutParams.topMargin);
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        parentLayout = (RelativeLayout) getParent();

                        // A move is accepted only if at least a third of the sticker stays inside
                        // the parent. For a 300 px sticker in a 1080 px parent, leftMargin must
                        // lie strictly between -200 and 980; otherwise that axis keeps its old
                        // margin.
                        if (x - touchOffsetX > -(stickerLayout.getWidth() * 2 / 3) && x - touchOffsetX < parentLayout.getWidth() - stickerLayout.getWidth() / 3) {
                            layoutParams.leftMargin = (x - touchOffsetX);
                        }
                        if (y - touchOffsetY > -(stickerLayout.getHeight() * 2 / 3) && y - touchOffsetY < parentLayout.getHeight() - stickerLayout.getHeight() / 3) {
                            layoutParams.topMargin = (y - touchOffsetY);
                        }
                        // Very negative right and bottom margins keep RelativeLayout from
                        // shrinking the view when it is pushed past the parent's right or bottom
                        // edge.
                        layoutParams.rightMargin = -9999999;
                        layoutParams.bottomMargin = -9999999;
                        stickerLayout.setLayoutParams(layoutParams);

                        break;
                }
                return true;
            }
        });

        /**
         * scale
         */
        scaleView.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning frozen, which is true here, still consumes the event.
                if (frozen)
                    return frozen;
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                // Refreshes the shared layoutParams field from the view, so the edits below apply
                // to the params the view actually holds.
                layoutParams = (LayoutParams) stickerLayout.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerLayout.invalidate();

                        // For this handle the offsets hold the start finger position, and moves
                        // measure the drag vector from it.
                        touchOffsetX = rawX;
                        touchOffsetY = rawY;
                        startWidth = stickerLayout.getWidth();
                        startHeight = stickerLayout.getHeight();
                        int[] location = new int[2];
                        stickerLayout.getLocationOnScreen(location);

                        startLeftMargin = layoutParams.leftMargin;
                        startTopMargin = layoutParams.topMargin;
                        startRightMargin = layoutParams.rightMargin;
                        startBottomMargin = layoutParams.bottomMargin;
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Angle of the drag vector in degrees, normalised to 0..360 so the
                        // sticker's rotation can be subtracted from it.
                        float angle = (float) Math
                                .toDegrees(Math.atan2(rawY - touchOffsetY, rawX - touchOffsetX));
                        if (angle < 0) {
                            angle += 360;
                        }
                        double diagonalLength = Math
                                .sqrt(((rawX - touchOffsetX) * (rawX - touchOffsetX))
                                        + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));

                        // Projects the drag onto the sticker's own axes by subtracting its
                        // rotation. Example with rotation 0 and a drag of (30, 40): distance 50,
                        // angle 53.13°, newWidth 30, newDiagonalLength sqrt(30²+40²) = 50,
                        // newHeight 50*sin 53.13° = 40.
                        int newWidth = (int) (diagonalLength * Math.cos(Math.toRadians(angle - stickerLayout.getRotation())));
                        double newDiagonalLength = Math
                                .sqrt(((newWidth) * (newWidth)) + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));
                        int newHeight = (int) (newDiagonalLength * Math.sin(Math.toRadians(angle - stickerLayout.getRotation())));

                        // Both sides grow by twice newHeight and the left and top margins move
                        // back by newHeight, so the sticker grows evenly around its centre. With
                        // the example above, a 200x200 sticker becomes 280x280 and both margins
                        // drop by 40 px.
                        int width = startWidth + newHeight * 2;
                        int height = startHeight + newHeight * 2;
                        // Each dimension changes only while its result exceeds 150 px, which sets
                        // a minimum size; the width and height checks are independent.
                        if (width > 150) {
                            layoutParams.width = width;
                            layoutParams.leftMargin = startLeftMargin - newHeight;
                        }
                        if (height > 150) {
                            layoutParams.height = height;
                            layoutParams.topMargin = startTopMargin - newHeight;
                        }
                        stickerLayout.setLayoutParams(layoutParams);
                        // Fires this layout's long-click listener on every move step, so its
                        // action runs repeatedly during the gesture; the other handles and
                        // setColor() do the same.
                        stickerLayout.performLongClick();
                        break;
                }
                return true;
            }
        });

        rotateView.setOnTouchListener(new OnTouchListener() {

            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (frozen)
                    return frozen;
                layoutParams = (LayoutParams) stickerLayout.getLayoutParams();
                parentLayout = (RelativeLayout) getParent();
                int location[] = new int[2];
                parentLayout.getLocationOnScreen(location);
                // Subtracting the parent's screen position puts the touch point in the same frame
                // as the margins.
                int rawX = (int) event.getRawX() - location[0];
                int rawY = (int) event.getRawY() - location[1];

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerLayout.invalidate();
                        startRotation = stickerLayout.getRotation();
                        // Centre from the margins plus half the measured size, which matches the
                        // view's default rotation pivot at its own centre.
                        centerX = layoutParams.leftMargin + getWidth() / 2;
                        centerY = layoutParams.topMargin + getHeight() / 2;
                        // Vector from the centre to the finger with y flipped so up is positive,
                        // matching the counter-clockwise convention of atan2.
                        touchOffsetX = rawX - centerX;
                        touchOffsetY = centerY - rawY;
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Start angle minus current angle gives the clockwise turn in degrees, the
                        // direction View.setRotation uses. Example: the finger starts right of the
                        // centre (0°) and moves straight below it (-90°), so angle = 90 and the
                        // sticker turns a quarter clockwise.
                        int angle = (int) (Math.toDegrees(Math.atan2(touchOffsetY, touchOffsetX))
                                - Math.toDegrees(Math.atan2(centerY - rawY, rawX - centerX)));
                        if (angle < 0) {
                            angle += 360;
                        }
                        // The turn is added to the rotation at ACTION_DOWN, so separate drags
                        // accumulate; the float remainder by 360 keeps the stored value within one
                        // turn.
                        stickerLayout.setRotation((startRotation + angle) % 360);
                        break;
                }
                return true;
            }
        });

        /***
         * delete
         */
        delView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!frozen) {
                    // The parent's click runs while this view is still attached, before it is
                    // removed.
                    parentLayout = (RelativeLayout) getParent();
                    parentLayout.performClick();
                    parentLayout.removeView(stickerLayout);
                    // Without a listener the sticker is only removed. With one, the editor UI goes
                    // back to the sticker picker and the selection is cleared before a new current
                    // sticker is chosen.
                    if (operationListener != null) {
                        StickerOperationActivity activity =
                                ((StickerOperationActivity.StickerOperationListener) operationListener).activity;
                        activity.stickerOptionsLayout.setVisibility(View.GONE);
                        activity.colorRecyclerView.setVisibility(View.GONE);
                        activity.toolOptionsLayout.setVisibility(View.GONE);
                        activity.stickerRecyclerView.setVisibility(View.VISIBLE);
                        activity.currentSticker = null;
                        activity.selectedStickerPath = "aa";
                        activity.selectedColor = "11";
                        activity.stickerAdapter.notifyDataSetChanged();
                        activity.colorAdapter.notifyDataSetChanged();
                        activity.resetToolButtons();
                        activity.stickerButton.setColorFilter(ResourceUtils.getColor(activity.getApplicationContext(), R.color.colorAccent));
                        try {
                            // select the sticker that is now on top
                            activity.currentSticker = (StickerView) activity.stickerContainer.getChildAt(activity.stickerContainer.getChildCount() - 1);
                            ((StickerView) activity.stickerContainer.getChildAt(activity.stickerContainer.getChildCount() - 1)).showControls();
                            // Copies the new current sticker's path and colour into the activity,
                            // so the adapters highlight it and the lists scroll to it.
                            activity.selectedStickerPath = activity.currentSticker.getPath();
                            activity.selectedColor = activity.currentSticker.getsColor();
                            activity.previousStickerPath = activity.selectedStickerPath;
                            activity.stickerAdapter.notifyDataSetChanged();
                            activity.colorRecyclerView.scrollToPosition(activity.colorAdapter.getSelectedPosition());
                            activity.stickerRecyclerView.scrollToPosition(activity.stickerAdapter.getSelectedPosition());
                            activity.colorAdapter.notifyDataSetChanged();
                            if (activity.stickerOptionsLayout.getVisibility() == View.VISIBLE) {
                                activity.updateStickerOptions(activity.currentSticker);
                            }
                        } catch (Exception e) {
                            // If the container is empty, getChildAt(-1) returns null,
                            // currentSticker stays null and showControls throws
                            // NullPointerException; a child that is not a StickerView throws
                            // ClassCastException. Either way the sticker list scrolls back to its
                            // start.
                            e.printStackTrace();
                            activity.stickerRecyclerView.scrollToPosition(0);
                        }
                    }
                }
            }
        });

        // resize width
        hScale.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (frozen)
                    return frozen;
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                layoutParams = (LayoutParams) stickerLayout.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerLayout.invalidate();

                        touchOffsetX = rawX;
                        touchOffsetY = rawY;
                        startWidth = stickerLayout.getWidth();
                        startHeight = stickerLayout.getHeight();
                        int[] location = new int[2];
                        stickerLayout.getLocationOnScreen(location);

                        startLeftMargin = layoutParams.leftMargin;
                        startTopMargin = layoutParams.topMargin;
                        startRightMargin = layoutParams.rightMargin;
                        startBottomMargin = layoutParams.bottomMargin;
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float angle = (float) Math
                                .toDegrees(Math.atan2(rawY - touchOffsetY, rawX - touchOffsetX));
                        if (angle < 0) {
                            angle += 360;
                        }
                        double diagonalLength = Math
                                .sqrt(((rawX - touchOffsetX) * (rawX - touchOffsetX))
                                        + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));

                        // Same projection as the scale handle; the width comes from newWidth, the
                        // drag along the sticker's own x-axis.
                        int newWidth = (int) (diagonalLength * Math.cos(Math.toRadians(angle - stickerLayout.getRotation())));
                        double newDiagonalLength = Math
                                .sqrt(((newWidth) * (newWidth)) + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));
                        int newHeight = (int) (newDiagonalLength * Math.sin(Math.toRadians(angle - stickerLayout.getRotation())));

                        // The applied width is startWidth + newWidth, with the left margin
                        // unchanged, so the right edge follows the finger; the 150 px limit is
                        // tested on startWidth + 2*newWidth. Example: an unrotated 200 px sticker
                        // dragged 50 px right becomes 250 px.
                        int width = startWidth + newWidth * 2;
                        if (width > 150) {
                            layoutParams.width = (width - newWidth);
                        }
                        stickerLayout.setLayoutParams(layoutParams);
                        stickerLayout.performLongClick();
                        break;
                }
                return true;
            }
        });

        // resize height
        vScale.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (frozen)
                    return frozen;
                int rawX = (int) event.getRawX();
                int rawY = (int) event.getRawY();
                layoutParams = (LayoutParams) stickerLayout.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerLayout.invalidate();
                        touchOffsetX = rawX;
                        touchOffsetY = rawY;
                        startWidth = stickerLayout.getWidth();
                        startHeight = stickerLayout.getHeight();
                        int[] location = new int[2];
                        stickerLayout.getLocationOnScreen(location);

                        startLeftMargin = layoutParams.leftMargin;
                        startTopMargin = layoutParams.topMargin;
                        startRightMargin = layoutParams.rightMargin;
                        startBottomMargin = layoutParams.bottomMargin;
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float angle = (float) Math
                                .toDegrees(Math.atan2(rawY - touchOffsetY, rawX - touchOffsetX));
                        if (angle < 0) {
                            angle += 360;
                        }
                        double diagonalLength = Math
                                .sqrt(((rawX - touchOffsetX) * (rawX - touchOffsetX))
                                        + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));

                        int newWidth = (int) (diagonalLength * Math.cos(Math.toRadians(angle - stickerLayout.getRotation())));
                        double newDiagonalLength = Math
                                .sqrt(((newWidth) * (newWidth)) + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));
                        int newHeight = (int) (newDiagonalLength * Math.sin(Math.toRadians(angle - stickerLayout.getRotation())));

                        // The applied height is startHeight + newHeight, with the top margin
                        // unchanged, so the bottom edge follows the finger. Example: an unrotated
                        // 200 px sticker dragged 40 px down gives newWidth 0, newHeight 40 and
                        // height 240.
                        int height = startHeight + newHeight * 2;
                        if (height > 150) {
                            layoutParams.height = height - newHeight;
                        }
                        stickerLayout.setLayoutParams(layoutParams);
                        stickerLayout.performLongClick();
                        break;
                }
                return true;
            }
        });

        // resize width from the left edge
        hScale2.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (frozen)
                    return frozen;
                // Both coordinates are negated, so a leftward drag gives a positive delta and
                // grows the sticker the way a rightward drag does on the right handle.
                int rawX = -(int) event.getRawX();
                int rawY = -(int) event.getRawY();
                layoutParams = (LayoutParams) stickerLayout.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerLayout.invalidate();

                        touchOffsetX = rawX;
                        touchOffsetY = rawY;
                        startWidth = stickerLayout.getWidth();
                        startHeight = stickerLayout.getHeight();
                        int[] location = new int[2];
                        stickerLayout.getLocationOnScreen(location);

                        startLeftMargin = layoutParams.leftMargin;
                        startTopMargin = layoutParams.topMargin;
                        startRightMargin = layoutParams.rightMargin;
                        startBottomMargin = layoutParams.bottomMargin;
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float angle = (float) Math
                                .toDegrees(Math.atan2(rawY - touchOffsetY, rawX - touchOffsetX));
                        if (angle < 0) {
                            angle += 360;
                        }
                        double diagonalLength = Math
                                .sqrt(((rawX - touchOffsetX) * (rawX - touchOffsetX))
                                        + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));

                        int newWidth = (int) (diagonalLength * Math.cos(Math.toRadians(angle - stickerLayout.getRotation())));
                        double newDiagonalLength = Math
                                .sqrt(((newWidth) * (newWidth)) + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));
                        int newHeight = (int) (newDiagonalLength * Math.sin(Math.toRadians(angle - stickerLayout.getRotation())));

                        int width = startWidth + newWidth * 2;
                        if (width > 150) {
                            layoutParams.width = (width - newWidth);
                            // Growing the width while moving the left margin back by the same
                            // amount keeps the right edge fixed. A 200 px sticker at leftMargin
                            // 100 dragged 50 px left becomes 250 px at leftMargin 50; the right
                            // margin is restored from the stored value.
                            layoutParams.leftMargin = (startLeftMargin - newWidth);
                            layoutParams.rightMargin = startRightMargin;
                        }
                        stickerLayout.setLayoutParams(layoutParams);
                        stickerLayout.performLongClick();
                        break;
                }
                return true;
            }
        });

        // resize height from the top edge
        vScale2.setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (frozen)
                    return frozen;
                // Same negation as the left handle, here so an upward drag gives a positive delta.
                int rawX = -(int) event.getRawX();
                int rawY = -(int) event.getRawY();
                layoutParams = (LayoutParams) stickerLayout.getLayoutParams();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        stickerLayout.invalidate();

                        touchOffsetX = rawX;
                        touchOffsetY = rawY;
                        startWidth = stickerLayout.getWidth();
                        startHeight = stickerLayout.getHeight();
                        int[] location = new int[2];
                        stickerLayout.getLocationOnScreen(location);

                        startLeftMargin = layoutParams.leftMargin;
                        startTopMargin = layoutParams.topMargin;
                        startRightMargin = layoutParams.rightMargin;
                        startBottomMargin = layoutParams.bottomMargin;
                        break;
                    case MotionEvent.ACTION_UP:

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float angle = (float) Math
                                .toDegrees(Math.atan2(rawY - touchOffsetY, rawX - touchOffsetX));
                        if (angle < 0) {
                            angle += 360;
                        }
                        double diagonalLength = Math
                                .sqrt(((rawX - touchOffsetX) * (rawX - touchOffsetX))
                                        + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));

                        int newWidth = (int) (diagonalLength * Math.cos(Math.toRadians(angle - stickerLayout.getRotation())));
                        double newDiagonalLength = Math
                                .sqrt(((newWidth) * (newWidth)) + ((rawY - touchOffsetY) * (rawY - touchOffsetY)));
                        int newHeight = (int) (newDiagonalLength * Math.sin(Math.toRadians(angle - stickerLayout.getRotation())));

                        int height = startHeight + newHeight * 2;
                        if (height > 150) {
                            layoutParams.height = (height - newHeight);
                            // The top margin moves up by newHeight as the height grows by the same
                            // amount, keeping the bottom edge in place; the bottom margin is
                            // restored from the stored value.
                            layoutParams.topMargin = (startTopMargin - newHeight);
                            layoutParams.bottomMargin = startBottomMargin;
                        }
                        stickerLayout.setLayoutParams(layoutParams);
                        stickerLayout.performLongClick();
                        break;
                }
                return true;
            }
        });

    }

    /**
     * hide controller
     */
    public void hideControls() {
        // INVISIBLE rather than GONE keeps the handles' layout space, so hiding them does not
        // change how the sticker's children are laid out.
        delView.setVisibility(View.INVISIBLE);
        rotateView.setVisibility(View.INVISIBLE);
        scaleView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        hScale.setVisibility(View.INVISIBLE);
        vScale.setVisibility(View.INVISIBLE);
        hScale2.setVisibility(View.INVISIBLE);
        vScale2.setVisibility(View.INVISIBLE);
    }

    public void flipHorizontal() {
        if (!frozen) {
            parentLayout = (RelativeLayout) getParent();
            parentLayout.performClick();
            Matrix matrix = new Matrix();
            // A scale of -1 on x mirrors left to right; Bitmap.createBitmap moves the transformed
            // result back into positive coordinates, so no translate is needed.
            matrix.preScale(-1, 1);


            // Mirrors both the shown image, which may be a tinted copy, and the stored base
            // bitmap, so a later tint(), which renders from bitmap, keeps the flip. The cast needs
            // a BitmapDrawable, which setImageBitmap supplies.
            Bitmap image = ((BitmapDrawable) clipartView.getDrawable()).getBitmap();
            Bitmap source = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            clipartView.setImageBitmap(source);
            invalidate();
        }
    }

    public void flipVertical() {
        if (!frozen) {
            parentLayout = (RelativeLayout) getParent();
            parentLayout.performClick();
            Matrix matrix = new Matrix();
            // Same steps as flipHorizontal, with the y axis mirrored instead.
            matrix.preScale(1, -1);


            Bitmap image = ((BitmapDrawable) clipartView.getDrawable()).getBitmap();
            Bitmap source = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            clipartView.setImageBitmap(source);
            invalidate();
        }
    }

    public void assignViewId() {
        // Example: with this layout's id 100 and idCounter 0, the first call sets the image id to
        // 100 and the next call to 101.
        imageId = stickerLayout.getId() + idCounter;
        clipartView.setId(imageId);
        idCounter++;
    }

    /**
     * show controller
     */
    public void showControls() {
        delView.setVisibility(View.VISIBLE);
        rotateView.setVisibility(View.VISIBLE);
        scaleView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        hScale.setVisibility(View.VISIBLE);
        hScale2.setVisibility(View.VISIBLE);
        vScale2.setVisibility(View.VISIBLE);
        vScale.setVisibility(View.VISIBLE);
    }


    public int getImageID() {
        // Each call assigns a fresh id before returning it, so two calls return different values
        // and change the image view's id each time.
        assignViewId();
        return imageId;
    }

    public ImageView getImageView() {
        return clipartView;
    }

    public float getOpacity() {
        return clipartView.getAlpha();
    }

    public String getPath() {
        return path;
    }

    public String getsColor() {
        return color;
    }

    public void setColor(int colorValue) {
        clipartView.getDrawable().setColorFilter(null);
        // The matrix sets each output channel to 0.33 times the sum of the pixel's red, green and
        // blue, plus the chosen colour's matching component, and leaves alpha unchanged. Example:
        // pixel (90, 120, 150) with a colour whose red is 100 gives red 0.33*360+100 ≈ 219;
        // results clamp at 255. The filter sits on the current drawable, so a later setImageBitmap
        // drops it.
        clipartView.getDrawable().setColorFilter(new ColorMatrixColorFilter(new float[]{0.33f, 0.33f, 0.33f, 0, Color.red(colorValue), 0.33f, 0.33f, 0.33f, 0, Color.green(colorValue), 0.33f, 0.33f, 0.33f, 0, Color.blue(colorValue), 0, 0, 0, 1.0f, 0}));
        clipartView.setTag(colorValue);
        stickerLayout.performLongClick();
    }

    public void setFreeze(boolean b) {
        this.frozen = b;
    }

    public void setOpacity(float f) {
        clipartView.setAlpha(f);
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void tint(String sColorStr) {
        if (!frozen) {
            this.color = sColorStr;
            parentLayout = (RelativeLayout) getParent();
            parentLayout.performClick();
            // Each call starts from a mutable copy of the untinted base, so repeated tints do not
            // stack.
            filteredBitmap = bitmap.copy(bitmap.getConfig(), true);
            Paint pt = new Paint();
            // LightingColorFilter multiplies each channel by the parsed colour's channel / 255 and
            // adds the colour int 1, which adds 1 to blue only. Example: "#FF8000" on pixel (200,
            // 200, 200) gives about (200, 100, 1). Color.parseColor throws
            // IllegalArgumentException for a string it cannot parse.
            pt.setColorFilter(new LightingColorFilter(Color.parseColor(sColorStr), 1));
            Canvas c = new Canvas(filteredBitmap);
            // The copy is drawn onto itself through the filter, so the filtered pixels are
            // composited over the originals in place.
            c.drawBitmap(filteredBitmap, 0, 0, pt);
            clipartView.setImageBitmap(filteredBitmap);
            invalidate();
        }
    }


    public void setBitmap(Bitmap b) {
        this.bitmap = b;
        clipartView.setImageBitmap(this.bitmap);
        // filteredBitmap is non-null only after tint() has run and stored color, so color is set
        // whenever the tint is applied again here; while frozen, tint() does nothing and the new
        // bitmap stays untinted.
        if (filteredBitmap != null) {
            tint(color);
        }
    }

    // The 40 dp offsets are half the 80 dp base size, so the sticker is centred on (x, y) only
    // when extraHeight and extraWidth are 0. The status bar height is subtracted so a screen y
    // maps into the layout.
    public void layoutAt(int y, int x, int extraHeight, int extraWidth) {
        layoutParams.height = DisplayUtils.dpToPx(80) + extraHeight;
        layoutParams.width = DisplayUtils.dpToPx(80) + extraWidth;
        // Example: if 40 dp is 100 px and the status bar is 60 px, a y of 500 gives topMargin 340.
        layoutParams.topMargin = y - DisplayUtils.dpToPx(40) - ScreenUtils.getInstance(getContext()).getStatusBarHeight(getContext());
        layoutParams.leftMargin = x - DisplayUtils.dpToPx(40);
        // Same negative right and bottom margins as the drag handler, so the size set above is not
        // squeezed near the parent's edges.
        layoutParams.rightMargin = -9999999;
        layoutParams.bottomMargin = -9999999;
        stickerLayout.setLayoutParams(layoutParams);
    }
}
