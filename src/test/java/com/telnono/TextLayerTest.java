/*
 * Drives the editor's text layer under Robolectric with native graphics. Each test starts an
 * editor and changes the layer through option buttons, dialogs, seek bars or synthetic touches. It
 * then renders the layer into an offscreen bitmap and measures it: ink counts pixels near a
 * colour, and box bounds every visible pixel. Dialog buttons are pressed and the main looper idled
 * so posted work finishes before a check. Most checks compare a measurement before and after an
 * action rather than exact pixels.
 */
package com.telnono;

import static com.telnono.EditorTest.click;
import static com.telnono.EditorTest.layer;
import static com.telnono.EditorTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The text layer as each panel and touch changes it, drawn and checked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayerTest {

    /**
     * Renders the view at its current laid-out size, so the view must already have a width and
     * height; createBitmap throws if either is zero.
     */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many of the layer's pixels show the colour, or a colour close to it. */
    static int ink(View layer, int color) {
        return ink(draw(layer), color);
    }

    /**
     * A pixel counts only when its alpha is above 200 and each channel is within 39 of the
     * colour's; the colour's own alpha is ignored. For Color.WHITE, 0xFFFFFFFF counts, a white
     * pixel at alpha 128 does not, and grey 0xFFD0D0D0 does not (255 - 208 = 47).
     */
    static int ink(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 40
                        && Math.abs(Color.green(p) - Color.green(color)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The bounds of what the layer draws. */
    static Rect box(View layer) {
        Bitmap bitmap = draw(layer);
        // Starts inverted, with left at the bitmap width and right at 0, so drawn pixels pull the
        // edges in; a layer that draws nothing leaves it inverted.
        Rect box = new Rect(bitmap.getWidth(), bitmap.getHeight(), 0, 0);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Any alpha above zero counts, unlike ink's threshold, so faint anti-aliased edges
                // and shadows widen the box.
                if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
                    box.union(x, y);
                }
            }
        }
        return box;
    }

    /** A touch with a pointer at each (x, y) pair. */
    static MotionEvent event(int action, float... xy) {
        // Coordinates are read in pairs, so an odd trailing value is dropped; pointer ids run 0 to
        // n-1 in argument order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, precision is 1 and every other field is 0; for POINTER_DOWN
        // or POINTER_UP the caller must OR the pointer index into the action, as the two-finger
        // test does.
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    static void touch(View view, int action, float... xy) {
        view.dispatchTouchEvent(event(action, xy));
    }

    /**
     * All three events start at (50, 50) with a single move step, so the whole displacement
     * arrives at once and equals (dx, dy).
     */
    static void drag(View view, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy);
        touch(view, MotionEvent.ACTION_UP, 50 + dx, 50 + dy);
    }

    /**
     * Idling runs whatever the click posted to the main looper before the test reads state again.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(Dialog dialog) {
        // Expects the dialog's EditText to be the first child of the android.R.id.custom
        // container; any other layout fails here with a cast error or null.
        return (EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    /**
     * Cancel must leave the bounds unchanged; OK with the two-letter "Hi" in place of the longer
     * default must make the drawn width less than half of before.
     */
    @Test
    public void editDialogHoldsTheTextAndOkReplacesIt() throws Exception {
        Editor editor = start();
        Rect before = box(layer(editor));
        click(editor, R.id.EditTextOptionButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEditText(dialog);
        assertEquals("Your text", input.getText().toString());
        input.setText("Hi");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, box(layer(editor)));

        click(editor, R.id.EditTextOptionButton);
        // The latest dialog is read again so the second dialog is used, not the one just
        // dismissed.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog).setText("Hi");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(box(layer(editor)).width() < before.width() / 2);
    }

    @Test
    public void dateBecomesTheText() throws Exception {
        Editor editor = start();
        Rect before = box(layer(editor));
        click(editor, R.id.EditTextOptionDateButton);
        assertFalse(before.equals(box(layer(editor))));
        click(editor, R.id.EditTextOptionButton);
        String text = findEditText(ShadowDialog.getLatestDialog()).getText().toString();
        // The pattern wants a four-digit year, then two-digit month, day, hour and minute, joined
        // by slashes, one space and a colon.
        assertTrue(text, text.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
    }

    @Test
    public void fontThumbnailPicksItsFontButAScrollDoesNot() throws Exception {
        Editor editor = start();
        int bold = ink(layer(editor), Color.WHITE);
        // Thumbnail 3 is font3.ttf, DejaVu Sans ExtraLight: far thinner than font1's bold.
        View thumbnail = ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.traka)).getChildAt(2)).getChildAt(0);
        assertEquals(3, thumbnail.getId());
        // A drag from (5, 5) to (20, 15) on the thumbnail must leave the white ink count
        // unchanged; only the tap below, which goes up where it went down, may change the font.
        touch(thumbnail, MotionEvent.ACTION_DOWN, 5, 5);
        touch(thumbnail, MotionEvent.ACTION_MOVE, 20, 15);
        touch(thumbnail, MotionEvent.ACTION_UP, 20, 15);
        assertEquals(bold, ink(layer(editor), Color.WHITE));

        touch(thumbnail, MotionEvent.ACTION_DOWN, 5, 5);
        touch(thumbnail, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(ink(layer(editor), Color.WHITE) < bold / 2);
    }

    @Test
    public void outlineOptionsAndTheWidthCycle() throws Exception {
        Editor editor = start();
        View layer = layer(editor);
        int plain = ink(layer, Color.WHITE);
        assertEquals(0, ink(layer, Color.BLACK));
        click(editor, R.id.EditOutlineOptionsWhiteButton);
        assertTrue(ink(layer, Color.WHITE) > plain);
        click(editor, R.id.EditOutlineOptionsBlackButton);
        // Indexed by outline width 1 to 4 with slot 0 unused; width 1 is what choosing the black
        // outline gives.
        int[] black = new int[5];
        black[1] = ink(layer, Color.BLACK);
        assertTrue(black[1] > 0);
        for (int width : new int[]{2, 3, 4}) {
            click(editor, R.id.EditOutlineOptionsButton);
            black[width] = ink(layer, Color.BLACK);
            assertTrue("width " + width, black[width] > black[width - 1]);
        }
        // A fifth press wraps back to width 1 and a sixth gives width 2, so the cycle has four
        // steps.
        click(editor, R.id.EditOutlineOptionsButton);
        assertEquals(black[1], ink(layer, Color.BLACK));
        click(editor, R.id.EditOutlineOptionsButton);
        assertEquals(black[2], ink(layer, Color.BLACK));
        click(editor, R.id.EditOutlineOptionsNoneButton);
        assertEquals(0, ink(layer, Color.BLACK));
        assertEquals(plain, ink(layer, Color.WHITE));
    }

    @Test
    public void fillOptions() throws Exception {
        Editor editor = start();
        View layer = layer(editor);
        int white = ink(layer, Color.WHITE);
        click(editor, R.id.EditFillOptionsWBlackButton);
        assertEquals(0, ink(layer, Color.WHITE));
        // Integer arithmetic: with 1000 white pixels before, black fill needs more than 900 black
        // ones.
        assertTrue(ink(layer, Color.BLACK) > white * 9 / 10);
        click(editor, R.id.EditFillOptionsWhiteButton);
        assertEquals(white, ink(layer, Color.WHITE));
        click(editor, R.id.EditOutlineOptionsBlackButton);
        click(editor, R.id.EditFillOptionsWBlackButton);
        // These checks require Fill None to leave no black pixels from the outline and fill chosen
        // just before, and the white count exactly as at the start.
        click(editor, R.id.EditFillOptionsNoneButton);
        assertEquals(0, ink(layer, Color.BLACK));
        assertEquals(white, ink(layer, Color.WHITE));
    }

    @Test
    public void colourDialogSlidersAndGridApplyToFillOrOutline() throws Exception {
        Editor editor = start();
        View layer = layer(editor);
        click(editor, R.id.EditFillColorPickerButton);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View preview = picker.findViewById(R.id.colorPickerViewer);
        SeekBar red = picker.findViewById(R.id.colorPickerSeekBarR);
        assertEquals(Color.WHITE, ((ColorDrawable) preview.getBackground()).getColor());
        // Dropping red from white gives cyan (0xFF00FFFF), so the slider updates the preview as it
        // moves.
        red.setProgress(0);
        assertEquals(Color.CYAN, ((ColorDrawable) preview.getBackground()).getColor());

        preview.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog colours = ShadowDialog.getLatestDialog();
        GridView grid = colours.findViewById(R.id.colorSelectGridView);
        // 52 swatches; the one at position 7 must show 0xFF800000.
        assertEquals(52, grid.getAdapter().getCount());
        assertEquals(0xFF800000, ((ColorDrawable) grid.getAdapter().getView(7, null, grid).getBackground()).getColor());
        grid.performItemClick(null, 7, 7);
        assertFalse(colours.isShowing());
        assertEquals(0xFF800000, ((ColorDrawable) preview.getBackground()).getColor());
        // The red bar follows the picked swatch: 0x80 is 128.
        assertEquals(0x80, red.getProgress());
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // OK applies the picked colour to the fill: no white is left, and some pixels are near
        // 0xFF800000.
        assertEquals(0, ink(layer, Color.WHITE));
        assertTrue(ink(layer, 0xFF800000) > 0);

        click(editor, R.id.EditOutlineOptionsColorButton);
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        picker.findViewById(R.id.colorPickerViewer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid2 = ShadowDialog.getLatestDialog().findViewById(R.id.colorSelectGridView);
        grid2.performItemClick(null, 22, 22);
        // Picking a swatch alone does not touch the layer; only OK on the outline picker adds
        // pixels close to green, while the dark red fill stays.
        assertEquals(0, ink(layer, Color.GREEN));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ink(layer, Color.GREEN) > 0);
        assertTrue(ink(layer, 0xFF800000) > 0);
    }

    @Test
    public void opacityBarSetsTheTextsAlpha() throws Exception {
        Editor editor = start();
        ((SeekBar) editor.findViewById(R.id.opacity_bar)).setProgress(100);
        Bitmap bitmap = draw(layer(editor));
        int highest = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                highest = Math.max(highest, Color.alpha(bitmap.getPixel(x, y)));
            }
        }
        // Progress 100 must cap the most opaque pixel at alpha 100, give or take one, so the bar's
        // value is the alpha used.
        assertEquals(100, highest, 1);
    }

    @Test
    public void shadowBarsDrawAnOffsetShadow() throws Exception {
        Editor editor = start();
        View layer = layer(editor);
        Rect text = box(layer);
        ((SeekBar) editor.findViewById(R.id.set_x_bar)).setProgress(10);
        ((SeekBar) editor.findViewById(R.id.set_y_bar)).setProgress(10);
        // With radius 0 the 10-pixel offsets alone must leave the bounds unchanged.
        assertEquals("radius 0 is no shadow", text, box(layer));
        ((SeekBar) editor.findViewById(R.id.set_r_bar)).setProgress(2);
        Rect shadowed = box(layer);
        // With radius 2 the box grows by at least the 10-pixel offset to the right and down, while
        // the left edge moves by at most one pixel.
        assertTrue(shadowed.right >= text.right + 10);
        assertTrue(shadowed.bottom >= text.bottom + 10);
        assertEquals(text.left, shadowed.left, 1);
    }

    @Test
    public void oneFingerMovesTheTextTwoScaleAndTurnIt() throws Exception {
        Editor editor = start();
        View layer = layer(editor);
        Rect before = box(layer);
        drag(layer, 30, 20);
        Rect moved = box(layer);
        // A one-finger drag of (30, 20) must shift the bounds by exactly that.
        assertEquals(before.left + 30, moved.left);
        assertEquals(before.top + 20, moved.top);

        touch(layer, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger lands 40 to the right of the first; the move puts it 30 below instead.
        // The vector goes from (40, 0) to (0, 30): length 40 to 30 gives a scale of 0.75, and the
        // angle changes by a quarter turn.
        touch(layer, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100);
        touch(layer, MotionEvent.ACTION_MOVE, 100, 100, 100, 130);
        touch(layer, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 100, 130);
        Rect turned = box(layer);
        // Turned a quarter and scaled by 30 / 40: the text now runs down the layer.
        assertEquals(0.75 * moved.width(), turned.height(), 3);
        assertEquals(0.75 * moved.height(), turned.width(), 3);
    }

    private static int swapColour(Editor editor) {
        ImageView swap = editor.findViewById(R.id.swapImageTextButton);
        // Pixel (4, 20) of the button's bitmap background tells which icon shows; the background
        // must be a BitmapDrawable at least 5 wide and 21 tall.
        return ((BitmapDrawable) swap.getBackground()).getBitmap().getPixel(4, 20);
    }

    @Test
    public void swapGivesTouchToThePictureAndBack() throws Exception {
        Editor editor = start();
        View container = editor.findViewById(R.id.ImageTextContainer);
        ImageView image = editor.findViewById(R.id.image);
        View layer = layer(editor);
        Rect text = box(layer);
        int pictureIcon = swapColour(editor);

        click(editor, R.id.swapImageTextButton);
        assertFalse(pictureIcon == swapColour(editor));
        // While swapped, a drag on the container moves the picture: its matrix translation becomes
        // (30, 20) and the text bounds stay put.
        drag(container, 30, 20);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(30, values[Matrix.MTRANS_X], 0.01);
        assertEquals(20, values[Matrix.MTRANS_Y], 0.01);
        assertEquals(text, box(layer));

        click(editor, R.id.swapImageTextButton);
        assertEquals(pictureIcon, swapColour(editor));
        // After swapping back the same drag leaves the picture at a translation of 30, not 60, and
        // moves the text left edge by 30.
        drag(container, 30, 20);
        image.getImageMatrix().getValues(values);
        assertEquals(30, values[Matrix.MTRANS_X], 0.01);
        assertEquals(text.left + 30, box(layer).left);
    }
}
