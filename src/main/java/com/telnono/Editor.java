/*
 * Hosts a photo editor screen that loads a picture, shows it scaled to fit, lets the user pan,
 * zoom and rotate it by touch, and lays a styled text layer over it that can be saved or shared.
 * Images arrive through the launching intent or through onActivityResult from the camera or
 * gallery. Each load decodes a downsampled bitmap, applies a rotation, picks a scale factor and
 * records the final size in _Width and _Height. The text overlay is built from those sizes, so
 * initCustomDrawView must run after every image load. Menu panels are toggled in onClick, while
 * seek-bar and color-dialog callbacks push fill, outline, opacity and shadow settings into the
 * overlay.
 */
package com.telnono;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telnono.customComponents.PictureImageView;
import com.telnono.helper.AdHelper;
import com.telnono.helper.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for clicks, for touches on the picture and the font strip, and for seek
 * bars. The PermissionsAllowed callbacks return here after BaseActivity's permission check. The
 * lint suppression covers the SimpleDateFormat built with the default locale in
 * setTextToCurrentDate.
 */
@SuppressLint("SimpleDateFormat")
public class Editor extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, BaseActivity.PermissionsAllowed {
    static final int CLICKED_TEXT = 5;
    static final int CLICKED_IMAGE = 6;
    /**
     * Working transform for the image view during gestures. The load methods also use it as
     * scratch space for rotating and scaling bitmaps, and they leave it reset afterwards.
     */
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a drag or pinch begins; each MOVE rebuilds matrix from it, so
     * offsets are measured from the gesture start instead of adding up event by event.
     */
    Matrix savedMatrix = new Matrix();
    Matrix matrixTextView = new Matrix();
    Matrix savedMatrixTextView = new Matrix();
    /**
     * Never changed after construction, so it stays the identity; matrix.set(resetMatrix) clears
     * any leftover transform before a load rotates the bitmap.
     */
    Matrix resetMatrix = new Matrix();
    // Touch modes
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * FRAME marks a touch that began on one of the font icons (view ids 1 to 30); it becomes
     * SCROLL once the finger moves far enough, and then the lift no longer chooses a font.
     */
    static final int FRAME = 3;
    static final int SCROLL = 4;
    /**
     * Finger angle from Helper.rotation when the second pointer went down; the rotation applied
     * during a pinch is the current angle minus this value.
     */
    float d = 0f;
    /**
     * Filled with both pointers' coordinates when the second finger goes down; being non-null is
     * what enables rotation during ZOOM moves.
     */
    float[] lastEvent = null;
    float newRot = 0;
    /**
     * Where the first finger went down, truncated to whole pixels; DRAG translates by the offset
     * from here, and FRAME measures its scroll threshold from here.
     */
    Point start = new Point();
    /**
     * Midpoint between the two fingers at pinch start, used as the pivot for pinch scaling.
     */
    PointF mid = new PointF();
    /**
     * Finger spacing at pinch start; the pinch scale is the current spacing divided by this.
     */
    float oldDist = 1f;
    /**
     * Current gesture state, one of the touch-mode constants; onTouch switches its handling on it.
     */
    int mode = NONE;
    int modeScroll = 0;
    private Animation _Izlaz;
    private Animation _Ulaz;
    private Animation _SelectionSubmenu;
    private Animation _BackToAnim;
    private float _OldX = 0;
    private float _OldY = 0;
    private float _OldAngle = 0;
    private float _OldScale = 1;
    float tx = _OldX; // apsolutna pomjeranja (za stalno)
    float ty = _OldY;
    float r = _OldAngle;
    float scale = _OldScale;
    private ImageView _EditTextEditTextImageView;
    private ImageView _EditTextDateImageView;
    private Button _EditTextBackToEditorFromTextButton;
    private ImageView _EditorSaveButton;
    private ImageView _EditorCameraButton;
    private ImageView _EditorGalleryButton;
    private Button _EditorBackFromOpenSave;
    private ImageView _EditorEditTextButton;
    private ImageView _EditorTextFontButton;
    private ImageView _EditorOutlineButton;
    private ImageView _EditorFillButton;
    private ImageView _EditorOpacityButton;
    private ImageView _EditorShadowButton;
    int clicked;
    private RelativeLayout _ImageTextContainer;
    // Komponente
    private LinearLayout _Traka, _OpenSaveLayout, _WatermarkLayout, _EditorMenuLayout, _EditorTextOptionsLayout,
            _OpacityBarLayout, _FontChooserLayout, _EditorOutlineOptionsLayout, _EditorFillOptionsLayout,
            _EditorShadowOptionsLayout;
    private Button _Editor, _Instagram, _OpenSave, _Share;
    /**
     * Text fill color as ARGB; the color dialogs edit its channels in place while _FillOn is true.
     */
    private int _Color;
    /**
     * Outline color as ARGB; the color dialogs edit it while _FillOn is false.
     */
    private int _OutlineColor;
    /**
     * Outline step sent to the overlay; setOutlineOption advances it on each press.
     */
    private int _OutlineWidth = 1;
    /**
     * Text layer drawn over the picture. It is rebuilt after each new image because its size is
     * fixed from _Width and _Height when it is created.
     */
    private PictureImageView _TextOverlay;
    private boolean _Font_on;
    private Typeface _ChosenFont;
    private int _ChosenFontTypefaceStyle;
    /**
     * 0 while the overlay keeps its touch handling, 1 after the swap button has detached it; the
     * swap button's icon follows this value.
     */
    private int _State;
    private ImageView _SwapButton;
    private SeekBar _OpacityBar;
    private int _OpacityValue;
    private Button _EditTextBackToEditorFromOutlineButton;
    private ImageView _EditTextOutlineImageView;
    private ImageView _EditTextOutlineNoneImageView;
    private ImageView _EditTextOutlineWhiteImageView;
    private ImageView _EditTextOutlineBlackImageView;
    private ImageView _EditTextOutlineColorImageView;
    private Button _EditTextBackToEditorFromFillButton;
    private ImageView _EditTextFillNoneImageView;
    private ImageView _EditTextFillWhiteImageView;
    private ImageView _EditTextFillBlackImageView;
    private ImageView _EditTextFillColorImageView;
    /**
     * Chooses which color the picker dialogs edit: true for the fill _Color, false for
     * _OutlineColor. The button that opens the dialog sets it.
     */
    private boolean _FillOn;
    /**
     * Most recently inflated picker layout. The palette grid dialog looks up the preview and
     * sliders through this field at click time, so it updates the picker that is currently
     * showing.
     */
    View _DialogView;
    private Button _EditTextBackToEditorFromOpacityButton;
    private Button _EditTextBackToFontsFromPickerButton;
    /**
     * File path of the current image, read for the rotation angle; for a camera capture it is the
     * file the capture was written to.
     */
    private String _SelectedImagePath;
    Uri _ChosenImageUri;
    Context _Context;
    Activity _Activity;
    /**
     * Screen size in pixels, read once in initLayouts; images are fitted into a box of 85% of the
     * width by the full height.
     */
    private int _Scrheight;
    private int _Scrwidth;
    private Button _EditTextBackToEditorFromShadowButton;
    private SeekBar _SetXBar;
    private SeekBar _SetYBar;
    private SeekBar _SetRBar;
    private LinearLayout _ShadowSeekbarHolder;
    /**
     * The shadow values are kept separately because each seek bar changes only one of them, yet
     * setShadow needs all three every time.
     */
    private int _ShadowX;
    private int _ShadowY;
    private int _ShadowRadius;
    /**
     * Text currently on the overlay, used to prefill the edit dialog.
     */
    String _CurrentText;
    /**
     * Size of the scaled bitmap last shown; initCustomDrawView passes it to the new overlay.
     */
    int _Width, _Height;
    /**
     * Size class of the rotated bitmap, set by the load methods and handed to calculateFactor.
     * When none of the tests match it keeps the class from the previous load, or 0 on the first
     * load, which selects the default branch.
     */
    int _Case;
    String _StatusText;
    /**
     * Palette shown in the grid of the color dialog; grid position indexes straight into this
     * array, so the adapter gets one placeholder item per entry.
     */
    int[] COLOR_TABLE = {0xFFFFFFFF, 0xFFC0C0C0, 0xFF808080, 0xFF000000, 0xFFFFC0C0, 0xFFFF6060, 0xFFFF0000, 0xFF800000,
            0xFFFFE0C0, 0xFFFFB060, 0xFFFF8000, 0xFF804000, 0xFFFFFFC0, 0xFFFFFF60, 0xFFFFFF00, 0xFF808000,
            0xFFE0FFC0, 0xFFB0FF60, 0xFF80FF00, 0xFF408000, 0xFFC0FFC0, 0xFF60FF60, 0xFF00FF00, 0xFF008000,
            0xFFC0FFE0, 0xFF60FFB0, 0xFF00FF80, 0xFF008040, 0xFFC0FFFF, 0xFF60FFFF, 0xFF00FFFF, 0xFF008080,
            0xFFC0E0FF, 0xFF60B0FF, 0xFF0080FF, 0xFF004480, 0xFFC0C0FF, 0xFF6060FF, 0xFF0000FF, 0xFF000080,
            0xFFE0C0FF, 0xFFB060FF, 0xFF8000FF, 0xFF400080, 0xFFFFC0FF, 0xFFFF60FF, 0xFFFF00FF, 0xFF800080,
            0xFFFFC0E0, 0xFFFF60B0, 0xFFFF0080, 0xFF800040};
    /**
     * Action waiting for storage permission: 1 saves, 2 opens the camera, 3 opens the gallery.
     * onClick sets it just before checkPermissionAndRun, and onWriteAllowed reads it.
     */
    int openSave = 0;
    /**
     * Back-confirmation dialog, kept in a field so its button listeners can close it.
     */
    Dialog dialog;

