/*
 * SoundImageButton that declines presses landing on fully transparent pixels of its image. The
 * press is then not consumed and can reach views underneath.
 */
package com.tortaria.game.views.buttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TransparentUntouchableButton extends SoundImageButton {
    public TransparentUntouchableButton(Context context) {
        super(context);
    }

    public TransparentUntouchableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransparentUntouchableButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is tested. Once it is declined, the view gets no further events of
        // that gesture, so no click follows.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            BitmapDrawable drawable = (BitmapDrawable) getDrawable();
            Bitmap bitmap = drawable.getBitmap();

            float relX = event.getX();
            float relY = event.getY();

            // Scales the touch point from view size to bitmap size. For example, a touch at x=50
            // in a 100 px wide view over a 40 px bitmap reads pixel column 20.
            int targetX = (int) (relX / getWidth() * bitmap.getWidth());
            int targetY = (int) (relY / getHeight() * bitmap.getHeight());

            int color = bitmap.getPixel(targetX, targetY);
            int alpha = Color.alpha(color);
            if (alpha == 0) {
                // make transparent click
                return false;
            }
        }
        return super.onTouchEvent(event);
    }
}
