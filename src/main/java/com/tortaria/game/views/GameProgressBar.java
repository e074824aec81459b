/*
 * Draws a horizontal bar from three bitmaps: a track, a fill clipped to the current progress, and
 * a thumb that slides between two positions. The constructor reads the images and the geometry
 * from styled attributes, falling back to bundled drawables and default numbers. All geometry is
 * kept as fractions of the track: thumbHeight is relative to the track height, and the thumb x
 * positions are relative to the track width. getDimRatio gives the aspect ratio of the whole
 * content, including any thumb overhang. onMeasure uses it to size the view, and onDraw uses it to
 * fit and centre the content. setProgress stores the fraction and invalidates the view so it
 * redraws.
 */
package com.tortaria.game.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

import com.tortaria.game.R;

public class GameProgressBar extends View {
    private Bitmap trackImg;
    private Bitmap progressImg;
    private Bitmap thumbImg;

    /**
     * A fraction of the track width; it sets the width of the fill, the source crop and the thumb
     * position.
     */
    private float progress;
    private float thumbHeight;
    private float thumbCenterY;
    /**
     * thumbStartX and thumbEndX are the thumb centres at progress 0 and 1, as fractions of the
     * track width.
     */
    private float thumbStartX;
    private float thumbEndX;

    private Rect progressImageWindow;

    private RectF trackBound;
    private RectF progressBound;
    private RectF thumbBound;

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public GameProgressBar(Context context) {
        this(context, null, 0);
    }

