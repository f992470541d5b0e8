/*
 * Robolectric tests that drive the sticker screen through its own views and check the activity's
 * state as well as each StickerView's layout, bitmap and handles. The @Before method sets up the
 * activity, and each test then picks stickers with pick, which taps the sticker list and returns
 * currentSticker. Gestures are MotionEvents dispatched to a sticker or one of its handle views,
 * and idle runs the main looper after them so that layout passes and posted work finish before
 * margins and sizes are read. Native graphics mode lets the tests read real pixels from decoded,
 * tinted and flipped bitmaps.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.neoncamera.devilhorncamera.devileditor.R;
import com.neoncamera.devilhorncamera.devileditor.activities.StickerOperationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

// Each test opens the sticker screen and adds stickers by tapping the sticker list, as a person would.
// Stickers in the assets: banner 300x150, circle 200x200, diamond 400x300, drop 150x300.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerViewTest {
    StickerOperationActivity activity;
    /**
     * Display density of the built activity; 2 under the xhdpi qualifier of the first test.
     */
    float density;

    @Before
    public void openScreen() {
        // setup runs the activity through its start-up lifecycle until visible, so its views are
        // attached and laid out.
        activity = Robolectric.buildActivity(StickerOperationActivity.class).setup().get();
        density = activity.getResources().getDisplayMetrics().density;
        idle();
    }

    void idle() {
        // Runs the tasks queued on the main looper, among them layout passes and list updates
        // after notifyDataSetChanged.
        shadowOf(Looper.getMainLooper()).idle();
    }

    int px(int dp) {
        // Same rounding as dpToPx: at density 2, 40 dp is 80 px.
        return Math.round(dp * density);
    }

    void tapItem(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for an item that isn't laid out, so only
        // items within the list's visible width can be tapped.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    StickerView pick(String name) {
        // Taps this asset's list entry; addSticker makes the new sticker current, which is what is
        // returned.
        tapItem(activity.stickerRecyclerView, activity.stickerAdapter.items.indexOf("stickers/" + name));
        return activity.currentSticker;
    }

    void touch(View v, int action, int x, int y) {
        // Down time, event time and meta state are all 0.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    // A gesture on v from (x, y) by (dx, dy), in raw coordinates, then a layout pass.
    void drag(View v, int x, int y, int dx, int dy) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle();
    }

    void dragSticker(StickerView s, int dx, int dy) {
        // Starts from the sticker's centre in its own coordinates.
        drag(s, s.getWidth() / 2, s.getHeight() / 2, dx, dy);
    }

    // A gesture on the rotate handle from right of the sticker's centre to below it.
    void quarterTurn(StickerView s) {
        int[] parent = new int[2];
        activity.stickerContainer.getLocationOnScreen(parent);
        // Sticker centre on screen: the container's screen position plus the sticker's margins
        // plus half its size.
        int cx = parent[0] + s.layoutParams.leftMargin + s.getWidth() / 2;
        int cy = parent[1] + s.layoutParams.topMargin + s.getHeight() / 2;
        // From (cx + 50, cy) to (cx, cy + 50) the angle about the centre goes from 0 to 90 degrees
        // with y growing downward, so one call is a clockwise quarter turn; no ACTION_UP is sent.
        touch(s.rotateView, MotionEvent.ACTION_DOWN, cx + 50, cy);
        touch(s.rotateView, MotionEvent.ACTION_MOVE, cx, cy + 50);
        idle();
    }

    Bitmap shown(StickerView s) {
        // The displayed bitmap, read for pixels after tinting or flipping.
        return ((BitmapDrawable) s.clipartView.getDrawable()).getBitmap();
    }

    int centrePixel(StickerView s) {
        Bitmap b = shown(s);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    int[] box(StickerView s) {
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) s.getLayoutParams();
        // Position as layout margins and size as laid out; assertBox compares all four as one
        // string so a failure shows every number.
        return new int[]{p.leftMargin, p.topMargin, s.getWidth(), s.getHeight()};
    }

    void assertBox(StickerView s, int left, int top, int width, int height) {
        assertEquals(Arrays.toString(new int[]{left, top, width, height}), Arrays.toString(box(s)));
    }

    void assertHandles(StickerView s, int visibility) {
        // All eight of these child views must share the given visibility.
        for (View handle : new View[]{s.delView, s.rotateView, s.scaleView, s.imageView, s.hScale, s.vScale, s.hScale2, s.vScale2}) {
            assertEquals(visibility, handle.getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pickingStickersPutsThemOnTheContainerAndAColourTintsTheCurrentOne() {
        // The container starts empty and the assets hold four stickers.
        assertEquals(0, activity.stickerContainer.getChildCount());
        assertEquals(4, activity.stickerAdapter.getItemCount());
        StickerView banner = pick("banner.png");
        StickerView diamond = pick("diamond.png");

        assertEquals(2, activity.stickerContainer.getChildCount());
        // Both stickers are laid out 120 dp wide, so banner 300x150 becomes 120x60 dp and diamond
        // 400x300 becomes 120x90 dp, each keeping its aspect ratio.
        assertEquals(Arrays.asList(px(120), px(60)), Arrays.asList(banner.getWidth(), banner.getHeight()));
        assertEquals(Arrays.asList(px(120), px(90)), Arrays.asList(diamond.getWidth(), diamond.getHeight()));
        // The last pick is current, and its path is both stored on the view and selected in the
        // activity.
        assertSame(diamond, activity.currentSticker);
        assertEquals("stickers/diamond.png", diamond.getPath());
        assertEquals("stickers/diamond.png", activity.selectedStickerPath);
        assertEquals(View.VISIBLE, activity.colorRecyclerView.getVisibility());
        assertEquals(View.VISIBLE, activity.stickerOptionsLayout.getVisibility());

        tapItem(activity.colorRecyclerView, 6); // #808080
        assertEquals("#808080", activity.selectedColor);
        assertEquals("#808080", diamond.getsColor());
        // the diamond's orange (230, 160, 20), each channel times 128 / 255
        int tinted = centrePixel(diamond);
        // The tolerances allow for rounding: 230 * 128 / 255 is 115.45 and 20 * 128 / 255 is
        // 10.04.
        assertEquals(115, Color.red(tinted), 1);
        assertEquals(80, Color.green(tinted), 1);
        assertEquals(10, Color.blue(tinted), 2);
        // The banner was not current when the colour was tapped, so it keeps its own colour.
        assertEquals(Color.rgb(40, 90, 200), centrePixel(banner));
    }

    @Test
    public void draggingFollowsTheFingerAndBringsTheStickerToTheFront() {
        StickerView banner = pick("banner.png");
        pick("circle.png");
        // The banner's handles are hidden first, so the later check shows that a drag brings them
        // back.
        banner.hideControls();

        // The banner starts at margins 0, so a drag of (50, 30) leaves margins of 50 and 30.
        dragSticker(banner, 50, 30);

        assertEquals(50, banner.layoutParams.leftMargin);
        assertEquals(30, banner.layoutParams.topMargin);
        assertEquals(50, banner.getLeft());
        // Index 1 is the last child, drawn on top; the circle, added later, held that place before
        // the drag.
        assertSame(banner, activity.stickerContainer.getChildAt(1));
        assertHandles(banner, View.VISIBLE);
        dragSticker(banner, 10, 10);
        // Drags add up: 50 plus 10 is 60.
        assertEquals(60, banner.layoutParams.leftMargin);
    }

    @Test
    public void aDragThatLeavesLessThanAThirdInsideKeepsThatAxis() {
        StickerView banner = pick("banner.png");
        int width = banner.getWidth();
        int height = banner.getHeight();
        int parentWidth = activity.stickerContainer.getWidth();

        // A leftward drag of two thirds of the width would leave one third inside; the horizontal
        // move is dropped while the vertical 20 px still applies.
        dragSticker(banner, -(width * 2 / 3), 20);
        assertEquals(Arrays.asList(0, 20), Arrays.asList(banner.layoutParams.leftMargin, banner.layoutParams.topMargin));
        // One pixel less to the left is accepted, while moving up far enough to leave only a third
        // of the height inside is dropped, so the top stays 20.
        dragSticker(banner, -(width * 2 / 3) + 1, -(20 + height * 2 / 3));
        assertEquals(Arrays.asList(-(width * 2 / 3) + 1, 20), Arrays.asList(banner.layoutParams.leftMargin, banner.layoutParams.topMargin));
        // A drag that would put the left edge at parentWidth - width / 3 leaves only a third
        // inside on the right and is dropped too.
        dragSticker(banner, parentWidth - width / 3 - banner.layoutParams.leftMargin, 0);
        assertEquals(-(width * 2 / 3) + 1, banner.layoutParams.leftMargin);
    }

    @Test
    public void theScaleHandleGrowsBothSidesAroundTheCentre() {
        StickerView circle = pick("circle.png");
        // Moves the circle from margins 0 to 100, 100 first, so the expected left and top after
        // growing are 60.
        dragSticker(circle, 100, 100);
        int[] before = box(circle);

        // A 40 px drag down on the corner handle adds 40 on every side: left and top drop by 40,
        // width and height rise by 80.
        drag(circle.scaleView, 0, 0, 0, 40);

        assertBox(circle, before[0] - 40, before[1] - 40, before[2] + 80, before[3] + 80);
    }

    @Test
    public void resizingStopsOnEachAxisAtOrUnder150Px() {
        StickerView banner = pick("banner.png");
        dragSticker(banner, 100, 100);
        int[] before = box(banner);
        // Precondition: 80 more px takes the width past 150 but leaves the height at or under it.
        assertTrue(before[2] + 80 > 150 && before[3] + 80 <= 150);

        // the height would be 140 or less: only the width grows
        drag(banner.scaleView, 0, 0, 0, 40);
        // Only the width grows, by 80, and only the left margin shifts, by 40.
        assertBox(banner, before[0] - 40, before[1], before[2] + 80, before[3]);

        // an edge handle checks start + twice the drag against 150 as well
        int[] grown = box(banner);
        // The height plus twice 40 is at or under 150, so the vertical handle leaves it unchanged.
        drag(banner.vScale, 0, 0, 0, 40);
        assertEquals(grown[3], box(banner)[3]);
        // Shrinks toward 150: for a width of 200 the drag is -25, and 200 + 2 * -25 is 150, which
        // is refused as well.
        drag(banner.hScale, 0, 0, -(grown[2] - 150) / 2, 0);
        assertEquals(grown[2], box(banner)[2]);
    }

    @Test
    public void eachEdgeHandleMovesItsOwnEdge() {
        StickerView circle = pick("circle.png");
        dragSticker(circle, 100, 100);
        int[] start = box(circle);

        drag(circle.hScale, 0, 0, 30, 0);
        // hScale moves the right edge: the width grows by 30 and the margins stay.
        assertBox(circle, start[0], start[1], start[2] + 30, start[3]);
        drag(circle.vScale, 0, 0, 0, 30);
        assertBox(circle, start[0], start[1], start[2] + 30, start[3] + 30);
        drag(circle.hScale2, 0, 0, -30, 0);
        // hScale2 moves the left edge: the left margin drops by 30 and the width grows by another
        // 30.
        assertBox(circle, start[0] - 30, start[1], start[2] + 60, start[3] + 30);
        drag(circle.vScale2, 0, 0, 0, -30);
        assertBox(circle, start[0] - 30, start[1] - 30, start[2] + 60, start[3] + 60);
        // the right and bottom edges stayed where they were
        assertEquals(start[0] + start[2] + 30, circle.getRight());
        assertEquals(start[1] + start[3] + 30, circle.getBottom());
    }

    @Test
    public void rotatingTurnsClockwiseAndGesturesAccumulateBelow360() {
        StickerView circle = pick("circle.png");
        dragSticker(circle, 100, 100);

        quarterTurn(circle);
        // Each call adds 90 degrees; after four the rotation is 360, read back as 0.
        assertEquals(90f, circle.getRotation(), 0.01f);
        quarterTurn(circle);
        assertEquals(180f, circle.getRotation(), 0.01f);
        quarterTurn(circle);
        quarterTurn(circle);
        assertEquals(0f, circle.getRotation(), 0.01f);
    }

    @Test
    public void deletingResetsTheScreenAndSelectsTheStickerNowOnTop() {
        StickerView diamond = pick("diamond.png");
        diamond.tint("#000000"); // the last colour, out of the list's view
        StickerView circle = pick("circle.png");
        // The diamond's handles are hidden so the test can see the deletion show them again.
        diamond.hideControls();

        // Deleting the current circle leaves the diamond as the only and topmost child.
        circle.delView.performClick();
        idle();

        assertEquals(1, activity.stickerContainer.getChildCount());
        // All option panels close and only the sticker list remains, with the sticker button
        // marked in the accent colour.
        assertEquals(View.GONE, activity.colorRecyclerView.getVisibility());
        assertEquals(View.GONE, activity.stickerOptionsLayout.getVisibility());
        assertEquals(View.GONE, activity.toolOptionsLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.stickerRecyclerView.getVisibility());
        int accent = activity.getColor(R.color.colorAccent);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_ATOP), activity.stickerButton.getColorFilter());
        // The remaining sticker becomes current, and its path and earlier tint #000000 become the
        // selection, which is position 7 in the colour list.
        assertSame(diamond, activity.currentSticker);
        assertHandles(diamond, View.VISIBLE);
        assertEquals("stickers/diamond.png", activity.selectedStickerPath);
        assertEquals("#000000", activity.selectedColor);
        assertEquals(activity.stickerAdapter.items.indexOf("stickers/diamond.png"), activity.stickerAdapter.getSelectedPosition());
        assertEquals(7, activity.colorAdapter.getSelectedPosition());
        // The panels are shown again so the colour list lays out and its scroll position can be
        // checked.
        activity.toolOptionsLayout.setVisibility(View.VISIBLE);
        activity.colorRecyclerView.setVisibility(View.VISIBLE);
        idle();
        LinearLayoutManager colors = (LinearLayoutManager) activity.colorRecyclerView.getLayoutManager();
        // Position 7 as the last fully visible item shows the list scrolled to the selected
        // colour.
        assertEquals(7, colors.findLastCompletelyVisibleItemPosition());
        View marked = activity.stickerRecyclerView.findViewHolderForAdapterPosition(activity.stickerAdapter.getSelectedPosition()).itemView;
        assertEquals(accent, ((ColorDrawable) marked.getBackground()).getColor());

        // Deleting the last sticker leaves no current sticker and no selected list entry.
        diamond.delView.performClick();
        idle();
        assertEquals(0, activity.stickerContainer.getChildCount());
        assertNull(activity.currentSticker);
        assertEquals(-1, activity.stickerAdapter.getSelectedPosition());
    }

    @Test
    public void tintSetBitmapAndSetColorFollowTheirRules() {
        StickerView circle = pick("circle.png");
        // The tint is kept and applied to a bitmap set afterwards.
        circle.tint("#808080");

        Bitmap white = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        circle.setBitmap(white);
        // White times 128 / 255 gives a red channel of about 128.
        assertEquals(128, Color.red(centrePixel(circle)), 1);

        circle.setColor(Color.RED);
        // setColor puts a colour-matrix filter on the drawable and stores the colour as the image
        // view's tag.
        assertTrue(circle.clipartView.getDrawable().getColorFilter() instanceof ColorMatrixColorFilter);
        assertEquals(Color.RED, circle.clipartView.getTag());

        // A string that is not a colour is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> circle.tint("reddish"));
    }

    @Test
    public void flippingMirrorsTheStickerAndALaterTintKeepsTheFlip() {
        StickerView banner = pick("banner.png");
        // A 2x2 bitmap with a different colour in each corner makes each flip visible at a single
        // pixel.
        Bitmap halves = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        halves.setPixel(0, 0, Color.RED);
        halves.setPixel(1, 0, Color.BLUE);
        halves.setPixel(0, 1, Color.GREEN);
        halves.setPixel(1, 1, Color.WHITE);
        banner.setBitmap(halves);

        banner.flipHorizontal();
        // A horizontal flip brings the top right blue to (0, 0); a vertical flip then brings the
        // bottom right white there and the original red to (1, 1).
        assertEquals(Color.BLUE, shown(banner).getPixel(0, 0));
        banner.flipVertical();
        assertEquals(Color.WHITE, shown(banner).getPixel(0, 0));
        assertEquals(Color.RED, shown(banner).getPixel(1, 1));

        banner.tint("#FFFFFF");
        // The mask drops the blue byte, so only alpha, red and green are compared.
        assertEquals(Color.RED, shown(banner).getPixel(1, 1) & 0xFFFFFF00); // the tint adds 1 to blue
    }

    @Test
    public void opacityIsSetFromTheSeekBarAndReadBack() {
        StickerView circle = pick("circle.png");

        // The seek bar listener divides progress 40 by 100, giving 0.4 on the current sticker.
        activity.opacitySeekBar.setProgress(40);
        assertEquals(0.4f, circle.getOpacity(), 0.001f);

        circle.setOpacity(0.7f);
        // The reverse path: opacity 0.7 times 100, rounded, is progress 70.
        activity.updateStickerOptions(circle);
        assertEquals(70, activity.opacitySeekBar.getProgress());
    }

    @Test
    public void aFrozenStickerIgnoresEveryHandlerButShowsItsHandles() {
        StickerView circle = pick("circle.png");
        dragSticker(circle, 100, 100);
        Bitmap before = shown(circle);
        int[] start = box(circle);
        // Freezing comes before hiding the handles, so the test shows that touching a frozen
        // sticker still shows them.
        circle.setFreeze(true);
        circle.hideControls();

        dragSticker(circle, 40, 40);
        assertHandles(circle, View.VISIBLE);
        // Each resize handle is dragged both ways so neither direction goes untested.
        for (View handle : new View[]{circle.scaleView, circle.hScale, circle.vScale, circle.hScale2, circle.vScale2}) {
            drag(handle, 0, 0, -30, -30);
            drag(handle, 0, 0, 30, 30);
        }
        quarterTurn(circle);
        circle.delView.performClick();
        circle.flipHorizontal();
        circle.flipVertical();
        circle.tint("#000000");
        idle();

        // Position, size, rotation, stacking order and bitmap object all match the state before
        // freezing, and the delete click left the sticker in the container.
        assertBox(circle, start[0], start[1], start[2], start[3]);
        assertEquals(0f, circle.getRotation(), 0f);
        assertSame(circle, activity.stickerContainer.getChildAt(0));
        assertSame(before, shown(circle));
    }

    @Test
    public void layoutAtPlacesTheStickerBelowTheStatusBar() {
        StickerView circle = pick("circle.png");
        // The system status bar height, which the expected top subtracts.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = activity.getResources().getDimensionPixelSize(id);
        assertTrue(statusBar > 0);

        // 300 and 200 become top and left less half of 80 dp, the top also less the status bar; 20
        // and 10 are added to height and width.
        circle.layoutAt(300, 200, 20, 10);
        idle();

        assertEquals(px(80) + 20, circle.getHeight());
        assertEquals(px(80) + 10, circle.getWidth());
        assertEquals(300 - px(40) - statusBar, circle.getTop());
        assertEquals(200 - px(40), circle.getLeft());
    }

    @Test
    public void controlsHideAndShowAndEachImageIdIsNew() {
        StickerView circle = pick("circle.png");
        circle.hideControls();
        assertHandles(circle, View.INVISIBLE);
        circle.showControls();
        assertHandles(circle, View.VISIBLE);

        // Each call returns the previous id plus one and gives it to the clip-art view.
        int first = circle.getImageID();
        int second = circle.getImageID();
        assertNotEquals(View.NO_ID, first);
        assertEquals(first + 1, second);
        assertEquals(second, circle.clipartView.getId());
    }
}
