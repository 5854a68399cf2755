package com.telnono;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the Android host's part under Robolectric. It starts Editor with the picture
 * named by -Dimage, as a caller does, and writes what the screen shows to target/editor-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorStart {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.telnono", "com.telnono.Editor")
                .putExtra("requestCode", 0)
                .putExtra("selectedImagePath", new File(System.getProperty("image")).getAbsolutePath());
        // setup() runs create, start, resume and visible, so the decor view is laid out and has a
        // size to draw.
        Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();
        View screen = editor.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // Relative to the working directory of the test run.
        File out = new File("target/editor-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