    public GameProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each image attribute must resolve to a BitmapDrawable, because the casts below throw
     * ClassCastException for any other drawable type. The TypedArray is recycled in finally, so it
     * is released even if one of those casts throws.
     */
    public GameProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        @SuppressLint("Recycle") TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GameProgressBar, defStyleAttr, 0);
        try {
            // track image
            var drawable = a.getDrawable(R.styleable.GameProgressBar_gpb_trackImage);
            if (drawable == null) {
                drawable = context.getDrawable(R.drawable.game_progressbar_1);
            }
            var bitmapDrawable = (BitmapDrawable) drawable;
            trackImg = bitmapDrawable.getBitmap();

            // progress image
            drawable = a.getDrawable(R.styleable.GameProgressBar_gpb_progressImage);
            if (drawable == null) {
                drawable = context.getDrawable(R.drawable.game_progressbar_2);
            }
            bitmapDrawable = (BitmapDrawable) drawable;
            progressImg = bitmapDrawable.getBitmap();

            // thumb image
            drawable = a.getDrawable(R.styleable.GameProgressBar_gpb_thumbImage);
            if (drawable == null) {
                drawable = context.getDrawable(R.drawable.game_progressbar_3);
            }
            bitmapDrawable = (BitmapDrawable) drawable;
            thumbImg = bitmapDrawable.getBitmap();

            // Defaults describe a thumb twice the track height, centred vertically, whose centre
            // travels from the track's left edge to its right edge.
            thumbHeight = a.getFloat(R.styleable.GameProgressBar_gpb_thumbHeight, 2f);
            thumbCenterY = a.getFloat(R.styleable.GameProgressBar_gpb_thumbCenterY, .5f);
            thumbStartX = a.getFloat(R.styleable.GameProgressBar_gpb_thumbStartX, 0f);
            thumbEndX = a.getFloat(R.styleable.GameProgressBar_gpb_thumbEndX, 1f);
            progress = a.getFloat(R.styleable.GameProgressBar_gpb_progress, 0f);
        } finally {
            a.recycle();
        }

        trackBound = new RectF();
        progressBound = new RectF();
        progressImageWindow = new Rect();
        thumbBound = new RectF();
    }

    private float getTrackRatio() {
        return trackImg.getWidth() / (float) trackImg.getHeight();
    }

    private float getThumbRatio() {
        return thumbImg.getWidth() / (float) thumbImg.getHeight();
    }

    /**
     * Converts the thumb width into a fraction of the track width. For example, with a 400x40
     * track, a 40x40 thumb and thumbHeight 2, the result is 2 * 1 / 10 = 0.2.
     */
    private float getThumbWidth() {
        return thumbHeight * getThumbRatio() / getTrackRatio();
    }

    /**
     * The content spans from min(thumb top, 0) to max(thumb bottom, 1) in track heights, and the
     * horizontal span is 1 / getTrackWidth in track widths. In the example above, the vertical
     * span is -0.5 to 1.5, which is 2, and the horizontal span is 1.2, so the result is 10 * 1.2 /
     * 2 = 6.
     */
    private float getDimRatio() {
        float ratio = getTrackRatio();
        float thumbTop = thumbCenterY - thumbHeight / 2;
        float thumbBottom = thumbCenterY + thumbHeight / 2;
        float top = Math.min(thumbTop, 0f);
        float bottom = Math.max(thumbBottom, 1f);
        return ratio * (1f / getTrackWidth()) / (bottom - top);
    }

    /**
     * Gives the track's share of the content width. In the example, the thumb reaches from -0.1 to
     * 1.1, so the result is 1 / 1.2, about 0.833.
     */
    private float getTrackWidth() {
        float thumbWidth = getThumbWidth();
        float thumbLeft = thumbStartX - thumbWidth / 2;
        float thumbRight = thumbEndX + thumbWidth / 2;
        float left = Math.min(thumbLeft, 0f);
        float right = Math.max(thumbRight, 1f);
        return 1 / (right - left);
    }

    /**
     * Reduces to 1 / vertical span, which is the track's share of the content height: 0.5 in the
     * example.
     */
    private float getTrackHeight() {
        float dimRatio = getDimRatio();
        float ratio = getTrackRatio();
        return (dimRatio / ratio) * getTrackWidth();
    }

    /**
     * Shifts the track right only when the thumb overhangs on the left: 0.1 * 0.833, about 0.083
     * of the content width, in the example.
     */
    private float getTrackLeft() {
        float thumbWidth = getThumbWidth();
        float thumbLeft = thumbStartX - thumbWidth / 2;
        if (thumbLeft >= 0f) {
            return 0f;
        } else {
            return - thumbLeft * getTrackWidth();
        }
    }

    /**
     * Shifts the track down by the thumb's overhang above it: 0.5 * 0.5 = 0.25 of the content
     * height in the example.
     */
    private float getTrackTop() {
        float thumbTop = thumbCenterY - thumbHeight / 2;
        if (thumbTop >= 0f) {
            return 0f;
        } else {
            return - thumbTop * getTrackHeight();
        }
    }

    @Override
    protected synchronized void onDraw(final @NonNull Canvas canvas) {
        final var w = this.getWidth();
        final var h = this.getHeight();
        float cw = w;
        float ch = h;
        float left = 0;
        float top = 0;
        // If the content is wider than the view, it fills the width and is centred vertically;
        // otherwise it fills the height and is centred horizontally, so the images keep their
        // aspect ratio.
        if (getDimRatio() > w / (float) h) {
            ch = cw / getDimRatio();
            top = (h - ch) / 2;
        } else {
            cw = ch * getDimRatio();
            left = (w - cw) / 2;
        }

        // The track height is derived from the width and the image ratio, rather than from ch, so
        // the track bitmap is never stretched.
        var trackWidth = cw * getTrackWidth();
        var trackHeight = trackWidth / getTrackRatio();
        left += getTrackLeft() * cw;
        top += getTrackTop() * ch;
        trackBound.set(left, top, left + trackWidth, top + trackHeight);
        canvas.drawBitmap(trackImg, null, trackBound, null);

        // The destination rectangle and the source crop shrink by the same progress fraction, so
        // the fill image is revealed from the left instead of being squeezed.
        progressBound.set(left, top, left + trackWidth * progress, top + trackHeight);
        progressImageWindow.set(0, 0, (int) ((progressImg.getWidth() - .25f) * progress), progressImg.getHeight());
        canvas.drawBitmap(progressImg, progressImageWindow, progressBound, null);

        // The thumb scales with the drawn track height, and its width comes from its own image
        // ratio.
        var thumbHeight = trackHeight * this.thumbHeight;
        var thumbWidth = thumbHeight * getThumbRatio();
        // The thumb centre interpolates linearly between thumbStartX and thumbEndX; with the
        // defaults, a progress of 0.5 puts it at the middle of the track.
        left = left + (thumbStartX * (1 - progress) + thumbEndX * progress) * trackWidth - thumbWidth / 2;
        // The offset is negative when the thumb is taller than the track, which lifts the thumb
        // above the track top so it stays centred on thumbCenterY.
        top += trackHeight * (thumbCenterY - this.thumbHeight / 2);
        thumbBound.set(left, top, left + thumbWidth, top + thumbHeight);
        canvas.drawBitmap(thumbImg, null, thumbBound, null);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        int newHeight = height;
        int newWidth = width;
        // An exact height derives the width from the aspect ratio, for example 60 * 6 = 360,
        // capped by an AT_MOST width. An exact width derives the height in the same way.
        if (heightMode == MeasureSpec.EXACTLY) {
            if (widthMode != MeasureSpec.EXACTLY) {
                newWidth = Math.round(height * getDimRatio());
                if (widthMode == MeasureSpec.AT_MOST) {
                    newWidth = Math.min(newWidth, width);
                }
            }
        } else {
            if (widthMode == MeasureSpec.EXACTLY) {
                newHeight = Math.round(width / getDimRatio());
                if (heightMode == MeasureSpec.AT_MOST) {
                    newHeight = Math.min(newHeight, height);
                }
            } else {
                // With neither dimension exact, the height is at most 30 pixels and the width
                // follows from the aspect ratio, again capped by an AT_MOST width.
                newHeight = Math.min(30, height);
                newWidth = Math.round(newHeight * getDimRatio());
                if (widthMode == MeasureSpec.AT_MOST) {
                    newWidth = Math.min(newWidth, width);
                }
            }
        }

        setMeasuredDimension(newWidth, newHeight);
    }
}
