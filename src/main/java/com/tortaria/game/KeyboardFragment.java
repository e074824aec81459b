/*
 * Shows the current question's keys from Global's keyboard JSON array as a fixed grid and lets the
 * player drag them out as answers. Per-key boolean arrays record which keys have left the board
 * and which have already played their appear animation. The adapter reads these arrays when
 * binding, drag events update them, and hint broadcasts received while resumed mark keys as used
 * before the grid is redrawn. Each key view carries a tag holding its position plus the question
 * index times 100, which the touch and drag handlers decode to find the key's JSON entry.
 */
package com.tortaria.game;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.libs.AppResource;
import com.tortaria.game.libs.RandomIndexGenerator;

import java.util.ArrayList;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class KeyboardFragment extends Fragment implements View.OnTouchListener, View.OnDragListener {
    /**
     * The row is picked by country index, where an index below 2 uses the first row, and the
     * column by key count: up to 8, up to 12, or more.
     */
    private static final int LAYOUT_IDS[][] = {
            {R.layout.fragment_keyboard_tall_4x2, R.layout.fragment_keyboard_tall_4x3, R.layout.fragment_keyboard_tall_6x3},
            {R.layout.fragment_keyboard_short_4x3, R.layout.fragment_keyboard_short_4x3, R.layout.fragment_keyboard_short_6x3},
    };

    private KeyboardAdapter adapter;
    /**
     * Told when a key's drag begins; it is set from outside and cleared on detach.
     */
    KeyboardListener listener;

    /**
     * Both arrays are sized in onCreate to the keyboard length and indexed by key position.
     */
    private boolean[] used;     // whether a keyboard is no longer on the keyboard area
    private boolean[] animated; // whether the animation of appearing is played

    private HintReceiver hintReceiver;

    /**
     * For each hinted tone, walks the keys in the order given by RandomIndexGenerator and marks
     * the first unused tone key with that value. Duplicate tones therefore consume separate keys,
     * and a hint whose value has no free key changes nothing.
     */
    private void useTones(String[] tones) {
        if(getContext() == null) return;

        JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
        if(keyboard == null) return;

        ArrayList<Integer> indices = RandomIndexGenerator.generate(keyboard.length());

        for(String tone : tones) {
            for (int i = 0; i < keyboard.length(); i++) {
                int j = indices.get(i);

                JSONObject keyboardObject = keyboard.optJSONObject(j);
                if (!used[j] && keyboardObject.optString("type").equals("tone") && keyboardObject.optString("value").equals(tone)) {
                    used[j] = true;
                    break;
                }
            }
        }
    }
    /**
     * Same search as useTones, but only over non-tone keys, matched by value against the hinted
     * kks.
     */
    private void useKks(String[] kks) {
        if(getContext() == null) return;

        JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
        if(keyboard == null) return;

        ArrayList<Integer> indices = RandomIndexGenerator.generate(keyboard.length());

        for(String kk : kks) {
            for (int i = 0; i < keyboard.length(); i++) {
                int j = indices.get(i);

                JSONObject keyboardObject = keyboard.optJSONObject(j);
                if (!used[j] && !keyboardObject.optString("type").equals("tone") && keyboardObject.optString("value").equals(kk)) {
                    used[j] = true;
                    break;
                }
            }
        }
    }

    /**
     * Example: countryIndex 1 with 10 keys gives LAYOUT_IDS[0][1], and countryIndex 3 with 14 keys
     * gives LAYOUT_IDS[1][2]. It returns 0 when there is no context or no keyboard.
     */
    private int getLayoutId() {
        if(getContext() == null) return 0;
        int countryMode = Global.getInstance(getContext()).countryIndex < 2 ? 0 : 1;
        JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
        if(keyboard == null) return 0;
        int keyboardMode;

        if(keyboard.length() <= 8) {
            keyboardMode = 0;
        } else if(keyboard.length() <= 12) {
            keyboardMode = 1;
        } else {
            keyboardMode = 2;
        }
        return LAYOUT_IDS[countryMode][keyboardMode];
    }

    private int getColumnCount() {
        if(getContext() == null) return 0;
        JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
        if(keyboard == null) return 0;

        // Matches the layout choice: 12 keys or fewer use 4 columns and more use 6, so for example
        // 8 keys fill 2 rows of 4.
        return keyboard.length() <= 12 ? 4 : 6;
    }

    @NotNull
    public static KeyboardFragment newInstance() {
        return new KeyboardFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is created before the early returns so onCreateView always has one. The used
        // and animated arrays stay null when there is no keyboard, and getItemCount then reports
        // 0, so nothing is bound.
        adapter = new KeyboardAdapter();

        if(getContext() == null) return;
        JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
        if(keyboard == null) return;
        used = new boolean[keyboard.length()];
        animated = new boolean[keyboard.length()];
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recycler_view);

        // The grid never scrolls, so every key must fit inside the chosen layout.
        recyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), getColumnCount()){
            @Contract(pure = true)
            @Override
            public boolean canScrollVertically() {
                // disable ScrollView
                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        return root;
    }

    /**
     * Reads both arrays from the GAME_HINT broadcast extras, applies tones before kks, then
     * rebinds the whole grid so the marked keys turn invisible.
     */
    private class HintReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] hintTones = intent.getStringArrayExtra("used_tones");
            String[] hintKks = intent.getStringArrayExtra("used_kks");

            useTones(hintTones);
            useKks(hintKks);

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getContext() == null) return;
        if(hintReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(hintReceiver);
            hintReceiver = null;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        if(getContext() == null) return;
        hintReceiver = new HintReceiver();
        IntentFilter hintFilter = new IntentFilter("com.tortaria.game.GAME_HINT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(hintReceiver, hintFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a press starts a drag, and only while Global's isPlayable is set; returning true
        // consumes the press.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if(getContext() == null || !Global.getInstance(getContext()).isPlayable) return false;
            startDrag(v);
            return true;
        }

        return false;
    }

    private void startDrag(@NotNull View v) {
        if(getContext() == null) return;
        // Taking the tag modulo 100 recovers the position, so tag 305 (question 3, position 5)
        // gives 5. This decoding holds only while the keyboard has fewer than 100 keys.
        JSONObject keyInfo = Global.getInstance(getContext()).getCurrentKeyboard().optJSONObject((int) v.getTag() % 100);

        // Tone keys show their tone image while dragged; ACTION_DRAG_ENDED puts the "img" asset
        // back.
        if(keyInfo.optString("type").equals("tone")) {
            ((ImageView) v).setImageDrawable(AppResource.getToneImage(getContext(), keyInfo.optString("value")));
        }
        // API 24 and up use startDragAndDrop with an opaque shadow, and older versions use
        // startDrag. Both pass the dragged view as local state, which onDrag compares against to
        // know which key is moving.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v.startDragAndDrop(null, new View.DragShadowBuilder(v), v, View.DRAG_FLAG_OPAQUE);
        } else {
            v.startDrag(null, new View.DragShadowBuilder(v), v, 0);
        }
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        // Every key is its own drag listener, so all of them see each drag, but only the view
        // matching the local state acts.
        switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:
                // The dragged key hides and counts as used as soon as the drag starts; other keys
                // return false and decline this drag.
                if (v == event.getLocalState()) {
                    v.setVisibility(View.INVISIBLE);
                    int index = (int) v.getTag() % 100; // extract keyboard index
                    used[index] = true;

                    if(listener != null) listener.onDragStart();

                    // Returns true to indicate that the View can accept the dragged data.
                    return true;
                } else return false;

            case DragEvent.ACTION_DRAG_ENDED:
                if(v == event.getLocalState()) {
                    if(getContext() == null) return true;
                    int index = (int) v.getTag() % 100; // extract keyboard index
                    JSONObject keyInfo = Global.getInstance(getContext()).getCurrentKeyboard().optJSONObject(index);
                    if(keyInfo.optString("type").equals("tone")) {
                        ((ImageView) v).setImageDrawable(AppResource.getDrawableFromAssets(getContext(), keyInfo.optString("img")));
                    }
                    // getResult is true only if a drop target accepted the key. A failed drop
                    // therefore marks the key unused again, shows it and plays the wrong-drag
                    // sound.
                    used[index] = event.getResult();
                    if(!event.getResult()) {
                        v.setVisibility(View.VISIBLE);
                        Global.getInstance(v.getContext()).playSound(R.raw.wrong_drag_sound);
                    }
                }
                break;
            case DragEvent.ACTION_DROP:
                if(v == event.getLocalState()) {
                    // A key dropped on itself becomes visible again, and the drop is refused so
                    // the key stays unused.
                    v.setVisibility(View.VISIBLE);
                    return false;
                }
                break;

            default:
                break;
        }
        return true;
    }

    private class KeyboardAdapter extends RecyclerView.Adapter<KeyboardHolder> {

        @NonNull
        @Override
        public KeyboardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new KeyboardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.keyboard_block, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull KeyboardHolder holder, int position) {
            if(getContext() == null) return;
            Global global = Global.getInstance(getContext());
            JSONArray keyboard = global.getCurrentKeyboard();
            if(keyboard == null) return;

            // Visibility always follows used, so a rebind after a hint or a failed drop shows the
            // current state.
            holder.ivBlock.setVisibility(used[position] ? View.INVISIBLE : View.VISIBLE);

            holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), keyboard.optJSONObject(position).optString("img")));

            // play appear animation once for blocks still on the keyboard
            if(!animated[position] && !used[position]) {
                // Marking animated after starting keeps later rebinds from replaying the
                // animation, even when a key comes back after a failed drop.
                holder.ivBlock.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.keyboard_appear));
                animated[position] = true;
            }

            // get question index from global and sync it to tag so that Dragging action can grab
            // it from tag later
            holder.ivBlock.setTag(position + global.questionIndex * 100);
            // The listeners and tag are set on every bind because holders are reused across
            // positions.
            holder.ivBlock.setOnTouchListener(KeyboardFragment.this);
            holder.ivBlock.setOnDragListener(KeyboardFragment.this);
        }

        @Override
        public int getItemCount() {
            if(getContext() == null) return 0;
            JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
            return keyboard == null ? 0 : keyboard.length();
        }
    }

    private class KeyboardHolder extends RecyclerView.ViewHolder {
        private ImageView ivBlock;

        private KeyboardHolder(@NonNull View itemView) {
            super(itemView);
            ivBlock = itemView.findViewById(R.id.iv_block);
        }
    }

    /**
     * Callback for the owner of this fragment; only the start of a drag is reported.
     */
    public interface KeyboardListener {
        void onDragStart();
    }
}
