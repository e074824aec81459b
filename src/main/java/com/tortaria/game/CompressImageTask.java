/*
 * Writes a bitmap as a full-quality JPEG to a fixed file in the app cache's images folder on a
 * background thread, then hands the file to the listener on the main thread. Each run overwrites
 * the same shared_image.jpg.
 */
package com.tortaria.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class CompressImageTask extends AsyncTask<Object, Void, File> {

    interface OnImageCompressedListener {
        void onImageCompressed(File file);
    }

    OnImageCompressedListener listener;

    CompressImageTask(OnImageCompressedListener listener) {
        super();
        this.listener = listener;
    }

    // expects a Context and a Bitmap, in that order
    @Override
    protected File doInBackground(Object... objects) {
        Context context = (Context)objects[0];
        Bitmap finalBitmap = (Bitmap)objects[1];

        File myDir = new File(context.getCacheDir(), "images");
        File file = null;
        try {
            // Creates the folder if it is absent and leaves an existing folder as it is.
            myDir.mkdirs();

            file = new File(myDir, "shared_image.jpg");
            FileOutputStream out = new FileOutputStream(file);
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;    // no image: the listener gets null
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // With no listener set, the result is dropped.
        if (listener != null) {
            listener.onImageCompressed(file);
        }
    }


}
