/*
 * Root layout for dialog screens that scales message and input text relative to the title. On each
 * draw it reads the title's current pixel size and sets tv_message, tv_message_2 and et_input from
 * it. setInputHint fills the input field for DialogFactory's input dialog.
 */
package com.tortaria.game.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tortaria.game.R;
import com.tortaria.game.libs.AppResource;

public class DialogView extends ConstraintLayout {

    public DialogView(Context context) {
        super(context);
    }

    public DialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Resizing runs on every draw, so the message sizes follow any change in the title's size.
        super.onDraw(canvas);
        updateTextSize();
    }

    public void updateTextSize() {
        Log.d("DialogDebug", "updateTextSize");
        Context context = getContext();
        if (context == null) return;
        AppCompatTextView tv_title = findViewById(R.id.tv_title);
        // Without a title there is no reference size, so nothing is resized.
        if (tv_title == null) return;

        TextView tv_msg = findViewById(R.id.tv_message);
        if (tv_msg != null) {
            // The size is the title's pixels times a float read from a dimen resource; a 40px
            // title with a factor of 0.75 gives 30px.
            tv_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    tv_title.getTextSize() * AppResource.getFloatFromRes(context, R.dimen.dialog_msg_text_size));
        }
        tv_msg = findViewById(R.id.tv_message_2);
        if (tv_msg != null) {
            tv_msg.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    tv_title.getTextSize() * AppResource.getFloatFromRes(context, R.dimen.dialog_msg_text_size));
        }
        EditText editText = findViewById(R.id.et_input);
        if (editText != null) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    tv_title.getTextSize() * AppResource.getFloatFromRes(context, R.dimen.dialog_input_text_size));
        }
    }

    public void setInputHint(String hint_text, String default_text) {
        EditText editText = findViewById(R.id.et_input);
        if (editText != null) {
            if (hint_text != null) editText.setHint(hint_text);
            // A null hint or default text leaves that property as it is; a non-null default text
            // replaces any existing content.
            if (default_text != null) {
                editText.setText("");
                editText.append(default_text);
            }
        }
    }
}
