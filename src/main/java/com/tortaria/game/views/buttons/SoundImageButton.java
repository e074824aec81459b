/*
 * Image button that plays the btn_click sound after each click unless the soundEnabled attribute
 * is false; the attribute defaults to true when absent. The button registers itself as the view's
 * real click listener and keeps the caller's listener aside. Each click runs that listener first
 * and then the sound. The platform click sound is turned off so only this sound plays.
 */
package com.tortaria.game.views.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.tortaria.game.Global;
import com.tortaria.game.R;

public class SoundImageButton extends AppCompatImageButton implements
        View.OnClickListener
{
    private View.OnClickListener innerOnclickListener;
    private boolean soundEnabled;

    public SoundImageButton(Context context) {
        this(context, null);
    }

    public SoundImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Calls super directly because the overridden setOnClickListener only stores the listener,
        // so callers and subclasses cannot displace this dispatcher.
        super.setOnClickListener(this);
        setSoundEffectsEnabled(false);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SoundImageButton,
                defStyleAttr,
                0
        );
        try {
            soundEnabled = typedArray.getBoolean(R.styleable.SoundImageButton_soundEnabled, true);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        innerOnclickListener = l;
    }

    @Override
    public void onClick(View v) {
        if (innerOnclickListener != null) {
            innerOnclickListener.onClick(v);
        }

        if (soundEnabled && getContext() != null) {
            Global.getInstance(getContext()).playSound(R.raw.btn_click);
        }
    }
}
