/*
 * Custom layout that exposes four checkboxes in its content as on/off debug settings. Each setter
 * and getter looks up its box by id on every call. The layout holding these ids must already be
 * inside this view, or findViewById returns null and the cast call fails.
 */
package com.tortaria.game.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tortaria.game.R;

public class DebugDialog extends ConstraintLayout {
    public DebugDialog(Context context) {
        super(context);
    }

    public DebugDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DebugDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFreeEnter(boolean on) {
        ((CheckBox)this.findViewById(R.id.switch_free_enter)).setChecked(on);
    }

    public void setSkipAnim(boolean on) {
        ((CheckBox)this.findViewById(R.id.switch_skip_anim)).setChecked(on);
    }

    public void setDeleteAccount(boolean on) {
        ((CheckBox)this.findViewById(R.id.switch_delete_account)).setChecked(on);
    }

    public void setExCandle(boolean on) {
        ((CheckBox)this.findViewById(R.id.switch_ex_candle)).setChecked(on);
    }

    /**
     * Getters read the live checkbox state, so they return whatever the user changed after the
     * setters ran.
     */
    public boolean isFreeEnter() { return ((CheckBox)this.findViewById(R.id.switch_free_enter)).isChecked(); }
    public boolean isSkipAnim() { return ((CheckBox)this.findViewById(R.id.switch_skip_anim)).isChecked(); }
    public boolean isDeleteAccount() { return ((CheckBox)this.findViewById(R.id.switch_delete_account)).isChecked(); }
    public boolean isExCandle() {
        return ((CheckBox)this.findViewById(R.id.switch_ex_candle)).isChecked();
    }
}
