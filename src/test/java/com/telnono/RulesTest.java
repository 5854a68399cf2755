package com.telnono;

import static com.telnono.EditorTest.picture;
import static com.telnono.TextLayerTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.view.MotionEvent;

import com.telnono.helper.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The rules that opening a picture and the touches rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();

    @Test
    public void sampleSizeAndPowerOfTwo() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 200;
        options.outHeight = 400;
        assertEquals("fits", 1, activity.calculateInSampleSize(options, 272, 470));
        options.outWidth = 1000;
        options.outHeight = 800;
        // The smaller ratio: 800 / 470 rounds to 2, 1000 / 272 to 4.
        assertEquals(2, activity.calculateInSampleSize(options, 272, 470));
        options.outWidth = 3000;
        options.outHeight = 100;
        assertEquals("never below 1", 1, activity.calculateInSampleSize(options, 272, 470));
        assertTrue(activity.isPowerOfTwo(1) && activity.isPowerOfTwo(2) && activity.isPowerOfTwo(8));
        assertFalse(activity.isPowerOfTwo(3) || activity.isPowerOfTwo(6) || activity.isPowerOfTwo(0));
    }

    @Test
    public void rotationAnglesAndPathsThatAreNoFiles() throws Exception {
        assertEquals(0, activity.checkRotationAngle(picture(20, 10, ExifInterface.ORIENTATION_NORMAL).getAbsolutePath()));
        assertEquals(90, activity.checkRotationAngle(picture(20, 10, ExifInterface.ORIENTATION_ROTATE_90).getAbsolutePath()));
        assertEquals(180, activity.checkRotationAngle(picture(20, 10, ExifInterface.ORIENTATION_ROTATE_180).getAbsolutePath()));
        assertEquals(270, activity.checkRotationAngle(picture(20, 10, ExifInterface.ORIENTATION_ROTATE_270).getAbsolutePath()));
        assertEquals(0, activity.checkRotationAngle("/no/such/photo.jpg"));
        assertEquals(0, activity.checkRotationAngle(null));
        assertTrue(activity.checkIfImageIsURL(null));
        assertTrue(activity.checkIfImageIsURL("https://example.com/a.jpg"));
        assertFalse(activity.checkIfImageIsURL("/sdcard/a.jpg"));
    }

    @Test
    public void twoFingerGeometry() {
        MotionEvent[] event = new MotionEvent[1];
        android.view.View view = new android.view.View(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent e) {
                event[0] = MotionEvent.obtain(e);
                return true;
            }
        };
        touch(view, MotionEvent.ACTION_MOVE, 10, 20, 40, 60);
        assertEquals(50, Helper.spacing(event[0]), 0.001);
        PointF mid = new PointF();
        Helper.midPoint(mid, event[0]);
        assertEquals(25, mid.x, 0.001);
        assertEquals(40, mid.y, 0.001);
        assertEquals(53.13, Helper.rotation(event[0]), 0.01);
        touch(view, MotionEvent.ACTION_MOVE, 40, 60, 10, 20);
        assertEquals(-126.87, Helper.rotation(event[0]), 0.01);
    }
}
