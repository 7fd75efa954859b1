/*
 * Freehand drawing view. Touches build a Path that is drawn into an offscreen bitmap on each move
 * and on release; onDraw paints that bitmap, then the path. Until initBitmap allocates the bitmap,
 * nothing draws and touches are not consumed. clear wipes the bitmap, and setColor affects only
 * later strokes.
 */
package com.lanviza.feedback.shake.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * SketchView
 * <p/>
 * Implementation of drawing panel.
 *
 */
public class SketchView extends View implements View.OnTouchListener {

    /**
     * Bitmap and canvas
     */
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    /**
     * Strokes
     */
    private Paint strokePaint, bitmapPaint;
    /**
     * Only the middle entry, 15 px, is used, in the constructor.
     */
    private int[] strokeWidths = {10, 15, 40};
    private Path path = new Path();

    public SketchView(Context context) {
        this(context, null);
    }

    public SketchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SketchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // init stroke paint
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.BLACK);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidths[1]);

        // init bitmap paint
        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        // set focusable and touchable
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);
    }

    // Creates the bitmap that strokes are drawn into
    void initBitmap(int width, int height) {
        // Each call replaces the bitmap and drops earlier strokes; new pixels are transparent, so
        // the image beneath shows through.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);
    }

    /**
     * Clears current canvas
     */
    public void clear() {
        if (bitmapCanvas == null) return;
        // CLEAR zeroes every pixel, alpha included; a transparent fill in the default mode would
        // leave the strokes visible.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public void setColor(int color) {
        strokePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            // draw bitmap
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

            // draw stroke
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (bitmapCanvas == null) return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // The whole path so far is redrawn into the bitmap on each move, so the stroke is
                // stored as it grows.
                bitmapCanvas.drawPath(path, strokePaint);
                break;

            case MotionEvent.ACTION_UP:
                bitmapCanvas.drawPath(path, strokePaint);
                // Reset only after the final draw into the bitmap, so the stroke persists and the
                // next ACTION_DOWN starts a new path.
                path.reset();
                break;

            default:
                return false;
        }

        invalidate();
        return true;
    }
}
