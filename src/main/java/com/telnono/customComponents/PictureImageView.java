/*
 * Draws one string, centred in the view, through a matrix that touch gestures rewrite, so the text
 * can be moved, scaled and turned over whatever lies beneath it. The setters only store style
 * values, and onDraw reads them on every pass. onTouch rebuilds the matrix from a snapshot taken
 * when a gesture starts, and it asks for a redraw after every event.
 */
package com.telnono.customComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telnono.R;
import com.telnono.helper.Helper;

/**
 * The text layer laid over the picture, of the picture's size. One finger moves the text, two
 * scale and turn it.
 */
public class PictureImageView extends ImageView implements View.OnTouchListener {
    // Touch modes
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Shared by the outline and fill passes, so onDraw sets style, stroke width, colour and alpha
     * again before each one.
     */
    private final Paint _Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix _Matrix = new Matrix();
    /**
     * Snapshot taken at gesture start; each move rebuilds the matrix from it, so changes don't
     * compound over events.
     */
    private final Matrix _SavedMatrix = new Matrix();
    private final PointF _Start = new PointF();
    private final PointF _Mid = new PointF();
    private final float _Density;
    private int _Mode = NONE;
    /**
     * Finger spacing when the second finger went down, used as the divisor for the scale; it is
     * set only above 10 px.
     */
    private float _OldDist;
    private float _OldRotation;
    private String _Text;
    private int _Color;
    private boolean _OutlineOn = false;
    private int _OutlineColor;
    /**
     * In dp. onDraw strokes 2 * width * density because a stroke is centred on the glyph edge, and
     * the default fill drawn after it covers the inner half.
     */
    private int _OutlineWidth = 1;
    private Paint.Style _Style = Paint.Style.FILL;
    private int _Opacity = 255;
    private int _ShadowRadius, _ShadowX, _ShadowY;

    public PictureImageView(Context context, int width, int height, DisplayMetrics metrics) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(width, height));
        _Density = metrics.density;
        _Text = context.getString(R.string.defoultText);
        _Color = Color.parseColor(context.getString(R.color.font_color));
        _OutlineColor = Color.parseColor(context.getString(R.color.outline_def_color));
        // 32 dp in pixels, e.g. 48 px at density 1.5.
        _Paint.setTextSize(32 * metrics.density);
        setOnTouchListener(this);
    }

    /**
     * Like the other setters, this takes effect on the next draw; none of them calls invalidate.
     */
    public void setText(String text) {
        _Text = text;
    }

    public void setFont(Typeface font, int style) {
        _Paint.setTypeface(Typeface.create(font, style));
    }

    public void setColor(int color) {
        _Color = color;
    }

    public void setOutlineOn(boolean outlineOn) {
        _OutlineOn = outlineOn;
    }

    public void setOutlineColor(int color) {
        _OutlineColor = color;
    }

    public void setOutlineWidth(int width) {
        _OutlineWidth = width;
    }

    /** The fill's Paint.Style by its ordinal. */
    public void setStyle(int style) {
        // 0 is FILL, 1 STROKE and 2 FILL_AND_STROKE; any other value throws
        // ArrayIndexOutOfBoundsException.
        _Style = Paint.Style.values()[style];
    }

    public void setOpacity(int opacity) {
        _Opacity = opacity;
    }

    public void setShadow(int radius, int x, int y) {
        _ShadowRadius = radius;
        _ShadowX = x;
        _ShadowY = y;
    }

    public void RemoveTouchListener() {
        setOnTouchListener(null);
    }

    public void EnableTouchListener() {
        setOnTouchListener(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Save and restore keep the matrix from reaching anything drawn after the text.
        canvas.save();
        canvas.concat(_Matrix);
        // Centred in untransformed coordinates, e.g. a width of 272 and text 100 px wide give x
        // 86; the matrix then moves it. y is the baseline, so the glyphs sit above the middle.
        float x = (getWidth() - _Paint.measureText(_Text)) / 2;
        float y = getHeight() / 2f;
        // A radius of 0 clears the shadow.
        _Paint.setShadowLayer(_ShadowRadius, _ShadowX, _ShadowY, Color.BLACK);
        if (_OutlineOn) {
            _Paint.setStyle(Paint.Style.STROKE);
            _Paint.setStrokeWidth(2 * _OutlineWidth * _Density);
            _Paint.setColor(_OutlineColor);
            // setColor also resets alpha, so the opacity is applied after it.
            _Paint.setAlpha(_Opacity);
            canvas.drawText(_Text, x, y, _Paint);
        }
        _Paint.setStyle(_Style);
        // Clears the outline's stroke width for the fill pass.
        _Paint.setStrokeWidth(0);
        _Paint.setColor(_Color);
        _Paint.setAlpha(_Opacity);
        canvas.drawText(_Text, x, y, _Paint);
        canvas.restore();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _SavedMatrix.set(_Matrix);
                _Start.set(event.getX(), event.getY());
                _Mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                _OldDist = Helper.spacing(event);
                // Fingers closer than 10 px don't start a zoom, which keeps the scale's divisor
                // from being tiny.
                if (_OldDist > 10f) {
                    _SavedMatrix.set(_Matrix);
                    Helper.midPoint(_Mid, event);
                    _OldRotation = Helper.rotation(event);
                    _Mode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (_Mode == DRAG) {
                    _Matrix.set(_SavedMatrix);
                    // Offset from the down point, e.g. down at (100, 50) and now at (130, 40)
                    // translates by (30, -10).
                    _Matrix.postTranslate(event.getX() - _Start.x, event.getY() - _Start.y);
                } else if (_Mode == ZOOM && event.getPointerCount() == 2) {
                    // E.g. a spacing of 100 at the start and 150 now gives 1.5; the scale and the
                    // turn both pivot on the midpoint from the start.
                    float scale = Helper.spacing(event) / _OldDist;
                    _Matrix.set(_SavedMatrix);
                    _Matrix.postScale(scale, scale, _Mid.x, _Mid.y);
                    _Matrix.postRotate(Helper.rotation(event) - _OldRotation, _Mid.x, _Mid.y);
                }
                break;
            case MotionEvent.ACTION_UP:
            // Any finger lifting ends the gesture, and the remaining finger moves nothing until a
            // new down.
            case MotionEvent.ACTION_POINTER_UP:
                _Mode = NONE;
                break;
        }
        invalidate();
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }
}
