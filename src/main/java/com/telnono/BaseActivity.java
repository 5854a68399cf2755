package com.telnono;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Toast;

import com.telnono.helper.Helper;

import java.io.IOException;

/**
 * What Editor needs of its activity: permissions, the gallery and the camera, reading picked
 * pictures, and sharing to other apps.
 */
public class BaseActivity extends Activity {
    /**
     * Request codes for the permission prompts. onRequestPermissionsResult uses them to choose
     * which callback to run.
     */
    static final int REQUEST_WRITE = 1;
    static final int REQUEST_CAMERA = 2;
    ImageView _View;
    Context context;
    int requestCode;
    private PermissionsAllowed _PermissionsAllowed;

    public interface PermissionsAllowed {
        void onWriteAllowed();

        void onCameraAllowed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    /**
     * Runs the callback for storage write (write true) or the camera (write false) at once when
     * that permission is held, else asks for it and runs the callback once it is granted.
     */
    public void checkPermissionAndRun(PermissionsAllowed permissionsAllowed, boolean write) {
        // Kept in a field because a prompted request is answered later, in
        // onRequestPermissionsResult. A second call before that answer replaces the callback.
        _PermissionsAllowed = permissionsAllowed;
        String permission = write ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.CAMERA;
        int code = write ? REQUEST_WRITE : REQUEST_CAMERA;
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            // Feeds a granted result through the normal result handler, so a permission already
            // held and one granted later run the same callback.
            onRequestPermissionsResult(code, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        } else {
            requestPermissions(new String[]{permission}, code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // A cancelled prompt gives an empty grantResults. Only the first result is read, because
        // each request asks for a single permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Request codes other than the two above do nothing.
        if (code == REQUEST_WRITE) {
            _PermissionsAllowed.onWriteAllowed();
        } else if (code == REQUEST_CAMERA) {
            _PermissionsAllowed.onCameraAllowed();
        }
    }

    public void openGallery(Context c) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) c).startActivityForResult(intent, 1);
    }

    public boolean hasCamera(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * The file path of a picked picture: the media store's data column for a content URI, the
     * path of a file URI, or null.
     */
    public String getPath(Uri uri) {
        // File URIs have no media store row, so their path is returned without a query.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // An empty cursor gives null. getColumnIndexOrThrow throws when the provider leaves
            // out the data column.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }

    /** True when the path is a web address or there is none, so it can't be read as a file. */
    public boolean checkIfImageIsURL(String path) {
        // Matches https as well as http.
        return path == null || path.startsWith("http");
    }

    /** 0, 90, 180 or 270 from the file's EXIF orientation; 0 when it has none or can't be read. */
    public int checkRotationAngle(String path) {
        if (path == null) {
            return 0;
        }
        try {
            // Orientations other than the three rotations, mirrored ones included, give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * The decode sample size for the bounds in options: 1 when the picture fits, else the smaller
     * rounded ratio of its sides to the requested ones, so that it still covers one of them.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // reqWidth and reqHeight must be positive. A zero turns the float ratio into infinity.
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int heightRatio = Math.round((float) options.outHeight / reqHeight);
            int widthRatio = Math.round((float) options.outWidth / reqWidth);
            // Example: 1000 x 800 into 272 x 470 gives 800/470 = 1.70, rounded to 2, and 1000/272
            // = 3.68, rounded to 4, so the result is 2. A ratio under 0.5 rounds to 0, which max
            // lifts to 1. The result need not be a power of two.
            inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
        }
        return inSampleSize;
    }

    public boolean isPowerOfTwo(int n) {
        // n & (n - 1) clears the lowest set bit, so it is 0 only when one bit is set. n > 0 rules
        // out 0 and Integer.MIN_VALUE.
        return n > 0 && (n & (n - 1)) == 0;
    }

    public boolean isTwitterInstalled() {
        return Helper.isInstalled(this, "com.twitter.android");
    }

    /** Whether the Instagram app is installed. */
    public boolean instagramInstalledOrNot() {
        return Helper.isInstalled(this, "com.instagram.android");
    }

    public void shareInstagram(Uri uri) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        // Restricted to one package. startActivity throws ActivityNotFoundException when no
        // installed activity there takes the intent.
        share.setPackage("com.instagram.android");
        startActivity(share);
    }

    /** Tells that the app to share with is missing: 1 Twitter, 2 Instagram. */
    public void Info(int app) {
        // Any value other than 1 gives the Instagram message.
        int message = app == 1 ? R.string.twitterNotInstalled : R.string.instagramNotInstalled;
        Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show();
    }
}
