/*
 * Static helpers that load images from the app's assets and read raw, float and URI forms of
 * resources. Each image helper builds an asset path from naming rules and passes it to
 * getDrawableFromAssets, which returns null instead of throwing when the asset cannot be opened.
 */
package com.tortaria.game.libs;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class AppResource {

    /**
     * Get a drawable from the asset folder under the project res.
     * @param filePath The relative path related to assets folder.
     * @return A drawable object user can use, or null if the asset could not be opened.
     */
    public static Drawable getDrawableFromAssets(@NotNull Context context, String filePath) {
        InputStream inputStream = null;
        Drawable d = null;
        try {
            inputStream = context.getAssets().open(filePath);
            // createFromStream can itself return null when the data does not decode, so callers
            // must handle null in either case.
            d = Drawable.createFromStream(inputStream, null);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether decoding succeeded or failed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return d;
    }

    @NonNull
    public static String getResPath(@NotNull Context context, int resource) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/" + resource;
    }

    public static float getFloatFromRes(@NotNull Context context, int resId) {
        TypedValue v = new TypedValue();
        // Passing true resolves references, so a value that points at another resource yields the
        // final float.
        context.getResources().getValue(resId, v, true);
        return v.getFloat();
    }

    public static AssetFileDescriptor openRawRes(@NotNull Context context, int resId) {
        return context.getResources().openRawResourceFd(resId);
    }

    @NotNull
    private static String getWordImagePath(@NotNull String word, boolean isReversed, boolean isSimple) {
        StringBuilder sb = new StringBuilder("files/alphabet/alphabet_");
        // Locale.ROOT keeps lowercasing independent of the device language.
        sb.append(word.toLowerCase(Locale.ROOT));
        // Suffix order is fixed: the word "A" with isSimple false and isReversed true gives
        // files/alphabet/alphabet_a_s_r.png.
        if (!isSimple) {
            sb.append("_s");
        }

        if (isReversed) {
            sb.append("_r");
        }
        sb.append(".png");
        return sb.toString();
    }

    public static Drawable getWordImage(Context context, @NotNull String word, boolean isReversed, boolean isSimple) {
        return getDrawableFromAssets(context, getWordImagePath(word, isReversed, isSimple));
    }

    public static Drawable getToneImage(Context context, String word) {
        return getDrawableFromAssets(context, "files/tone/" + word + ".png");
    }

    public static Drawable getKkBrick(Context context, String word) {
        return getDrawableFromAssets(context, "files/phonetic/" + word + "_brick.png");
    }

    public static Drawable getKkElementImage(Context context, String group, String type) {
        return getDrawableFromAssets(context, "files/phonetic/" + group + "_element_" + type + ".png");
    }

    public static Drawable getCardPic(Context context, int id) {
        // Ids are zero-padded to three digits, so id 7 maps to files/card/007_card_normal.png; ids
        // of 1000 or more simply gain digits.
        return getDrawableFromAssets(context, "files/card/" + String.format(Locale.ROOT, "%03d", id) + "_card_normal.png");
    }

    public static Drawable getCharacterPic(Context context, int id) {
        return getDrawableFromAssets(context, "files/card/" + String.format(Locale.ROOT, "%03d", id) + ".png");
    }

    public static Drawable getCardIcon(Context context, int id) {
        return getDrawableFromAssets(context, "files/card/" + String.format(Locale.ROOT, "%03d", id) + "_icon.png");
    }
}
