/*
 * Image button that, on a long press, plays the click sound and hands its cardPic to a
 * ShowCardListener, while ordinary clicks still go through SoundImageButton. Callers must set both
 * cardPic and showCardListener before long presses do anything.
 */
package com.tortaria.game.views.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.tortaria.game.Global;
import com.tortaria.game.R;

public class CardButton extends SoundImageButton implements
        View.OnLongClickListener
{
    public interface ShowCardListener {
        void needShowCard(String cardPic);
    }

    public String cardPic;
    public ShowCardListener showCardListener;

    public CardButton(Context context) {
        this(context, null);
    }

    public CardButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnLongClickListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        // When either field is unset, returning false leaves the long press unconsumed, so no
        // sound plays and the view's default handling continues.
        if (showCardListener != null && cardPic != null) {
            if (getContext() != null) {
                Global.getInstance(getContext()).playSound(R.raw.btn_click);
            }
            showCardListener.needShowCard(cardPic);
            return true;
        } else {
            return false;
        }
    }
}
