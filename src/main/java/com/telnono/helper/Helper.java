package com.telnono.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Touch geometry, files and saving of the edited picture. */
@SuppressLint("SimpleDateFormat")
public class Helper {

    /** Distance between the first two pointers. */
    public static float spacing(MotionEvent event) {
        // Reads pointers 0 and 1, so the event must carry at least two.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Sets point halfway between the first two pointers. */
    public static void midPoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /** Angle in degrees of the line from the first pointer to the second. */
    public static float rotation(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        // atan2 gives -180 to 180 with y pointing down, so a clockwise turn on screen is positive.
        // Pointers (10,20) and (40,60) give atan2(40, 30) = 53.13.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }

    /**
     * Draws view into a JPEG with a new, time-stamped name in folder, lets the media scanner know
     * of it and returns its path; null when it can't be written.
     */
    public static String SavePic(String folder, View view, Context c) {
        // The view must be laid out. createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(folder);
        // The mkdirs result is not checked. A missing folder makes the stream fail, and null is
        // returned.
        dir.mkdirs();
        File file = new File(dir, newImageName());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("SavePic", e.toString());
            return null;
        }
        // Sent only after the stream is closed, so the scanner finds the whole file.
        c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        return file.getAbsolutePath();
    }

    /** The folder that holds the saved pictures' album. */
    public static File createFileForSaving() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /** A new file for the camera, under the root that res/xml/file_paths.xml gives the FileProvider. */
    public static File createImageFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        return new File(dir, newImageName());
    }

    public static boolean facebookInstalledOrNot(Context c) {
        return isInstalled(c, "com.facebook.katana");
    }

    /** Whether the app with this package name is installed. */
    public static boolean isInstalled(Context c, String packageName) {
        try {
            c.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String newImageName() {
        // Names differ by the millisecond. Two calls in the same millisecond give the same name.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date()) + ".jpg";
    }
}
