/*
 * Drives Editor under Robolectric the way users and other apps do: starting it with intent extras,
 * clicking its views, delivering permission and activity results, and reading back toasts, started
 * intents, broadcasts, saved files and the pictures shown. The helpers build real JPEGs with a
 * known colour layout. Assertions can then check pixels for position and turning, and check sizes
 * for scaling. Each click idles the main looper, so work that Editor posts has finished before
 * anything is asserted.
 */
package com.telnono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Opening, saving, the camera, the gallery, sharing, the panels and leaving, through Editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {

    /** A w x h JPEG: red top-left quadrant, blue elsewhere, with the given EXIF orientation. */
    static File picture(int w, int h, int orientation) throws Exception {
        // Blue everywhere first, then red clipped to the top-left quarter, so a pixel near each
        // corner tells how the picture was turned.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, w / 2, h / 2);
        canvas.drawColor(Color.RED);
        File file = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The EXIF tag is written only when it is not normal, so plain pictures carry no
        // orientation at all.
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    static Editor start(Intent extras) {
        // setup() takes the activity through create, start and resume, so its layout is measured
        // before the caller reads sizes.
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.telnono", "com.telnono.Editor");
        return Robolectric.buildActivity(Editor.class, intent.putExtras(extras)).setup().get();
    }

    /** Editor as a caller starts it on a 400 x 300 picture. */
    static Editor start() throws Exception {
        return start(new Intent().putExtra("requestCode", 0)
                .putExtra("selectedImagePath", picture(400, 300, ExifInterface.ORIENTATION_NORMAL).getAbsolutePath()));
    }

    /**
     * Idling runs anything the click posted, such as toasts and dialogs, before the test goes on.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap shownPicture(Editor editor) {
        // The cast assumes Editor sets a BitmapDrawable; if no picture is shown, this throws.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    static View layer(Editor editor) {
        LinearLayout watermark = editor.findViewById(R.id.WatermarkLayout);
        // Exactly one child is required, so a second text layer added on reopening would fail
        // here.
        assertEquals(1, watermark.getChildCount());
        return watermark.getChildAt(0);
    }

    static void assertLayerFitsPicture(Editor editor) {
        View layer = layer(editor);
        Bitmap shown = shownPicture(editor);
        assertEquals(shown.getWidth(), layer.getLayoutParams().width);
        assertEquals(shown.getHeight(), layer.getLayoutParams().height);
    }

    /**
     * The album is Telnono under the public Pictures folder; before the first save it doesn't
     * exist, so an empty array is returned.
     */
    static File[] saved() {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Telnono");
        File[] files = album.listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void opensPictureScaledToFitWithTextLayer() throws Exception {
        Editor editor = start();
        Bitmap shown = shownPicture(editor);
        // 85% of the 320 px wide screen
        assertEquals(272, shown.getWidth());
        assertEquals(204, shown.getHeight());
        assertLayerFitsPicture(editor);
        // The white default text draws some ink on the layer.
        assertTrue(TextLayerTest.ink(layer(editor), Color.WHITE) > 0);
    }

    @Test
    public void opensPictureTurnedByItsExifOrientation() throws Exception {
        Editor editor = start(new Intent().putExtra("requestCode", 0).putExtra("selectedImagePath",
                picture(400, 300, ExifInterface.ORIENTATION_ROTATE_90).getAbsolutePath()));
        Bitmap shown = shownPicture(editor);
        // A 400 x 300 picture with ROTATE_90 turns into one that is taller than it is wide.
        assertTrue(shown.getHeight() > shown.getWidth());
        // Turned clockwise: the red top-left quadrant is now at the top right.
        assertTrue(Color.red(shown.getPixel(shown.getWidth() - 10, 10)) > 200);
        // The top left now shows blue, which was the bottom-left quarter before the turn.
        assertTrue(Color.blue(shown.getPixel(10, 10)) > 200);
        assertLayerFitsPicture(editor);
    }

    @Test
    public void urlPathOrPictureThatDoesNotDecodeIsNotShownAndSaysSo() throws Exception {
        // A path starting with http is refused before any decode, so nothing is shown and the
        // failure toast appears.
        Editor editor = start(new Intent().putExtra("requestCode", 1)
                .putExtra("selectedImagePath", "http://example.com/photo.jpg"));
        assertEquals(editor.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) editor.findViewById(R.id.image)).getDrawable());

        // A .jpg name over plain text passes the URL check but fails to decode, which gives the
        // same toast and no drawable.
        File text = File.createTempFile("notes", ".jpg");
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        // Cleared so that the next assertion reads this start's toast, not the one before.
        ShadowToast.reset();
        editor = start(new Intent().putExtra("requestCode", 0).putExtra("selectedImagePath", text.getAbsolutePath()));
        assertEquals(editor.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
        assertNull(((ImageView) editor.findViewById(R.id.image)).getDrawable());
        // The text layer is still added when no picture is shown.
        layer(editor);
    }

    @Test
    public void saveAsksForStorageAndWritesThePictureWithItsText() throws Exception {
        Editor editor = start();
        click(editor, R.id.EditorSave);
        ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The result is delivered straight to the activity as the system would send it; with a
        // denial, BaseActivity returns before any callback, so nothing is written.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, saved().length);

        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Image saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved()[0].getAbsolutePath());
        View container = editor.findViewById(R.id.ImageTextContainer);
        // The JPEG is the container's size, so it holds the picture and the text layer together.
        assertEquals(container.getWidth(), jpeg.getWidth());
        assertEquals(container.getHeight(), jpeg.getHeight());
        // Red at the top left and blue at the bottom right show the picture was drawn unturned
        // into the saved file.
        assertTrue(Color.red(jpeg.getPixel(10, 10)) > 200);
        assertTrue(Color.blue(jpeg.getPixel(jpeg.getWidth() - 10, jpeg.getHeight() - 10)) > 200);
        assertTrue("the text shows", TextLayerTest.ink(jpeg, Color.WHITE) > 200);
    }

    @Test
    public void cameraPhotoGetsAFileProviderUriAndIsShown() throws Exception {
        Editor editor = start();
        // Granted up front, so the camera flow isn't held up by a write permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(editor, R.id.EditorCameraButton);
        // Robolectric reports no camera feature by default, so hasCamera is false, a toast shows
        // and nothing is started.
        assertEquals(editor.getString(R.string.noCamera), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());

        // hasCamera checks FEATURE_CAMERA_ANY, so setting it lets the capture intent go out.
        shadowOf(editor.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        click(editor, R.id.EditorCameraButton);
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI from the app's FileProvider, not a file URI.
        assertEquals("content", output.getScheme());
        assertEquals("com.telnono.fileprovider", output.getAuthority());

        // The camera writes its photo through the URI.
        File photo = picture(200, 400, ExifInterface.ORIENTATION_NORMAL);
        // Writing through the URI puts the photo's bytes into the file the capture intent named.
        try (OutputStream out = editor.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(photo.toPath()));
        }
        // RESULT_OK with no data: Editor has to read the photo from the file it chose itself.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.messageSaved), ShadowToast.getTextOfLatestToast());
        // The first broadcast is the media scan of the stored photo, and that file is not empty.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).length() > 0);
        // The 200 x 400 photo shows taller than it is wide, and the layer is resized to it.
        assertTrue(shownPicture(editor).getHeight() > shownPicture(editor).getWidth());
        assertLayerFitsPicture(editor);
    }

    @Test
    public void galleryPicksAPictureAndShowsIt() throws Exception {
        Editor editor = start();
        // Write permission and mounted storage are both set before the gallery button is clicked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(editor, R.id.EditorGalleryButton);
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // openGallery always asks with request code 1.
        assertEquals(1, pick.requestCode);

        File chosen = picture(200, 400, ExifInterface.ORIENTATION_NORMAL);
        // A file URI: getPath returns its path without a query.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = shownPicture(editor);
        assertTrue(shown.getHeight() > shown.getWidth());
        assertLayerFitsPicture(editor);

        // The media store has this one only as a web address: it is not read, and the editor says so.
        RulesTest.MediaStoreProvider store = Robolectric.setupContentProvider(RulesTest.MediaStoreProvider.class, "media");
        store.folder = "http://example.com/";
        // A readable picture is on offer through openFile, yet Editor still doesn't show it.
        store.picture = picture(400, 300, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(editor.getString(R.string.read_from_gallery_failed), ShadowToast.getTextOfLatestToast());
        // The very same Bitmap object is still shown, so the earlier picture was left untouched.
        assertSame(shown, shownPicture(editor));
        assertLayerFitsPicture(editor);
    }

    /**
     * The PackageInfo makes Helper.isInstalled true; the ResolveInfo lets an ACTION_SEND
     * image/jpeg intent resolve to this package.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".ShareActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), resolve);
    }

    private static void share(Editor editor, int app) {
        // Cleared so that getNextStartedActivity afterwards sees only what this share started.
        shadowOf(editor).clearNextStartedActivities();
        click(editor, R.id.Share);
        // The share button opens a dialog, and the app is picked by clicking its view there.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(app).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sharesTheEditedPictureToTheChosenApp() throws Exception {
        install("com.facebook.katana");
        install("com.instagram.android");
        Editor editor = start();

        share(editor, R.id.facebook);
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        // Facebook goes through a chooser whose EXTRA_INTENT is the ACTION_SEND aimed at its
        // package.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        Uri sent = facebook.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI points at a file that decodes as a picture.
        assertNotNull(BitmapFactory.decodeFile(sent.getPath()));

        share(editor, R.id.instagram);
        // Instagram gets the ACTION_SEND directly, the way shareInstagram builds it.
        Intent instagram = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, instagram.getAction());
        assertEquals("com.instagram.android", instagram.getPackage());
        Uri stream = instagram.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(BitmapFactory.decodeFile(stream.getPath()));

        share(editor, R.id.twitter);
        // Twitter wasn't installed, so only the not-installed toast appears and no activity
        // starts.
        assertEquals(editor.getString(R.string.twitterNotInstalled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void panelsOpenOneAtATimeAndBackReturnsToTheEditorMenu() throws Exception {
        Editor editor = start();
        View menu = editor.findViewById(R.id.EditLayout);
        View openSave = editor.findViewById(R.id.OpenSaveLayout);
        View text = editor.findViewById(R.id.EditTextOptionsLayout);
        // Both panels start hidden.
        assertEquals(View.INVISIBLE, menu.getVisibility());
        assertEquals(View.INVISIBLE, openSave.getVisibility());

        // The Editor button toggles the menu: this click shows it, and the last click of the test
        // hides it again.
        click(editor, R.id.Editor);
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(editor, R.id.OpenSave);
        assertEquals(View.VISIBLE, openSave.getVisibility());
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // Back from OpenSave hides that panel; the menu was hidden when the panel opened.
        click(editor, R.id.BackFromOpenSaveButton);
        assertEquals(View.INVISIBLE, openSave.getVisibility());

        click(editor, R.id.Editor);
        click(editor, R.id.EditorEditTextButton);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.INVISIBLE, menu.getVisibility());
        // Back from the text options returns to the menu, unlike back from OpenSave.
        click(editor, R.id.BackToEditorButton);
        assertEquals(View.INVISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, menu.getVisibility());
        click(editor, R.id.Editor);
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        Editor editor = start();
        // Back doesn't finish at once; it shows a dialog with cancel and OK.
        editor.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.CancelButton).performClick();
        assertFalse(dialog.isShowing());
        // Cancel closes the dialog and keeps the editor open.
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.OkButton).performClick();
        // OK finishes the activity.
        assertTrue(editor.isFinishing());
    }
}