    /**
     * Builds the views first, because the image loaders need the screen size and the image view
     * that initLayouts sets up. The requestCode extra then selects the source, and
     * initCustomDrawView runs after the load so the overlay is sized to the decoded bitmap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Application context used for resource strings and animation loading.
        _Context = getApplicationContext();
        _Activity = this;
        setContentView(R.layout.editor);
        initLayouts();
        // Retrieve the data from the intent
        Intent intent = getIntent();
        int requestCode = intent.getIntExtra("requestCode", 1);
        // 1 is also used when the extra is absent; the image is decoded from the imageUri extra.
        if (requestCode == 1) { // Read from gallery or take photo
            _SelectedImagePath = intent.getStringExtra("selectedImagePath");
            Uri uri = intent.getParcelableExtra("imageUri");

            // When checkIfImageIsURL flags the path, nothing is decoded; the user gets a failure
            // toast and the overlay is still created afterwards.
            if (!checkIfImageIsURL(_SelectedImagePath)) {
                readImageFromGalleryOrCamera(uri);
            } else {
                Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 0) { // Displaying edited image from menu or
            // after taking photo
            _SelectedImagePath = intent.getStringExtra("selectedImagePath");
            // For 0 the image is read from the file path alone, and its EXIF tag supplies the
            // rotation.
            displayPhoto();
        }

        initCustomDrawView();
        AdHelper adHelper = AdHelper.getInstance(this);
        // The banner is placed into the adsdkContent layout of this screen.
        adHelper.addAdMobBanner((RelativeLayout) findViewById(R.id.adsdkContent));
    }

    /**
     * Creates a new text overlay sized to the last loaded bitmap (_Width by _Height) and to the
     * screen metrics, gives it the current font and style, and adds it to the watermark layout.
     * Callers that replace the image remove the old overlay first. Both gesture matrices are reset
     * so a new picture starts without the old pan or zoom.
     */
    public void initCustomDrawView() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        savedMatrix.reset();
        matrix.reset();
        _TextOverlay = new PictureImageView(this, _Width, _Height, metrics);
        _TextOverlay.setFont(_ChosenFont, _ChosenFontTypefaceStyle);
        _WatermarkLayout.addView(_TextOverlay);
    }

    /**
     * Returns the factor that maps the rotated bitmap onto the screen box. Classes 1 and 4 match
     * the screen height, class 2 matches the screen width, and classes 3 and 5 keep the size.
     * Otherwise a landscape or portrait bitmap takes the smaller of two ratios: 85% of the screen
     * width over its width, and the screen height over its height. On a 1080x1920 screen, a
     * 2000x1000 bitmap gives min(918/2000, 1920/1000) = 0.459 and ends as 918x459. A square bitmap
     * that reaches the default branch keeps factor 1.
     */
    private float calculateFactor(int c, Bitmap newbmp) {
        float scaleFactor = 1;
        switch (c){
            case 1:
                scaleFactor = (float)_Scrheight / newbmp.getHeight();
                break;
            case 2:
                scaleFactor = (float)_Scrwidth / newbmp.getWidth();
                break;
            case 3:
                scaleFactor = 1;
                break;
            case 4:
                scaleFactor = (float)_Scrheight / newbmp.getHeight();
                break;
            case 5:
                scaleFactor = 1;
                break;
            default:
                if (newbmp.getWidth() > newbmp.getHeight()) {
                    scaleFactor = Math.min((float) (_Scrwidth * (0.85)) / newbmp.getWidth(),
                            (float) _Scrheight / newbmp.getHeight());
                } else if (newbmp.getWidth() < newbmp.getHeight()) {
                    scaleFactor = Math.min((float) (_Scrwidth * (0.85)) / newbmp.getWidth(),
                            (float) _Scrheight / newbmp.getHeight());
                }
                break;
        }
        return scaleFactor;
    }

    /**
     * Sets the default text style, binds every panel and button to this activity, hides all option
     * panels and fills the font strip. It must run before any image is loaded, because it records
     * the screen size and finds _View. The font and style are set here, before initCustomDrawView
     * reads them.
     */
    private void initLayouts() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        _Scrheight = displaymetrics.heightPixels;
        _Scrwidth = displaymetrics.widthPixels;
        _CurrentText = getString(R.string.defoultText);
        _ChosenFontTypefaceStyle = Typeface.NORMAL;
        _ChosenFont = Typeface.createFromAsset(getAssets(), "font1.ttf");
        _ChosenFontTypefaceStyle = Typeface.NORMAL;
        // Color resources are read back as text and parsed into ARGB ints for the overlay and the
        // picker sliders.
        _Color = Color.parseColor(_Context.getString(R.color.font_color));
        _OutlineColor = Color.parseColor(_Context.getString(R.color.outline_def_color));
        _FillOn = true;
        _ShadowX = 0;
        _ShadowY = 0;
        _ShadowRadius = 0;
        _State = 0;
        savedMatrix.reset();
        matrix.reset();
        // Najprije nadjemo komponente gdje vrsimo manipulacije nad slikom
        _WatermarkLayout = (LinearLayout) findViewById(R.id.WatermarkLayout);
        // The watermark layout also forwards its touches to onTouch. onTouch ignores any view that
        // is not an ImageView, but it still consumes the event.
        _WatermarkLayout.setOnTouchListener(this);
        // Shared animations: _Ulaz plays when a panel appears, _Izlaz when it hides,
        // _SelectionSubmenu when the main menu gives way to a submenu, and _BackToAnim when the
        // main menu returns.
        _SelectionSubmenu = AnimationUtils.loadAnimation(_Context, R.anim.selection_submenu);
        _BackToAnim = AnimationUtils.loadAnimation(_Context, R.anim.back_to);
        _Ulaz = AnimationUtils.loadAnimation(_Context, R.anim.ulaz);
        _Izlaz = AnimationUtils.loadAnimation(_Context, R.anim.izlaz);
        _Ulaz.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _Instagram = (Button) findViewById(R.id.OpenSave);
        _Instagram.setOnClickListener(this);
        _Instagram.bringToFront();
        _Editor = (Button) findViewById(R.id.Editor);
        _Editor.setOnClickListener(this);
        _Share = (Button) findViewById(R.id.Share);
        _Share.setOnClickListener(this);
        _OpenSave = (Button) findViewById(R.id.OpenSave);
        _OpenSave.setOnClickListener(this);
        _SwapButton = (ImageView) findViewById(R.id.swapImageTextButton);
        // The picture icon goes with _State 0; onClick swaps it for the text icon.
        _SwapButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.picture_swap));
        _SwapButton.setOnClickListener(this);
        _SwapButton.bringToFront();
        _OpenSaveLayout = (LinearLayout) findViewById(R.id.OpenSaveLayout);
        _OpenSaveLayout.setOnClickListener(this);
        // Every option panel starts INVISIBLE; onClick and hideOtherLayouts compare visibility
        // against INVISIBLE and VISIBLE only.
        _OpenSaveLayout.setVisibility(View.INVISIBLE);
        _EditorMenuLayout = (LinearLayout) findViewById(R.id.EditLayout);
        _EditorMenuLayout.setOnClickListener(this);
        _EditorMenuLayout.setVisibility(View.INVISIBLE);
        _EditorTextOptionsLayout = (LinearLayout) findViewById(R.id.EditTextOptionsLayout);
        _EditorTextOptionsLayout.setOnClickListener(this);
        _EditorTextOptionsLayout.setVisibility(View.INVISIBLE);

        _EditorOutlineOptionsLayout = (LinearLayout) findViewById(R.id.EditOutlineOptionsLayout);
        _EditorOutlineOptionsLayout.setOnClickListener(this);
        _EditorOutlineOptionsLayout.setVisibility(View.INVISIBLE);

        _EditorFillOptionsLayout = (LinearLayout) findViewById(R.id.EditFillOptionsLayout);
        _EditorFillOptionsLayout.setOnClickListener(this);
        _EditorFillOptionsLayout.setVisibility(View.INVISIBLE);

        _EditorShadowOptionsLayout = (LinearLayout) findViewById(R.id.EditShadowOptionsLayout);
        _EditorShadowOptionsLayout.setOnClickListener(this);
        _EditorShadowOptionsLayout.setVisibility(View.INVISIBLE);

        _OpacityBarLayout = (LinearLayout) findViewById(R.id.EditOpacityOptionsLayout);
        _OpacityBarLayout.setOnClickListener(this);
        _OpacityBarLayout.setVisibility(View.INVISIBLE);

        _FontChooserLayout = (LinearLayout) findViewById(R.id.EditFontPickerLayout);
        _FontChooserLayout.setOnClickListener(this);
        _FontChooserLayout.setVisibility(View.INVISIBLE);

        _ImageTextContainer = (RelativeLayout) findViewById(R.id.ImageTextContainer);
        _EditorSaveButton = (ImageView) findViewById(R.id.EditorSave);
        _EditorSaveButton.setOnClickListener(this);
        _EditorCameraButton = (ImageView) findViewById(R.id.EditorCameraButton);
        _EditorCameraButton.setOnClickListener(this);
        _EditorGalleryButton = (ImageView) findViewById(R.id.EditorGalleryButton);
        _EditorGalleryButton.setOnClickListener(this);
        _EditorBackFromOpenSave = (Button) findViewById(R.id.BackFromOpenSaveButton);
        _EditorBackFromOpenSave.setOnClickListener(this);
        _EditorEditTextButton = (ImageView) findViewById(R.id.EditorEditTextButton);
        _EditorEditTextButton.setOnClickListener(this);
        _EditorTextFontButton = (ImageView) findViewById(R.id.EditorTextFontButton);
        _EditorTextFontButton.setOnClickListener(this);
        _EditorOutlineButton = (ImageView) findViewById(R.id.EditorOutlineButton);
        _EditorOutlineButton.setOnClickListener(this);
        _EditorFillButton = (ImageView) findViewById(R.id.EditorFillButton);
        _EditorFillButton.setOnClickListener(this);
        _EditorOpacityButton = (ImageView) findViewById(R.id.EditorOpacityButton);
        _EditorOpacityButton.setOnClickListener(this);
        _EditorShadowButton = (ImageView) findViewById(R.id.EditorShadowButton);
        _EditorShadowButton.setOnClickListener(this);
        _EditTextBackToEditorFromTextButton = (Button) findViewById(R.id.BackToEditorButton);
        _EditTextBackToEditorFromTextButton.setOnClickListener(this);
        _EditTextEditTextImageView = (ImageView) findViewById(R.id.EditTextOptionButton);
        _EditTextEditTextImageView.setOnClickListener(this);
        _EditTextDateImageView = (ImageView) findViewById(R.id.EditTextOptionDateButton);
        _EditTextDateImageView.setOnClickListener(this);
        _EditTextBackToEditorFromOutlineButton = (Button) findViewById(R.id.BackToEditorFromOutlineButton);
        _EditTextBackToEditorFromOutlineButton.setOnClickListener(this);
        _EditTextOutlineImageView = (ImageView) findViewById(R.id.EditOutlineOptionsButton);
        _EditTextOutlineImageView.setOnClickListener(this);
        _EditTextOutlineNoneImageView = (ImageView) findViewById(R.id.EditOutlineOptionsNoneButton);
        _EditTextOutlineNoneImageView.setOnClickListener(this);
        _EditTextOutlineWhiteImageView = (ImageView) findViewById(R.id.EditOutlineOptionsWhiteButton);
        _EditTextOutlineWhiteImageView.setOnClickListener(this);
        _EditTextOutlineBlackImageView = (ImageView) findViewById(R.id.EditOutlineOptionsBlackButton);
        _EditTextOutlineBlackImageView.setOnClickListener(this);
        _EditTextOutlineColorImageView = (ImageView) findViewById(R.id.EditOutlineOptionsColorButton);
        _EditTextOutlineColorImageView.setOnClickListener(this);
        _EditTextBackToEditorFromFillButton = (Button) findViewById(R.id.BackToEditorFromFillButton);
        _EditTextBackToEditorFromFillButton.setOnClickListener(this);
        _EditTextFillNoneImageView = (ImageView) findViewById(R.id.EditFillOptionsNoneButton);
        _EditTextFillNoneImageView.setOnClickListener(this);
        _EditTextFillWhiteImageView = (ImageView) findViewById(R.id.EditFillOptionsWhiteButton);
        _EditTextFillWhiteImageView.setOnClickListener(this);
        _EditTextFillBlackImageView = (ImageView) findViewById(R.id.EditFillOptionsWBlackButton);
        _EditTextFillBlackImageView.setOnClickListener(this);
        _EditTextFillColorImageView = (ImageView) findViewById(R.id.EditFillColorPickerButton);
        _EditTextFillColorImageView.setOnClickListener(this);
        _OpacityBar = (SeekBar) findViewById(R.id.opacity_bar);
        _OpacityBar.setOnSeekBarChangeListener(this);
        _EditTextBackToEditorFromOpacityButton = (Button) findViewById(R.id.BackToEditorFromOpacityButton);
        _EditTextBackToEditorFromOpacityButton.setOnClickListener(this);
        _EditTextBackToEditorFromShadowButton = (Button) findViewById(R.id.BackToEditorFromShadowButton);
        _EditTextBackToEditorFromShadowButton.setOnClickListener(this);

        _SetXBar = (SeekBar) findViewById(R.id.set_x_bar);
        _SetXBar.setOnSeekBarChangeListener(this);
        _SetYBar = (SeekBar) findViewById(R.id.set_y_bar);
        _SetYBar.setOnSeekBarChangeListener(this);
        _SetRBar = (SeekBar) findViewById(R.id.set_r_bar);
        _SetRBar.setOnSeekBarChangeListener(this);
        _ShadowSeekbarHolder = (LinearLayout) findViewById(R.id.shadow_holder_layout);
        _ShadowSeekbarHolder.setOnClickListener(this);
        _EditTextBackToFontsFromPickerButton = (Button) findViewById(R.id.BackToEditorFromFontPickerButton);
        _EditTextBackToFontsFromPickerButton.setOnClickListener(this);

        _Traka = (LinearLayout) findViewById(R.id.traka);
        _Traka.setVisibility(View.VISIBLE);
        // First we load all image and then we put it in the layout
        _View = (ImageView) findViewById(R.id.image);
        _View.setOnTouchListener(this);
        // Builds 30 font icons from the drawables font_icon_1 to font_icon_30. Each icon's id is
        // set to its index, and onTouch uses that id both to tell an icon from the picture and to
        // pick the asset font<id>.ttf. The icons use touch rather than click, and onTouch turns a
        // movement into SCROLL, so scrolling the strip does not pick a font.
        for (int i = 1; i <= 30; i++) {
            RelativeLayout hold = new RelativeLayout(this);
            RelativeLayout.LayoutParams mp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            mp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            ImageView image = new ImageView(this);
            image.setPadding(5, 5, 5, 5);
            int id = getResources().getIdentifier("font_icon_" + i, "drawable", getPackageName());
            image.setImageResource(id);
            image.setOnTouchListener(this);
            image.setId(i);
            hold.addView(image);
            // Add the ImageView to the LinearLayout
            _Traka.addView(hold);
        }
    }

    /**
     * Central click dispatcher for every button and panel bound in initLayouts. Every click except
     * save and share first asks AdHelper for an interstitial under the onEditorScreenButtonClicked
     * action. Submenu buttons show their panel with _Ulaz and hide the main menu; their Back
     * buttons do the reverse with _BackToAnim. Save, camera and gallery only record openSave and
     * request permission.
     */
    @Override
    public void onClick(View v) {
        if (v != null && v.getId() != R.id.EditorSave && v.getId() != R.id.Share) {
            AdHelper adHelper = AdHelper.getInstance(this);
            adHelper.showInterstitalForActionName("onEditorScreenButtonClicked");
        }
        switch (v.getId()) {
            case R.id.BackToEditorButton:
                _EditorTextOptionsLayout.setVisibility(View.INVISIBLE);
                _EditorTextOptionsLayout.startAnimation(_Izlaz);
                _EditorMenuLayout.setVisibility(View.VISIBLE);
                _EditorMenuLayout.startAnimation(_BackToAnim);

                break;
            case R.id.EditorSave:
                openSave = 1;
                checkPermissionAndRun(this, true);
                break;
            // Toggles the main menu, then closes every other visible panel.
            case R.id.Editor:
                if (_EditorMenuLayout.getVisibility() == View.INVISIBLE) {
                    _EditorMenuLayout.setVisibility(View.VISIBLE);
                    _EditorMenuLayout.startAnimation(_Ulaz);
                } else {
                    _EditorMenuLayout.setVisibility(View.INVISIBLE);
                    _EditorMenuLayout.startAnimation(_Izlaz);
                }
                hideOtherLayouts(_EditorMenuLayout);
                break;
            case R.id.Share:
                ShareDialog(this);
                break;
            // Toggles the open/save panel and closes every other visible panel.
            case R.id.OpenSave:
                if (_OpenSaveLayout.getVisibility() == View.INVISIBLE) {
                    _OpenSaveLayout.setVisibility(View.VISIBLE);
                    _OpenSaveLayout.startAnimation(_Ulaz);
                } else {
                    _OpenSaveLayout.setVisibility(View.INVISIBLE);
                    _OpenSaveLayout.startAnimation(_Izlaz);
                }
                hideOtherLayouts(_OpenSaveLayout);
                break;
            // Opens the text panel in place of the main menu, or hides the text panel if it is
            // already showing.
            case R.id.EditorEditTextButton:
                if (_EditorTextOptionsLayout.getVisibility() == View.INVISIBLE) {
                    _EditorTextOptionsLayout.setVisibility(View.VISIBLE);
                    _EditorTextOptionsLayout.startAnimation(_Ulaz);
                    _EditorMenuLayout.startAnimation(_SelectionSubmenu);
                    _EditorMenuLayout.setVisibility(View.INVISIBLE);
                } else {
                    _EditorTextOptionsLayout.setVisibility(View.INVISIBLE);
                    _EditorTextOptionsLayout.startAnimation(_Izlaz);
                }
                break;
            // Unlike the text button, these submenu buttons always show their panel, with no
            // toggle, and they replace the main menu.
            case R.id.EditorTextFontButton:
                _FontChooserLayout.setVisibility(View.VISIBLE);
                _FontChooserLayout.startAnimation(_Ulaz);
                _EditorMenuLayout.startAnimation(_SelectionSubmenu);
                _EditorMenuLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.EditorOutlineButton:
                _EditorOutlineOptionsLayout.setVisibility(View.VISIBLE);
                _EditorOutlineOptionsLayout.startAnimation(_Ulaz);
                _EditorMenuLayout.startAnimation(_SelectionSubmenu);
                _EditorMenuLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.EditorFillButton:
                _EditorFillOptionsLayout.setVisibility(View.VISIBLE);
                _EditorFillOptionsLayout.startAnimation(_Ulaz);
                _EditorMenuLayout.startAnimation(_SelectionSubmenu);
                _EditorMenuLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.EditorOpacityButton:
                _OpacityBarLayout.setVisibility(View.VISIBLE);
                _OpacityBarLayout.startAnimation(_Ulaz);
                _EditorMenuLayout.startAnimation(_SelectionSubmenu);
                _EditorMenuLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.EditorShadowButton:
                _EditorShadowOptionsLayout.setVisibility(View.VISIBLE);
                _EditorShadowOptionsLayout.startAnimation(_Ulaz);
                _EditorMenuLayout.startAnimation(_SelectionSubmenu);
                _EditorMenuLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.EditTextOptionButton:
                openEditTextDialog(this);
                break;
            case R.id.EditTextOptionDateButton:
                setTextToCurrentDate();
                break;
            case R.id.EditorCameraButton:
                openSave = 2;
                checkPermissionAndRun(this, true);
                break;
            case R.id.EditorGalleryButton:
                openSave = 3;
                checkPermissionAndRun(this, true);
                break;
            case R.id.BackFromOpenSaveButton:
                _OpenSaveLayout.setVisibility(View.INVISIBLE);
                _OpenSaveLayout.startAnimation(_Izlaz);
                break;
            case R.id.BackToEditorFromOutlineButton:
                _EditorOutlineOptionsLayout.setVisibility(View.INVISIBLE);
                _EditorOutlineOptionsLayout.startAnimation(_Izlaz);
                _EditorMenuLayout.setVisibility(View.VISIBLE);
                _EditorMenuLayout.startAnimation(_BackToAnim);
                break;
            // Turning the outline off also sends the stored fill color to the overlay again.
            case R.id.EditOutlineOptionsNoneButton:
                _TextOverlay.setOutlineOn(false);
                _TextOverlay.setColor(_Color);
                _TextOverlay.invalidate();
                break;
            case R.id.EditOutlineOptionsWhiteButton:
                _TextOverlay.setOutlineOn(true);
                _TextOverlay.setOutlineColor(Color.WHITE);
                _TextOverlay.invalidate();
                break;
            case R.id.EditOutlineOptionsBlackButton:
                _TextOverlay.setOutlineOn(true);
                _TextOverlay.setOutlineColor(Color.BLACK);
                _TextOverlay.invalidate();
                break;
            // The outline is enabled before the dialog opens, and _FillOn = false makes the picker
            // edit _OutlineColor.
            case R.id.EditOutlineOptionsColorButton:
                _TextOverlay.setOutlineOn(true);
                _FillOn = false;
                colorDialog();
                break;
            case R.id.BackToEditorFromFillButton:
                _EditorFillOptionsLayout.setVisibility(View.INVISIBLE);
                _EditorFillOptionsLayout.startAnimation(_Izlaz);
                _EditorMenuLayout.setVisibility(View.VISIBLE);
                _EditorMenuLayout.startAnimation(_BackToAnim);
                break;
            // Turns off the outline, sets overlay style 0 and sends the stored fill color again.
            case R.id.EditFillOptionsNoneButton:
                _TextOverlay.setOutlineOn(false);
                _TextOverlay.setStyle(0);
                _TextOverlay.setColor(_Color);
                _TextOverlay.invalidate();
                break;
            // White and black fills go straight to the overlay and leave _Color unchanged, so the
            // picker still opens on the last custom fill.
            case R.id.EditFillOptionsWhiteButton:
                _TextOverlay.setColor(Color.WHITE);
                _TextOverlay.invalidate();
                break;
            case R.id.EditFillOptionsWBlackButton:
                _TextOverlay.setColor(Color.BLACK);
                _TextOverlay.invalidate();
                break;
            // _FillOn = true makes colorDialog edit _Color.
            case R.id.EditFillColorPickerButton:
                _FillOn = true;
                colorDialog();
                break;
            // Each press moves the outline width one step; see setOutlineOption.
            case R.id.EditOutlineOptionsButton:
                setOutlineOption();
                break;
            case R.id.BackToEditorFromOpacityButton:
                _OpacityBarLayout.setVisibility(View.INVISIBLE);
                _OpacityBarLayout.startAnimation(_Izlaz);
                _EditorMenuLayout.setVisibility(View.VISIBLE);
                _EditorMenuLayout.startAnimation(_BackToAnim);
                break;
            case R.id.BackToEditorFromShadowButton:
                _EditorShadowOptionsLayout.setVisibility(View.INVISIBLE);
                _EditorShadowOptionsLayout.startAnimation(_Izlaz);
                _EditorMenuLayout.setVisibility(View.VISIBLE);
                _EditorMenuLayout.startAnimation(_BackToAnim);
                break;
            // Going from state 0 to 1 detaches the overlay's own touch handling and the watermark
            // layout's forwarding to onTouch. Going from 1 back to 0 re-enables only the overlay's
            // handling. bringToFront keeps the button above the other views in both directions.
            case R.id.swapImageTextButton:
                if (_State == 0) {
                    _TextOverlay.RemoveTouchListener();
                    _WatermarkLayout.setOnTouchListener(null);

                    _SwapButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.text_swap));
                    _SwapButton.bringToFront();
                    _State = 1;
                } else {
                    _SwapButton.bringToFront();
                    _TextOverlay.EnableTouchListener();
                    _SwapButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.picture_swap));
                    _State = 0;
                }
                break;
            case R.id.BackToEditorFromFontPickerButton:
                _FontChooserLayout.setVisibility(View.INVISIBLE);
                _FontChooserLayout.startAnimation(_Izlaz);
                _EditorMenuLayout.setVisibility(View.VISIBLE);
                _EditorMenuLayout.startAnimation(_BackToAnim);
        }
    }

    /**
     * Asks for new overlay text in a dialog prefilled with _CurrentText. Only OK applies the text
     * and stores it in _CurrentText, so the next dialog starts from it; Cancel leaves both
     * unchanged. An empty entry is applied as an empty string.
     */
    public void openEditTextDialog(Context c) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Edit text");

        final EditText input = new EditText(this);
        input.setText(_CurrentText);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newText = input.getText().toString();
                _TextOverlay.setText(newText);
                _CurrentText = newText;
                _TextOverlay.invalidate();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Canceled.
            }
        });

        alert.show();
    }

    /**
     * Handles both the picture and the 30 font icons, since both are ImageViews; other views fall
     * through, and their events are still consumed. Returning true for every event keeps the MOVE
     * and UP events of each gesture coming to this listener. After each event the current matrix
     * is applied to _View; events on a font icon normally leave matrix as it was.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v instanceof ImageView) {
            ImageView view = (ImageView) v;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    // Font icons carry the ids 1 to 30 assigned in initLayouts. Generated resource
                    // ids, such as the picture's, lie far above that range and take the DRAG path.
                    if (view.getId() > 0 && view.getId() <= 30) {
                        Log.d("KLIKNUTI FERJM", String.valueOf(view.getId()));
                        mode = FRAME;

                    } else {
                        if (_Font_on) {
                            _Font_on = false;
                        }
                        // Snapshot taken before dragging, so every MOVE starts from the transform
                        // as it was before the gesture.
                        savedMatrix.set(matrix);
                        mode = DRAG;
                    }
                    start.set((int) event.getX(), (int) event.getY());

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // A tap on a font icon that never turned into SCROLL loads that icon's font
                    // asset; icon 7 gives font7.ttf, and the current typeface style is kept.
                    // Lifting any finger, including the second finger of a pinch, ends the gesture
                    // with NONE.
                    if (mode == FRAME) {
                        int idFont = view.getId();
                        String fontName = "font" + idFont + ".ttf";
                        _ChosenFont = Typeface.createFromAsset(getAssets(), fontName);
                        _TextOverlay.setFont(_ChosenFont, _ChosenFontTypefaceStyle);
                        _TextOverlay.invalidate();
                    }
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pinch starts only when the two fingers are more than 10 px apart, so later
                    // scale ratios are not taken against a near-zero spacing.
                    oldDist = Helper.spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        Helper.midPoint(mid, event);
                        mode = ZOOM;
                        lastEvent = new float[4];
                        lastEvent[0] = event.getX(0);
                        lastEvent[1] = event.getX(1);
                        lastEvent[2] = event.getY(0);
                        lastEvent[3] = event.getY(1);
                        d = Helper.rotation(event);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // Rebuilding from savedMatrix each time makes the translation equal to the
                        // total offset from the down point: moving from (100,200) to (130,180)
                        // shifts the picture by (30,-20).
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - start.x,
                                event.getY() - start.y);
                    } else if (mode == ZOOM && event.getPointerCount() == 2) {
                        float newDist = Helper.spacing(event);

                        if (newDist > 10f) {

                            matrix.set(savedMatrix);
                            // Fingers 100 px apart at the start and 150 px now scale the picture
                            // by 1.5 about their starting midpoint.
                            float scale = (newDist / oldDist);

                            matrix.postScale(scale, scale, mid.x, mid.y);
                        }

                        // Rotation is added on top of the scale and pivots on the view's centre
                        // rather than on the fingers; the angle is the change since the second
                        // finger went down.
                        if (lastEvent != null) {
                            newRot = Helper.rotation(event);
                            float r = newRot - d;
                            matrix.postRotate(r, view.getMeasuredWidth() / 2, view.getMeasuredHeight() / 2);
                        }
                    } else if (mode == FRAME) {
                        // Only a move more than 10 px right and 5 px down from the start turns a
                        // font tap into SCROLL; any other movement still selects the font on
                        // release.
                        if (event.getX() - start.x > 10 && event.getY() - start.y > 5) {
                            mode = SCROLL;
                        }
                    }
                    break;
            }

            _View.setImageMatrix(matrix);
        }
        return true;
    }

    /**
     * Decodes the uri in two passes. The first reads only the bounds; the second decodes with a
     * sample size from calculateInSampleSize against a box of 85% of the screen width by the full
     * height. The stream is opened twice because the bounds pass consumes it. Any exception yields
     * null, which callers turn into a failure toast.
     */
    private Bitmap returnScaledResource(Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
            bmpFactoryOptions.inJustDecodeBounds = true;

            InputStream stream = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream, null, bmpFactoryOptions);
            stream.close();
            bmpFactoryOptions.inSampleSize = calculateInSampleSize(bmpFactoryOptions,
                    (int) (_Scrwidth * (0.85)), _Scrheight);

            int scale = calculateInSampleSize(bmpFactoryOptions, (int) (_Scrwidth * (0.85)), _Scrheight);
            // When the image reaches the screen size in either dimension, a sample size that is
            // not a power of two is rounded up to the next one: 3 gives log2 3 ≈ 1.58, which
            // rounds up to 2, so the sample size becomes 4. Rounding up keeps the decoded bitmap
            // no larger than the plain sample size would make it.
            if (bmpFactoryOptions.outHeight >= _Scrheight || bmpFactoryOptions.outWidth >= _Scrwidth) {
                if (!isPowerOfTwo(scale)) {
                    bmpFactoryOptions.inSampleSize = (int) Math.pow(2,
                            Math.ceil(Math.log(scale) / Math.log(2)));
                }
            }
            bmpFactoryOptions.inJustDecodeBounds = false;
            stream = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream, null, bmpFactoryOptions);
            stream.close();
        } catch (Exception e) {
            Log.v("ERROR", e.toString());
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Shows an image from a uri. It decodes a downsampled bitmap, rotates it by the angle
     * checkRotationAngle reads for _SelectedImagePath, sorts its size into _Case, scales it by
     * calculateFactor and puts it in _View. _Width and _Height receive the final size for the next
     * initCustomDrawView. A failed decode returns early and leaves the previous picture and sizes
     * in place.
     */
    void readImageFromGalleryOrCamera(Uri uri) {
        Bitmap newbmp;
        Bitmap bmp = returnScaledResource(uri);
        if (bmp == null) {
            Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
            return;
        }
        int rotationAngle = checkRotationAngle(_SelectedImagePath);
        matrix.set(resetMatrix);
        // centarW and centarH give the rotation pivot. When the bitmap is narrower than the box,
        // the pivot is the bitmap's own centre: W = 918 and w = 600 give 459 - 159 = 300. When it
        // is wider, the pivot becomes W - w/2: w = 1200 gives 318.
        float W = (float) (_Scrwidth * (0.85));
        float H = _Scrheight;
        float h = bmp.getHeight();
        float w = bmp.getWidth();
        float centarW = W / 2 - Math.abs((W - w) / 2);
        float centarH = H / 2 - Math.abs((H - h) / 2);
        if (rotationAngle != 0) {
            matrix.postRotate(rotationAngle, centarW, centarH);
        }

        // filter = true smooths the rotated pixels; createBitmap sizes the result to the rotated
        // bounds, so a 90 degree turn swaps width and height.
        newbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        // The tests run in order, and a later match overrides an earlier one. A square bitmap
        // whose height equals the screen height and whose width exceeds 85% of the screen width
        // ends as case 2. The width tests compare an int with the double 0.85 × screen width, so
        // equality needs an exact match, such as 918 on a 1080 px wide screen.
        if (newbmp.getWidth() == newbmp.getHeight()) {
            _Case = 1;
        }
        if (newbmp.getWidth() > _Scrwidth * (0.85) && newbmp.getHeight() == _Scrheight) {
            _Case = 2;
        }
        if (newbmp.getWidth() <= _Scrwidth * (0.85) && newbmp.getHeight() == _Scrheight) {
            _Case = 3;
        }
        if (newbmp.getWidth() == _Scrwidth * (0.85) && newbmp.getHeight() > _Scrheight) {
            _Case = 4;
        }
        if (newbmp.getWidth() == _Scrwidth * (0.85) && newbmp.getHeight() <= _Scrheight) {
            _Case = 5;
        }

        float scaleFactor = calculateFactor(_Case, newbmp);

        // The reset drops the rotation before scaling, because newbmp is already rotated.
        matrix.reset();
        matrix.postScale(scaleFactor, scaleFactor);
        Bitmap scaledBmp = Bitmap.createBitmap(newbmp, 0, 0, newbmp.getWidth(), newbmp.getHeight(), matrix, true);
        _View.setImageBitmap(scaledBmp);

        _Width = scaledBmp.getWidth();
        _Height = scaledBmp.getHeight();
        // Left as the identity, so the next gesture on _View starts from an untransformed picture.
        matrix.reset();
    }

    /**
     * Routes the activity-level seek bars to the overlay. Opacity takes the progress as it is.
     * Each shadow bar updates one of radius, x offset and y offset, then sends all three in the
     * order radius, x, y. fromUser is ignored, so programmatic progress changes apply too. The
     * picker sliders have their own listeners and never arrive here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.opacity_bar:
                _OpacityValue = progress;
                _TextOverlay.setOpacity(_OpacityValue);
                _TextOverlay.invalidate();
                break;
            case R.id.set_r_bar:
                _ShadowRadius = progress;
                _TextOverlay.setShadow(_ShadowRadius, _ShadowX, _ShadowY);
                _TextOverlay.invalidate();
                break;
            case R.id.set_x_bar:
                _ShadowX = progress;
                _TextOverlay.setShadow(_ShadowRadius, _ShadowX, _ShadowY);
                _TextOverlay.invalidate();
                break;
            case R.id.set_y_bar:
                _ShadowY = progress;
                _TextOverlay.setShadow(_ShadowRadius, _ShadowX, _ShadowY);
                _TextOverlay.invalidate();
                break;
            default:
                break;
        }
    }

    /**
     * Nothing is needed at touch start or end, because onProgressChanged already applies every
     * change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Opens the RGB picker for the fill or the outline color, depending on _FillOn. Each slider
     * starts at its channel of the current color. On start, change or stop, a slider rewrites just
     * that byte of the field and repaints the preview, so the field changes live. The overlay
     * receives the color only when OK is pressed; closing the dialog another way leaves the field
     * edited and the overlay unchanged. Tapping the preview opens the palette dialog, id 0.
     */
    private void colorDialog() {
        _DialogView = LayoutInflater.from(this).inflate(R.layout.dialog_picker, null);
        final TextView viewer = (TextView) _DialogView.findViewById(R.id.colorPickerViewer);

        if (_FillOn) {
            viewer.setBackgroundColor(_Color);
        } else {
            viewer.setBackgroundColor(_OutlineColor);
        }
        viewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(0);
            }
        });
        SeekBar seekBarR = (SeekBar) _DialogView.findViewById(R.id.colorPickerSeekBarR);

        if (_FillOn) {
            // Channel extraction: for 0xFF336699, (c & 0x00ff0000) >> 16 gives 0x33 = 51 for red;
            // the same pattern gives 102 for green and 153 for blue.
            seekBarR.setProgress((_Color & 0x00ff0000) >> 16);
        } else {
            seekBarR.setProgress((_OutlineColor & 0x00ff0000) >> 16);
        }

        seekBarR.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    // Masking with 0xff00ffff clears the red byte, and OR-ing in the shifted
                    // progress keeps alpha, green and blue: 0xFF102030 with progress 255 becomes
                    // 0xFFFF2030. The progress must stay within 0..255, or it would spill into the
                    // alpha byte.
                    _Color = (_Color & 0xff00ffff) | (value << 16);
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xff00ffff) | (value << 16);
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    _Color = (_Color & 0xff00ffff) | (value << 16);
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xff00ffff) | (value << 16);
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    _Color = (_Color & 0xff00ffff) | (value << 16);
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xff00ffff) | (value << 16);
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }
        });
        SeekBar seekBarG = (SeekBar) _DialogView.findViewById(R.id.colorPickerSeekBarG);
        if (_FillOn) {
            seekBarG.setProgress((_Color & 0x0000ff00) >> 8);
        } else {
            seekBarG.setProgress((_OutlineColor & 0x0000ff00) >> 8);
        }
        seekBarG.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    // Same pattern for green, shifted by 8; a value above 255 would reach the red
                    // byte.
                    _Color = (_Color & 0xffff00ff) | (value << 8);
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xffff00ff) | (value << 8);
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    _Color = (_Color & 0xffff00ff) | (value << 8);
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xffff00ff) | (value << 8);
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    _Color = (_Color & 0xffff00ff) | (value << 8);
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xffff00ff) | (value << 8);
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }
        });
        SeekBar seekBarB = (SeekBar) _DialogView.findViewById(R.id.colorPickerSeekBarB);
        if (_FillOn) {
            seekBarB.setProgress(_Color & 0x000000ff);
        } else {
            seekBarB.setProgress(_OutlineColor & 0x000000ff);
        }
        seekBarB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    // Blue is the lowest byte, so the progress is OR-ed in without a shift.
                    _Color = (_Color & 0xffffff00) | value;
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xffffff00) | value;
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    _Color = (_Color & 0xffffff00) | value;
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xffffff00) | value;
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int value = seekBar.getProgress();

                if (_FillOn) {
                    _Color = (_Color & 0xffffff00) | value;
                    viewer.setBackgroundColor(_Color);
                } else {
                    _OutlineColor = (_OutlineColor & 0xffffff00) | value;
                    viewer.setBackgroundColor(_OutlineColor);
                }
            }
        });
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(_DialogView);
        // OK hands the edited color to the overlay, as fill or as outline according to _FillOn.
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int idx) {
                if (_FillOn) {
                    _TextOverlay.setColor(_Color);
                } else {
                    _TextOverlay.setOutlineColor(_OutlineColor);
                }

                _TextOverlay.invalidate();
            }
        });
        alert.show();
    }

    /**
     * Builds the palette dialog for id 0, which the picker preview opens through showDialog. The
     * activity creates a managed dialog once and reuses it, so the click handler reads _DialogView
     * at click time to reach whichever picker is open. Other ids fall back to the default
     * handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_selecter, null);
            GridView gridView = (GridView) dialogView.findViewById(R.id.colorSelectGridView);
            // Each cell is a stock list item whose background is painted with
            // COLOR_TABLE[position]; the empty strings only give the adapter one item per color.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    view.setBackgroundColor(COLOR_TABLE[position]);
                    return view;
                }
            };
            for (int i = 0; i < COLOR_TABLE.length; i++)
                adapter.add("");
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen palette color replaces the whole field, alpha included.
                    if (_FillOn) {
                        _Color = COLOR_TABLE[position];
                    } else {
                        _OutlineColor = COLOR_TABLE[position];
                    }
                    // Sync the preview and the sliders with the picked color
                    TextView viewer = (TextView) _DialogView.findViewById(R.id.colorPickerViewer);

                    if (_FillOn) {
                        viewer.setBackgroundColor(_Color);
                    } else {
                        viewer.setBackgroundColor(_OutlineColor);
                    }
                    // Setting the progress triggers the slider listeners from colorDialog, which
                    // write the same channel value back into the field, so the field and the
                    // sliders agree.
                    SeekBar seekBarR = (SeekBar) _DialogView.findViewById(R.id.colorPickerSeekBarR);

                    if (_FillOn) {
                        seekBarR.setProgress((_Color & 0x00ff0000) >> 16);
                    } else {
                        seekBarR.setProgress((_OutlineColor & 0x00ff0000) >> 16);
                    }
                    SeekBar seekBarG = (SeekBar) _DialogView.findViewById(R.id.colorPickerSeekBarG);

                    if (_FillOn) {
                        seekBarG.setProgress((_Color & 0x0000ff00) >> 8);
                    } else {
                        seekBarG.setProgress((_OutlineColor & 0x0000ff00) >> 8);
                    }
                    SeekBar seekBarB = (SeekBar) _DialogView.findViewById(R.id.colorPickerSeekBarB);

                    if (_FillOn) {
                        seekBarB.setProgress(_Color & 0x000000ff);
                    } else {
                        seekBarB.setProgress(_OutlineColor & 0x000000ff);
                    }
                    // Dismissing keeps the managed dialog instance for the next showDialog(0).
                    dismissDialog(0);
                }
            });
            // Cancel closes the grid without touching either color.
            return new AlertDialog.Builder(this).setView(dialogView).setNegativeButton("Cancel", null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Toggles the open/save panel with the same animations as its button, without closing other
     * panels.
     */
    public void changeVisibilityOfEditorOptions() {
        if (_OpenSaveLayout.getVisibility() == View.INVISIBLE) {
            _OpenSaveLayout.setVisibility(View.VISIBLE);
            _OpenSaveLayout.startAnimation(_Ulaz);
        } else {
            _OpenSaveLayout.setVisibility(View.INVISIBLE);
            _OpenSaveLayout.startAnimation(_Izlaz);
        }
    }

    /**
     * Offers three share targets. Each target that is found first renders _ImageTextContainer, the
     * picture with its overlay, into a file under the album folder through Helper.SavePic, then
     * passes on the path that SavePic returns. The facebook button closes the dialog whether or
     * not the app was found. The twitter and instagram buttons show Info(1) or Info(2) when their
     * app is missing and keep the dialog open. The instagram branch does not dismiss the dialog.
     */
    public void ShareDialog(final Context c) {
        View shareDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_share_layout, null);
        final AlertDialog shareDialog = new AlertDialog.Builder(this).create();
        shareDialog.setView(shareDialogView);
        shareDialogView.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File dir;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                } else {
                    dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                }
                if (Helper.facebookInstalledOrNot(c.getApplicationContext())) {
                    // createFileForSaving supplies the base directory; the image goes into the
                    // album subfolder under it.
                    File path = Helper.createFileForSaving();
                    String imagePathInRoot = Helper.SavePic(path.getAbsolutePath() + "/" + getString(R.string.albumName),
                            _ImageTextContainer, c.getApplicationContext());
                    // shareVia keeps only share handlers whose package or activity name contains
                    // "facebook".
                    shareVia("facebook", imagePathInRoot, "");
                }
                shareDialog.dismiss();
            }
        });
        shareDialogView.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTwitterInstalled()) {
                    File path = Helper.createFileForSaving();
                    String imagePathInRoot = Helper.SavePic(path.getAbsolutePath() + "/" + getString(R.string.albumName),
                            _ImageTextContainer, _Context);
                    // The filter string "twi" matches any handler whose package or activity name
                    // contains it.
                    shareVia("twi", imagePathInRoot, "");
                    shareDialog.dismiss();
                } else {
                    Info(1);
                }
            }
        });
        shareDialogView.findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (instagramInstalledOrNot()) {
                    File path = Helper.createFileForSaving();
                    String imagePathInRoot = Helper.SavePic(path.getAbsolutePath() + "/" + getString(R.string.albumName),
                            _ImageTextContainer, _Context);
                    // shareInstagram receives a file uri pointing at the saved image.
                    shareInstagram(Uri.fromFile(new File(imagePathInRoot)));
                } else {
                    Info(2);
                }
            }
        });
        shareDialog.show();
    }

    /**
     * Replaces the overlay text with the current local date and time, as year/month/day followed
     * by 24-hour hours and minutes. It also stores the text in _CurrentText so the edit dialog
     * shows it next.
     */
    public void setTextToCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String currentDateandTime = sdf.format(new Date());
        _TextOverlay.setText(currentDateandTime);
        _CurrentText = currentDateandTime;
        _TextOverlay.invalidate();
    }

    /**
     * Steps the outline width on each call. Starting from 1, it sends 2, 3 and 4; after the 4 the
     * field wraps to 0, so the next call sends 1, giving the repeating cycle 2, 3, 4, 1. The 0
     * itself is never sent.
     */
    public void setOutlineOption() {
        if (_OutlineWidth < 4)
            _OutlineWidth++;
        _TextOverlay.setOutlineWidth(_OutlineWidth);
        if (_OutlineWidth == 4)
            _OutlineWidth = 0;
        _TextOverlay.invalidate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Writes the composed container to the album folder inside the public Pictures directory,
     * shows a confirmation toast, then requests an interstitial for onSaveImage. It resets _State
     * to 0 without changing the swap button or the overlay's touch handling.
     */
    public void saveImage() {
        _State = 0;
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        Helper.SavePic(path.getAbsolutePath() + "/" + getString(R.string.albumName), _ImageTextContainer, _Context);
        Toast.makeText(this, "Image saved!", Toast.LENGTH_SHORT).show();
        AdHelper adHelper = AdHelper.getInstance(this);
        adHelper.showInterstitalForActionName("onSaveImage");
    }

    /**
     * Starts a capture that writes to a new file from Helper.createImageFile. The file's path goes
     * into _SelectedImagePath so onActivityResult can scan and display it under request code 0.
     * Above Lollipop the file is passed as a content uri from the FileProvider whose authority is
     * the package name plus .fileprovider, which must match the manifest declaration; older
     * versions pass a plain file uri.
     */
    public void turnOnCamera() {
        if (hasCamera(this)) {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE); // Turn camera on
            File f = Helper.createImageFile(); // Create a file for saving

            _SelectedImagePath = f.getAbsolutePath(); // Save path for later use
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", f));
            } else {
                cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
            }
            startActivityForResult(cameraIntent, 0); // Launch the camera
        } else {
            Toast.makeText(this, getString(R.string.noCamera), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the gallery only while external storage is mounted; otherwise the click shows nothing.
     */
    public void turnOnGallery() {
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            openGallery(context);
        }
    }

    /**
     * Handles only RESULT_OK; a cancelled capture or pick leaves the current image. Code 0 is the
     * camera: the new file is announced to the media scanner, displayed, and given a new overlay
     * sized to it. Code 1 is a gallery pick, handled like the uri path in onCreate. Both remove
     * the old overlay before creating the new one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.messageSaved), Toast.LENGTH_LONG).show();
                    // The media scan broadcast makes the new capture visible to gallery apps.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File f = new File(_SelectedImagePath);
                    Uri contentUri = Uri.fromFile(f);
                    mediaScanIntent.setData(contentUri);
                    this.sendBroadcast(mediaScanIntent);

                    displayPhoto();

                    _TextOverlay = null;
                    _WatermarkLayout.removeAllViews();
                    initCustomDrawView();

                    break;
                case 1:
                    // Received new image from the gallery
                    _ChosenImageUri = data.getData();
                    try {
                        // getPath turns the content uri into a file path for the URL check and the
                        // rotation lookup. An exception here or during decoding is reported with
                        // the failure toast, and the overlay is then not rebuilt.
                        _SelectedImagePath = getPath(_ChosenImageUri);

                        if (!checkIfImageIsURL(_SelectedImagePath)) {
                            readImageFromGalleryOrCamera(_ChosenImageUri);
                        } else {
                            Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
                        }
                        _WatermarkLayout.removeAllViews();
                        initCustomDrawView();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * Same pipeline as readImageFromGalleryOrCamera, but the source is the file at
     * _SelectedImagePath and the rotation comes from its EXIF orientation tag. A missing tag
     * counts as normal, and any value other than the three rotations gives 0. If the EXIF data
     * cannot be read, the error is logged and the image is still decoded without rotation.
     */
    public void displayPhoto() {
        ExifInterface exif;
        int rotationAngle = 0;
        try {
            exif = new ExifInterface(_SelectedImagePath);

            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            int orientation;
            if (orientString != null) {
                orientation = Integer.parseInt(orientString);
            } else {
                orientation = ExifInterface.ORIENTATION_NORMAL;
            }

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotationAngle = 270;
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap newbmp;
        // The path is wrapped as a file uri, so the same content-resolver decoder serves both
        // sources.
        Bitmap bmp = returnScaledResource(Uri.fromFile(new File(_SelectedImagePath)));
        if (bmp == null) {
            Toast.makeText(this, getString(R.string.read_from_gallery_failed), Toast.LENGTH_LONG).show();
            return;
        }
        matrix.set(resetMatrix);
        float W = (float) (_Scrwidth * (0.85));
        float H = _Scrheight;
        float h = bmp.getHeight();
        float w = bmp.getWidth();
        float centarW = W / 2 - Math.abs((W - w) / 2);
        float centarH = H / 2 - Math.abs((H - h) / 2);
        if (rotationAngle != 0) {
            matrix.postRotate(rotationAngle, centarW, centarH);
        }

        newbmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        if (newbmp.getWidth() == newbmp.getHeight()) {
            _Case = 1;
        }
        if (newbmp.getWidth() > _Scrwidth * (0.85) && newbmp.getHeight() == _Scrheight) {
            _Case = 2;
        }
        if (newbmp.getWidth() <= _Scrwidth * (0.85) && newbmp.getHeight() == _Scrheight) {
            _Case = 3;
        }
        if (newbmp.getWidth() == _Scrwidth * (0.85) && newbmp.getHeight() > _Scrheight) {
            _Case = 4;
        }
        if (newbmp.getWidth() == _Scrwidth * (0.85) && newbmp.getHeight() <= _Scrheight) {
            _Case = 5;
        }
        float scaleFactor = calculateFactor(_Case, newbmp);

        matrix.reset();
        matrix.postScale(scaleFactor, scaleFactor);
        Bitmap scaledBmp = Bitmap.createBitmap(newbmp, 0, 0, newbmp.getWidth(), newbmp.getHeight(), matrix, true);
        _View.setImageBitmap(scaledBmp);

        _Width = scaledBmp.getWidth();
        _Height = scaledBmp.getHeight();
        matrix.reset();
    }

    /**
     * Hides, with the exit animation, every visible option panel except the one passed in, which
     * the caller toggles itself. Panels that are already invisible are skipped, so they do not
     * replay the animation.
     */
    public void hideOtherLayouts(LinearLayout l) {
        if (_EditorMenuLayout.getVisibility() == View.VISIBLE && l != _EditorMenuLayout) {
            _EditorMenuLayout.setVisibility(View.INVISIBLE);
            _EditorMenuLayout.startAnimation(_Izlaz);
        }
        if (_EditorTextOptionsLayout.getVisibility() == View.VISIBLE && l != _EditorTextOptionsLayout) {
            _EditorTextOptionsLayout.setVisibility(View.INVISIBLE);
            _EditorTextOptionsLayout.startAnimation(_Izlaz);
        }
        if (_EditorShadowOptionsLayout.getVisibility() == View.VISIBLE && l != _EditorShadowOptionsLayout) {
            _EditorShadowOptionsLayout.setVisibility(View.INVISIBLE);
            _EditorShadowOptionsLayout.startAnimation(_Izlaz);
        }
        if (_EditorOutlineOptionsLayout.getVisibility() == View.VISIBLE && l != _EditorOutlineOptionsLayout) {
            _EditorOutlineOptionsLayout.setVisibility(View.INVISIBLE);
            _EditorOutlineOptionsLayout.startAnimation(_Izlaz);
        }
        if (_OpacityBarLayout.getVisibility() == View.VISIBLE && l != _OpacityBarLayout) {
            _OpacityBarLayout.setVisibility(View.INVISIBLE);
            _OpacityBarLayout.startAnimation(_Izlaz);
        }
        if (_OpenSaveLayout.getVisibility() == View.VISIBLE && l != _OpenSaveLayout) {
            _OpenSaveLayout.setVisibility(View.INVISIBLE);
            _OpenSaveLayout.startAnimation(_Izlaz);
        }
        if (_EditorFillOptionsLayout.getVisibility() == View.VISIBLE && l != _EditorFillOptionsLayout) {
            _EditorFillOptionsLayout.setVisibility(View.INVISIBLE);
            _EditorFillOptionsLayout.startAnimation(_Izlaz);
        }
        if (_FontChooserLayout.getVisibility() == View.VISIBLE && l != _FontChooserLayout) {
            _FontChooserLayout.setVisibility(View.INVISIBLE);
            _FontChooserLayout.startAnimation(_Izlaz);
        }
    }

    /**
     * Builds a chooser limited to ACTION_SEND handlers for image/jpeg whose package or activity
     * name, lowercased, contains nameApp. The first match becomes the chooser's main intent and
     * the rest go into EXTRA_INITIAL_INTENTS, so at least one match is needed whenever any handler
     * exists. requestCode 3 marks the share, so onResume shows the share interstitial on return.
     */
    @SuppressLint("DefaultLocale")
    public void shareVia(String nameApp, String imagePath, String text) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("image/jpeg");
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
                targetedShare.setType("image/jpeg");

                // nameApp must be lowercase, since only the handler names are lowercased before
                // the comparison.
                if (info.activityInfo.packageName.toLowerCase().contains(nameApp)
                        || info.activityInfo.name.toLowerCase().contains(nameApp)) {
                    targetedShare.putExtra(Intent.EXTRA_TEXT, text);
                    targetedShare.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
                    targetedShare.setPackage(info.activityInfo.packageName);
                    targetedShareIntents.add(targetedShare);
                }
            }
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            requestCode = 3;
            startActivityForResult(chooserIntent, requestCode);
        }
    }

    /**
     * Asks for confirmation before leaving. Only the OK image calls the default back handling; the
     * cancel image just closes the dialog.
     */
    @Override
    public void onBackPressed() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_back_to_mainmenu);
        ImageView no = (ImageView) dialog.findViewById(R.id.CancelButton);
        ImageView yes = (ImageView) dialog.findViewById(R.id.OkButton);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Editor.super.onBackPressed();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        Log.v("SSSSSSSS", "Home pressed I went to pause state");
        super.onPause();
    }

    /**
     * Reloads ads each time the screen returns. When it comes back from a share chooser
     * (requestCode 3), it clears the flag first, so the share interstitial shows only once per
     * share.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AdHelper adHelper = AdHelper.getInstance(this);
        adHelper.onReload(AdHelper.ACTION_AD_ONLY);
        if (requestCode == 3) {
            requestCode = 0;
            adHelper.showInterstitalForActionName("onShareImage");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.d("Test", "Home button pressed!");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * AdHelper is stopped before the activity's own stop handling.
     */
    @Override
    protected void onStop() {
        AdHelper adHelper = AdHelper.getInstance(this);
        adHelper.onStop();
        super.onStop();
    }

    /**
     * Runs after storage permission is granted; openSave picks the action the user started, and
     * any value other than 1 to 3 does nothing.
     */
    @Override
    public void onWriteAllowed() {
        if (openSave == 1) {
            saveImage();
        } else if (openSave == 2) {
            turnOnCamera();
        } else if (openSave == 3) {
            turnOnGallery();
        }
    }

    /**
     * Camera permission callback; it goes straight to the capture.
     */
    @Override
    public void onCameraAllowed() {
        turnOnCamera();
    }
}
