package com.tortaria.game.libs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ViewSnapshot {
    /**
     * Draw a view into a new bitmap of its size, at once.
     * @param view The view to draw.
     * @return The bitmap.
     */
    public static Bitmap getSnapshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
