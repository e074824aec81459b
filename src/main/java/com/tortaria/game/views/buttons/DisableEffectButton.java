/*
 * SoundImageButton that shows its disabled state by fading to half opacity.
 */
package com.tortaria.game.views.buttons;

import android.content.Context;
import android.util.AttributeSet;

public class DisableEffectButton extends SoundImageButton {
    public DisableEffectButton(Context context) {
        super(context);
    }

    public DisableEffectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisableEffectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha is 1.0 when enabled and 0.5 when disabled, and each call overwrites any alpha set
        // elsewhere.
        setAlpha(enabled ? 1.0f : 0.5f);
    }
}
