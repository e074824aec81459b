/*
 * Runs a card-draw panel in two modes: a paid draw that asks the server for a card, and a free
 * draw whose card picture Global already holds. One state field (idle, animating, showing card,
 * not enough diamonds) drives both what refreshViews shows and what the confirm button does in
 * onClick. A paid draw goes from onClick to Global.drawCard and then to apiSuccess, which stores
 * the picture and calls startSpin. When the spin ends, onAnimationEnd moves to showing the card. A
 * failed draw whose error code reports too few diamonds switches to the no-diamond state, where
 * confirm notifies the listener and cancel returns to idle.
 */
package com.tortaria.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortaria.game.dialog.DialogFactory;
import com.tortaria.game.fragments.ArgumentFragment;
import com.tortaria.game.interfaces.ApiReceiver;
import com.tortaria.game.libs.AppResource;

import org.json.JSONObject;

public class DrawCardFragment extends ArgumentFragment implements View.OnClickListener, ApiReceiver, Animation.AnimationListener {

    private static final String ARG_MODE = "mode";
    /**
     * Read from the "mode" argument in loadArguments; with any other value, confirm does nothing
     * in the idle and showing states.
     */
    static final int MODE_COST_DIAMOND = 0;
    static final int MODE_FREE_CARD = 1;

    /**
     * States run idle, then animating, then showing card; a paid draw can instead go from idle to
     * no diamond, and cancel brings it back to idle.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_ANIMATING = 1;
    private static final int STATE_SHOWING_CARD = 2;
    private static final int STATE_NO_DIAMOND = 3;

    private ImageButton btnConfirm, btnCancel;
    private ImageView ivDrawCard;
    private int mode;
    /**
     * Asset name of the card won by a paid draw, set in apiSuccess; free-draw mode reads its
     * picture from Global instead.
     */
    private String cardPic;
    private int state;
    /**
     * Sent through LocalBroadcastManager when confirm is pressed while a free card is showing; the
     * fragment itself stays in the showing state.
     */
    static final String ACTION_FREE_CARD_RECEIVED = "com.tortaria.game.FREE_CARD_RECEIVED";

