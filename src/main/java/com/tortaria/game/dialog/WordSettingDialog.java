/*
 * Layout wrapper that exposes the word settings dialog's two checkboxes, switch_uppercase and
 * switch_red_vowels, as boolean setters and getters. DialogFactory loads them from Global before
 * showing and saves them back on OK.
 */
package com.tortaria.game.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tortaria.game.R;

public class WordSettingDialog extends ConstraintLayout {

    public WordSettingDialog(Context context) {
        super(context);
    }

    public WordSettingDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WordSettingDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUppercase(boolean isOn) {
        // Each accessor looks up its checkbox again, so it works only once the layout's children
        // are inflated.
        CheckBox checkBox = findViewById(R.id.switch_uppercase);
        checkBox.setChecked(isOn);
    }

    public void setRedVowels(boolean isOn) {
        CheckBox checkBox = findViewById(R.id.switch_red_vowels);
        checkBox.setChecked(isOn);
    }

    public boolean isUppercase() {
        CheckBox checkBox = findViewById(R.id.switch_uppercase);
        return checkBox.isChecked();
    }

    public boolean isRedVowels() {
        CheckBox checkBox = findViewById(R.id.switch_red_vowels);
        return checkBox.isChecked();
    }
}
