/*
 * Checks the rules that BaseActivity and Helper apply on their own, with no Editor involved:
 * decode sample sizes, powers of two, EXIF turns, URL checks, paths of picked pictures and
 * two-finger geometry. MediaStoreProvider plays the media store for content URIs, and EditorTest
 * reuses it for a gallery pick.
 */
package com.telnono;

import static com.telnono.EditorTest.picture;
import static com.telnono.TextLayerTest.event;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;

import com.telnono.helper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileNotFoundException;

/** The rules that opening a picture and the touches rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    /**
     * A plain BaseActivity taken only through create, enough for its helpers and its content
     * resolver.
     */
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();

    @Test
    public void sampleSizeAndPowerOfTwo() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 200;
        options.outHeight = 400;
        // 200 x 400 fits inside 272 x 470, so no sampling is needed.
        assertEquals("fits", 1, activity.calculateInSampleSize(options, 272, 470));
        options.outWidth = 1000;
        options.outHeight = 800;
        // The smaller ratio: 800 / 470 rounds to 2, 1000 / 272 to 4.
        assertEquals(2, activity.calculateInSampleSize(options, 272, 470));
        options.outWidth = 3000;
        options.outHeight = 100;
        // 3000 x 100: round(100 / 470) is 0 and round(3000 / 272) is 11; the smaller is 0, which
        // Math.max raises to 1.
        assertEquals("never below 1", 1, activity.calculateInSampleSize(options, 272, 470));
        // n & (n - 1) clears the lowest set bit, e.g. 8 & 7 is 0 but 6 & 5 is 4; n > 0 excludes 0.
        assertTrue(activity.isPowerOfTwo(1) && activity.isPowerOfTwo(2) && activity.isPowerOfTwo(8));
        assertFalse(activity.isPowerOfTwo(3) || activity.isPowerOfTwo(6) || activity.isPowerOfTwo(0));
    }

    @Test
    public void rotationAnglesAndPathsThatAreNoFiles() throws Exception {
        assertEquals(0, activity.checkRotationAngle(picture(20, 10, ExifInterface.ORIENTATION_NORMAL).getAbsolutePath()));
        assertEquals(90, activity.checkRotationAngle(picture(20, 10, ExifInterface.ORIENTATION_ROTATE_90).getAbsolutePath()));
        assertEquals(180, activity.checkRotationAngle(picture(20, 10, ExifInterface.ORIENTATION_ROTATE_180).getAbsolutePath()));
        assertEquals(270, activity.checkRotationAngle(picture(20, 10, ExifInterface.ORIENTATION_ROTATE_270).getAbsolutePath()));
        // A missing file makes ExifInterface throw IOException, which is turned into 0.
        assertEquals(0, activity.checkRotationAngle("/no/such/photo.jpg"));
        assertEquals(0, activity.checkRotationAngle(null));
        assertTrue(activity.checkIfImageIsURL(null));
        // "https" also starts with "http", so it counts as a URL.
        assertTrue(activity.checkIfImageIsURL("https://example.com/a.jpg"));
        assertFalse(activity.checkIfImageIsURL("/sdcard/a.jpg"));
    }

    /** The media store's side of a gallery pick: the picture's path in its data column, and the picture. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The prefix of every path this provider answers; EditorTest sets it to a web address.
         */
        String folder = "/sdcard/DCIM/";
        File picture;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // One row, the folder plus the URI's last segment plus .jpg; the projection becomes
            // the column names, so getColumnIndexOrThrow finds the data column.
            cursor.addRow(new Object[]{folder + uri.getLastPathSegment() + ".jpg"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the picture read-only for anything that opens the URI as a file.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pathOfAPickedPicture() {
        // A file URI returns its path without querying anything.
        assertEquals("/sdcard/a.jpg", activity.getPath(Uri.parse("file:///sdcard/a.jpg")));
        // With no provider for the authority, the query gives no cursor and getPath returns null.
        assertNull("no provider", activity.getPath(Uri.parse("content://media/external/images/media/7")));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        assertEquals("/sdcard/DCIM/7.jpg", activity.getPath(Uri.parse("content://media/external/images/media/7")));
    }

    @Test
    public void twoFingerGeometry() {
        // Pointers at (10, 20) and (40, 60): dx 30 and dy 40 give a spacing of 50, a midpoint of
        // (25, 40) and atan2(40, 30) = 53.13 degrees.
        MotionEvent event = event(MotionEvent.ACTION_MOVE, 10, 20, 40, 60);
        assertEquals(50, Helper.spacing(event), 0.001);
        PointF mid = new PointF();
        Helper.midPoint(mid, event);
        assertEquals(25, mid.x, 0.001);
        assertEquals(40, mid.y, 0.001);
        assertEquals(53.13, Helper.rotation(event), 0.01);
        // Swapping the pointers gives atan2(-40, -30), the opposite direction: -126.87 degrees.
        assertEquals(-126.87, Helper.rotation(event(MotionEvent.ACTION_MOVE, 40, 60, 10, 20)), 0.01);
    }
}