    /**
     * Set by the host and cleared in onDetach, so a detached fragment does not call back.
     */
    public DrawCardListener listener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is not restored from savedInstanceState, so a recreated fragment starts idle.
        state = STATE_IDLE;
    }

    @Override
    public void loadArguments() {
        super.loadArguments();

        if (getArguments() != null) {
            mode = getArguments().getInt(ARG_MODE);
        }
    }

    /**
     * Maps the current state to the image, the confirm button's enabled flag and the cancel
     * button's visibility; cancel is visible only in the no-diamond state. Without a context it
     * returns early, because resource and asset loading need one.
     */
    private void refreshViews() {
        if (getContext() == null) return;

        switch (state) {
            case STATE_IDLE:
                btnConfirm.setEnabled(true);
                if (mode == MODE_COST_DIAMOND)
                    ivDrawCard.setImageResource(R.drawable.shop_drawcard_5);
                else
                    ivDrawCard.setImageResource(R.drawable.image_get_card);
                btnCancel.setVisibility(View.GONE);
                break;
            case STATE_ANIMATING:
                btnConfirm.setEnabled(false);
                ivDrawCard.setImageResource(R.drawable.shop_drawcard_5);
                btnCancel.setVisibility(View.GONE);
                break;
            case STATE_SHOWING_CARD:
                btnConfirm.setEnabled(true);
                // In paid mode the picture comes from the server reply stored in cardPic; in free
                // mode it comes from Global's cardPic.
                ivDrawCard.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), mode == MODE_COST_DIAMOND ? cardPic : Global.getInstance(getContext()).cardPic));
                btnCancel.setVisibility(View.GONE);
                break;
            case STATE_NO_DIAMOND:
                btnConfirm.setEnabled(true);
                ivDrawCard.setImageResource(R.drawable.shop_diamondnotenough);
                btnCancel.setVisibility(View.VISIBLE);
                break;
        }
    }

    public static DrawCardFragment newInstance(int mode) {
        DrawCardFragment fragment = new DrawCardFragment();

        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MODE, mode);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_draw_card, container, false);

        btnConfirm = rootView.findViewById(R.id.btn_confirm);
        btnCancel = rootView.findViewById(R.id.btn_cancel);

        btnConfirm.setOnClickListener(this);
        btnCancel.setOnClickListener(this);

        ivDrawCard = rootView.findViewById(R.id.iv_draw_card);

        // refreshViews uses the three view fields assigned above, so it can run only after they
        // are set.
        refreshViews();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_confirm:
                switch (state) {
                    case STATE_IDLE:
                        switch (mode) {
                            case MODE_COST_DIAMOND:
                                // No local state change happens yet; Global.drawCard reports back
                                // through apiSuccess or apiFailed on this fragment.
                                Global.getInstance(view.getContext()).drawCard(this, getActivity(), true);
                                break;
                            case MODE_FREE_CARD:
                                // State is set before refreshViews so the disabled confirm button
                                // and the closed-card image show during the spin; startSpin sets
                                // the same state again.
                                state = STATE_ANIMATING;
                                refreshViews();
                                startSpin();
                                break;
                        }
                        break;
                    case STATE_ANIMATING:
                        // Presses during the spin are ignored; confirm is also disabled in this
                        // state.
                        break;
                    case STATE_SHOWING_CARD:
                        switch (mode) {
                            case MODE_COST_DIAMOND:
                                // Paid mode returns to idle so another draw can be made.
                                state = STATE_IDLE;
                                refreshViews();
                                break;
                            case MODE_FREE_CARD:
                                LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(new Intent(ACTION_FREE_CARD_RECEIVED));
                                break;
                        }
                        break;
                    case STATE_NO_DIAMOND:
                        if (listener != null) listener.drawCardNoDiamond();
                        break;
                }
                break;
            case R.id.btn_cancel:
                state = STATE_IDLE;
                refreshViews();
                break;
        }
    }

    /**
     * Loads the card_spin animation, registers this fragment as its listener so onAnimationEnd
     * moves to showing the card, and plays the draw sound. Without a context nothing starts and
     * the state is left as it was.
     */
    private void startSpin() {
        if (getContext() == null) return;

        Animation spin = AnimationUtils.loadAnimation(getContext(), R.anim.card_spin);
        spin.setAnimationListener(this);
        // refreshViews is not called here; in the paid path the idle image is already the same one
        // the animating state shows.
        state = STATE_ANIMATING;
        ivDrawCard.startAnimation(spin);

        Global.getInstance(getContext()).playSound(R.raw.draw_card);
    }

    @Override
    public void apiSuccess(String api, JSONObject response) {
        if (getContext() == null) return;

        // Only the draw-card API is handled; the reply's "info" object carries the card's "pic"
        // asset name.
        if (api.equals(getString(R.string.api_draw_card))) {
            JSONObject json = response.optJSONObject("info");
            cardPic = json.optString("pic");
            startSpin();
        }
    }

    @Override
    public void apiFailed(String api, @Nullable JSONObject err) {
        // Only the error code "Diamond is not enough" moves to the no-diamond state and plays its
        // sound. Any other failure, including a null err, shows the generic error dialog and
        // leaves the state unchanged.
        if (err != null && err.optString("code").equals("Diamond is not enough")) {
            state = STATE_NO_DIAMOND;

            if (getContext() != null) {
                Global.getInstance(getContext()).playSound(R.raw.no_diamond_sound);
            }

            refreshViews();
        } else {
            DialogFactory.showErrorDialogJSON(getActivity(), err, null);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Reached in both modes when the spin finishes, whichever path started it.
        state = STATE_SHOWING_CARD;

        refreshViews();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Implemented by the host to respond when the user presses confirm on the not-enough-diamonds
     * image.
     */
    public interface DrawCardListener {

        void drawCardNoDiamond();

    }

}
