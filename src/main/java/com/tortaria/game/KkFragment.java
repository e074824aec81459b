/*
 * Shows a question's columns as a horizontal grid of blocks that the player fills by dragging
 * keyboard keys onto them, and decides when every block is answered. Column data comes from
 * Global's current kk array and keys from its current keyboard; each column has one or two rows,
 * and in two-row grids the even-indexed top block holds the tone. onDrag asks canPutIn whether a
 * key fits, records accepted keys in attachedKeys, and isBlockFinished judges each block from
 * answered flags, hintedBlocks and attached keys. hint marks random unfinished blocks and
 * broadcasts what it revealed. attachedKeys and hintedBlocks are only allocated in onCreate
 * outside game missions, so that call must come before any drag or hint.
 */
package com.tortaria.game;

import android.content.Intent;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortaria.game.libs.AppResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class KkFragment extends Fragment implements View.OnDragListener {

    /**
     * Local broadcast sent by hint; its two string-array extras carry the tones and kk values that
     * the hint revealed.
     */
    static final String ACTION_GAME_HINT = "com.tortaria.game.GAME_HINT";
    static final String ARG_USED_TONES = "used_tones";
    static final String ARG_USED_KKS = "used_kks";

    private static final int COLUMN_TYPE_UNKNOWN = 0;
    private static final int COLUMN_TYPE_SPLIT_LINE = 1;
    private static final int COLUMN_TYPE_KK_ONLY = 2;
    private static final int COLUMN_TYPE_KK_AND_TONE = 3;
    /**
     * Overlay image views in a kk block; the i-th attached key's element image is drawn on the
     * i-th layer, so parts of a combined kk stack in drop order.
     */
    private static final int[] LAYER_ID = {R.id.iv_layer_1, R.id.iv_layer_2, R.id.iv_layer_3, R.id.iv_layer_4};

    private KkAdapter adapter;
    public boolean   enabled = true;
    /**
     * One list per block, indexed like adapter positions, holding the keyboard indices dropped on
     * that block in drop order.
     */
    private ArrayList<ArrayList<Integer>> attachedKeys;
    /**
     * Per-block flag set by hint; a flagged block counts as finished regardless of attached keys.
     */
    private boolean[] hintedBlocks;
    public  KkEventListener listener;

    /**
     * Scans every block, columns times rows, and stops at the first unfinished one. Without a
     * context or current kk it reports finished.
     */
    boolean isQuestionFinished() {
        if (getContext() == null) {
            return true;
        }

        JSONArray kk = Global.getInstance(getContext()).getCurrentKk();
        if (kk == null) {
            return true;
        }

        for (int i = 0; i < kk.length() * getRowCount(); i++) {
            if (!isBlockFinished(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * A negative num hints every candidate block, and zero hints nothing. An empty or null
     * hintKkTypes keeps every kk block out of the candidates. If hintTone is also false there is
     * nothing to pick, so the method returns early.
     */
    public void hint(int num, ArrayList<String> hintKkTypes, boolean hintTone) {
        if (num == 0) {
            return;
        }
        if (getContext() == null) {
            return;
        }

        boolean noKkTypes = (hintKkTypes == null || hintKkTypes.isEmpty());
        if (noKkTypes && !hintTone) {
            return;
        }
        Global global = Global.getInstance(getContext());
        JSONArray currentKk = global.getCurrentKk();
        if (currentKk == null) {
            return;
        }
        int rowCount = getRowCount();
        if (rowCount == 0) {
            return;
        }

        ArrayList<Integer> candidates = new ArrayList<>();
        for (int colIndex = 0; colIndex < currentKk.length(); colIndex++) {
            int columnType = getColumnType(colIndex);
            if (columnType == COLUMN_TYPE_UNKNOWN || columnType == COLUMN_TYPE_SPLIT_LINE) {
                continue;
            }
            // Blocks are laid out column by column. For rowCount 2 and column 3 the tone block is
            // 6 and the kk block is 7. For rowCount 1 both are 3, but the tone index is only used
            // for KK_AND_TONE columns, which force rowCount to 2.
            int toneBlockIdx = colIndex * rowCount;
            int kkBlockIdx = (colIndex + 1) * rowCount - 1;
            boolean isTonePossibleValid = columnType == COLUMN_TYPE_KK_AND_TONE;
            isTonePossibleValid = isTonePossibleValid && hintTone && !isBlockFinished(toneBlockIdx);
            boolean isKkPossibleValid = !noKkTypes && !isBlockFinished(kkBlockIdx);
            if (isTonePossibleValid) {
                candidates.add(toneBlockIdx);
            }
            if (isKkPossibleValid) {
                JSONArray kkTypes = currentKk.optJSONObject(colIndex).optJSONArray("kk_type");
                Set<String> kkTypeSet = new HashSet<>();
                for (int i = 0; i < kkTypes.length(); i++) {
                    kkTypeSet.add(kkTypes.optString(i));
                }
                // A kk block is a candidate only if one of its kk_type values is in hintKkTypes.
                kkTypeSet.retainAll(new HashSet<>(hintKkTypes));
                if (!kkTypeSet.isEmpty()) {
                    candidates.add(kkBlockIdx);
                }
            }
        }
        // Shuffling before taking the first actualNum entries makes the hinted blocks a random
        // subset.
        Collections.shuffle(candidates);

        int actualNum;
        // With num 3 and five candidates three blocks are hinted; with num 3 and two candidates
        // both are; a negative num takes all.
        if (num < 0 || candidates.size() < num) {
            actualNum = candidates.size();
        } else {
            actualNum = num;
        }

        if (actualNum == 0) {
            return;
        }

        ArrayList<String> hintedTones  = new ArrayList<>();
        ArrayList<String> hintedKks = new ArrayList<>();
        for (int i = 0; i < actualNum; i++) {
            int blockIdx = candidates.get(i);
            hintedBlocks[blockIdx] = true;
            // Same parity rule as the adapter: even indexes are tone blocks only in a two-row
            // grid.
            boolean isTone = rowCount != 1 && blockIdx % 2 == 0;

            JSONObject curKk = currentKk.optJSONObject(blockIdx / rowCount);
            if (isTone) {
                hintedTones.add(curKk.optString("tone"));
            } else if (curKk.optInt("kk_is_combination") == 1 && curKk.optString("answer_mode").equals("combine")) {
                // Only the first combination is revealed, and elements already attached to the
                // block are left out, so the broadcast lists just the newly revealed parts.
                JSONArray elementArray = curKk.optJSONArray("kk_element_code_array").optJSONArray(0);

                for (int j = 0; j < elementArray.length(); j++) {
                    if (attachListContainsValues(blockIdx, new String[]{elementArray.optString(j)}, false)) {
                        continue;
                    }
                    hintedKks.add(elementArray.optString(j));
                }
            } else {
                hintedKks.add(curKk.optString("kk"));
            }
        }
        // Rebinding redraws the hinted blocks in their finished form.
        adapter.notifyDataSetChanged();
        Intent intent = new Intent(ACTION_GAME_HINT);
        intent.putExtra(ARG_USED_TONES, hintedTones.toArray(new String[0]));
        intent.putExtra(ARG_USED_KKS, hintedKks.toArray(new String[0]));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

        // A hint can complete the last open blocks, so the pass check runs here as well as after a
        // drop.
        if (isQuestionFinished()) {
            if (listener != null) {
                listener.onQuestionPassed();
            }
        }
    }

    /**
     * Maps which images a column has to its type: neither image is UNKNOWN, tone_img alone is a
     * split line, kk_img alone is KK_ONLY, both is KK_AND_TONE.
     */
    private int getColumnType(int colIdx) {
        if (getContext() == null) {
            return COLUMN_TYPE_UNKNOWN;
        }

        JSONArray currentKk = Global.getInstance(getContext()).getCurrentKk();
        if (currentKk == null) {
            return COLUMN_TYPE_UNKNOWN;
        }

        JSONObject curKkJson = currentKk.optJSONObject(colIdx);
        if (curKkJson == null) {
            return COLUMN_TYPE_UNKNOWN;
        }

        String kkImg = curKkJson.optString("kk_img");
        String toneImg = curKkJson.optString("tone_img");
        if (kkImg.isEmpty()) {
            if (toneImg.isEmpty()) {
                return COLUMN_TYPE_UNKNOWN;
            } else {
                return COLUMN_TYPE_SPLIT_LINE;
            }
        } else {
            if (toneImg.isEmpty()) {
                return COLUMN_TYPE_KK_ONLY;
            } else {
                return COLUMN_TYPE_KK_AND_TONE;
            }
        }
    }

    /**
     * True when every value in values matches the value of some key attached to the block whose
     * type agrees with containsTone (tone keys versus all others). For values a and b with
     * attached non-tone keys a, b and c the result is true; with only a attached it is false. An
     * empty attach list is always false; without a context the result is true.
     */
    private boolean attachListContainsValues(int blockIdx, String[] values, boolean containsTone) {
        ArrayList<Integer> attachList = attachedKeys.get(blockIdx);
        if (attachList.isEmpty()) {
            return false;
        }

        if (getContext() == null) {
            return true;
        }

        JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();
        if (keyboard == null) {
            return false;
        }

        for (String value : values) {
            boolean found = false;
            for (int attachKey : attachList) {
                JSONObject keyInfo = keyboard.optJSONObject(attachKey);
                boolean isTone = keyInfo.optString("type").equals("tone");
                if (isTone != containsTone) {
                    continue;
                }
                if (keyInfo.optString("value").equals(value)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    /**
     * A block is finished when it needs no input, its column is already answered, it was hinted,
     * or its attached keys hold the answer. Tone blocks need a tone key equal to the column's
     * tone; kk blocks need a key equal to kk itself or, for combined kks, every element of any one
     * combination.
     */
    private boolean isBlockFinished(int blockIdx) {
        if (getContext() == null) {
            return true;
        }

        Global global = Global.getInstance(getContext());

        // In a game mission every block counts as finished, so attachedKeys and hintedBlocks, which
        // are not allocated then, are never read.
        if (global.isGameMission()) {
            return true;
        }

        //Total number of rows
        int rowCount = getRowCount();
        if (rowCount == 0) {
            return true;
        }

        //The No. of The KK block
        int colIdx = blockIdx / rowCount;
        //If it is 2-row KK, boolean of whether this block is front row
        boolean isToneBlock = rowCount == 2 && blockIdx % 2 == 0;
        //The content of that column
        int columnType = getColumnType(colIdx);
        if (columnType == COLUMN_TYPE_UNKNOWN || columnType == COLUMN_TYPE_SPLIT_LINE) {
            return true;
        }

        JSONObject kkElement = global.getCurrentKk().optJSONObject(colIdx);
        String kk = kkElement.optString("kk");

        if (isToneBlock) {
            if (columnType == COLUMN_TYPE_KK_ONLY) {
                return true;
            }
            if (kkElement.optInt("tone_answered") == 1) {
                return true;
            }
            if (hintedBlocks[blockIdx]) {
                return true;
            }

            return attachListContainsValues(blockIdx, new String[]{kkElement.optString("tone")}, true);
        } else {
            if (kkElement.optInt("kk_answered") == 1) {
                return true;
            }
            if (hintedBlocks[blockIdx]) {
                return true;
            }

            //Whether the current attach list contains the character
            if (attachListContainsValues(blockIdx, new String[]{kk}, false)) {
                return true;
            }

            if (kkElement.optInt("kk_is_combination") != 1) {
                return false;
            }

            // Element order is not checked here, only that each element of some combination is
            // attached.
            JSONArray combinations = kkElement.optJSONArray("kk_element_code_array");
            for (int i = 0; i < combinations.length(); i++) {
                // traverse all possible combination of this kk

                JSONArray curCombination = combinations.optJSONArray(i);
                String[] values = new String[curCombination.length()];
                for (int j = 0; j < values.length; j++) {
                    values[j] = curCombination.optString(j);
                }
                if (attachListContainsValues(blockIdx, values, false)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Decides whether the dragged key may be dropped on the block: play must be allowed and the
     * block unfinished. Tone blocks take only the tone key equal to the column's tone, and kk
     * blocks never take tone keys.
     */
    private boolean canPutIn(int keyIdx, int blockIdx) {
        if (getContext() == null) {
            return false;
        }

        Global global = Global.getInstance(getContext());
        if (!global.isPlayable) {
            return false;
        }
        if (isBlockFinished(blockIdx)) {
            return false;
        }

        //Total number of rows
        int rowCount = getRowCount();
        //The No. of The KK block
        int colIdx = blockIdx / rowCount;
        //If it is 2-row KK, boolean of whether this block is front row
        boolean isToneBlock = rowCount != 1 && blockIdx % 2 == 0;

        JSONObject curKk = global.getCurrentKk().optJSONObject(colIdx);
        JSONArray keyboard = global.getCurrentKeyboard();

        JSONObject keyInfo = keyboard.optJSONObject(keyIdx);
        if (isToneBlock) {
            return keyInfo.optString("type").equals("tone")
                    && curKk.optString("tone").equals(keyInfo.optString("value"));
        } else {
            if (keyInfo.optString("type").equals("tone")) {
                return false;
            }

            // In combine mode keys must arrive in combination order: the attached keys must equal
            // the start of some combination and the new key its next element. For a combination x,
            // y, z with x already attached, only y is accepted.
            if (curKk.optInt("kk_is_combination") == 1
                    && curKk.optString("answer_mode").equals("combine")) {
                JSONArray combinations = curKk.optJSONArray("kk_element_code_array");

                ArrayList<Integer> attachList = attachedKeys.get(blockIdx);
                for (int combinationIdx = 0; combinationIdx < combinations.length(); combinationIdx++) {
                    JSONArray combinationItem = combinations.optJSONArray(combinationIdx);
                    boolean hit = true;
                    for (int j = 0; j < attachList.size(); j++) {
                        JSONObject attachedKeyInfo = keyboard.optJSONObject(attachList.get(j));
                        if (!attachedKeyInfo.optString("value").equals(combinationItem.optString(j))) {
                            hit = false;
                            break;
                        }
                    }

                    if (hit) {
                        hit = keyInfo.optString("value").equals(combinationItem.optString(attachList.size()));
                    }
                    if (hit) {
                        return true;
                    }
                }
                return false;
            } else {
                // Otherwise only a key whose value equals the whole kk fits.
                return curKk.optString("kk").equals(keyInfo.optString("value"));
            }
        }
    }

    /**
     * Receives onQuestionPassed once onCreate, a hint or a drop finds every block finished.
     */
    public interface KkEventListener {
        void onQuestionPassed();
    }

    /**
     * One item per block; positions follow the block indexing used by the rest of the fragment,
     * and the view type is the layout resource to inflate.
     */
    private class KkAdapter extends RecyclerView.Adapter<KkHolder> {
        @NonNull
        @Override
        public KkHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType is a layout id from getItemViewType, so it is inflated directly.
            return new KkHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull KkHolder holder, int position) {
            // onDrag reads this tag back as the block index of the drop target.
            holder.ivBlock.setTag(position);
            // Holders are recycled, so images left over from another position are cleared before
            // drawing.
            holder.ivBlock.setImageDrawable(null);
            for (ImageView ivLayer : holder.ivLayers) {
                if (ivLayer != null) {
                    ivLayer.setImageDrawable(null);
                }
            }

            JSONArray currentKk = Global.getInstance(holder.ivBlock.getContext()).getCurrentKk();
            if (currentKk == null) {
                return;
            }

            int rowCount = getRowCount();
            boolean isToneBlock = rowCount != 1 && position % 2 == 0;
            int colIdx = position / rowCount;

            int colType = getColumnType(colIdx);

            JSONObject kkInfo = currentKk.optJSONObject(colIdx);
            String tone = kkInfo.optString("tone");
            String kk = kkInfo.optString("kk");
            String kkImg = kkInfo.optString("kk_img");
            String toneImg = kkInfo.optString("tone_img");

            if (colType == COLUMN_TYPE_UNKNOWN) {
                return;
            }

            // A split line column draws its tone_img only in the bottom or single row, leaving the
            // top block empty.
            if (colType == COLUMN_TYPE_SPLIT_LINE) {
                if (!isToneBlock) {
                    holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), toneImg));
                }
                return;
            }

            if (isToneBlock) {
                if (colType == COLUMN_TYPE_KK_ONLY) {
                    return;
                }
                // Game missions show the column images as they are and attach no drag listener, so
                // nothing can be dropped.
                if (Global.getInstance(getContext()).isGameMission()) {
                    holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), toneImg));
                    return;
                }

                holder.ivBlock.setOnDragListener(KkFragment.this);

                // Finished blocks show the answer image; unfinished ones show the placeholder plus
                // any elements attached so far.
                if (isBlockFinished(position)) {
                    holder.ivBlock.setImageDrawable(AppResource.getToneImage(getContext(), tone));
                } else {
                    holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), toneImg));
                }
            } else {
                if (Global.getInstance(getContext()).isGameMission()) {
                    holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), kkImg));
                    return;
                }

                holder.ivBlock.setOnDragListener(KkFragment.this);

                if (isBlockFinished(position)) {
                    holder.ivBlock.setImageDrawable(AppResource.getKkBrick(getContext(), kk));
                } else {
                    holder.ivBlock.setImageDrawable(AppResource.getDrawableFromAssets(getContext(), kkImg));
                    ArrayList<Integer> attachList = attachedKeys.get(position);
                    JSONArray keyboard = Global.getInstance(getContext()).getCurrentKeyboard();

                    // Each attached key is drawn as a part of this kk on its own layer, in drop
                    // order.
                    for (int i = 0; i < attachList.size(); i++) {
                        int keyIdx = attachList.get(i);
                        JSONObject keyInfo = keyboard.optJSONObject(keyIdx);

                        holder.ivLayers[i].setImageDrawable(
                                AppResource.getKkElementImage(getContext(), kk, keyInfo.optString("value")));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            int rowCount = getRowCount();

            if (rowCount == 0) {
                return 0;
            }
            // One item per block: columns times rows.
            return Global.getInstance(getContext()).getCurrentKk().length() * rowCount;
        }

        @Override
        public int getItemViewType(int position) {
            int rowCount = getRowCount();

            if (rowCount == 0) {
                return R.layout.kk_block;
            }
            int colIdx = position / rowCount;
            // Split line columns use the line layout in both rows; all other columns use the
            // regular block layout.
            if (getColumnType(colIdx) == COLUMN_TYPE_SPLIT_LINE) {
                return R.layout.kk_line_block;
            } else {
                return R.layout.kk_block;
            }
        }
    }

    /**
     * Layer views are looked up by id and can be null in a layout without them, which is why
     * binding checks each layer.
     */
    private class KkHolder extends RecyclerView.ViewHolder {
        private ImageView   ivBlock;
        private ImageView[] ivLayers;

        private KkHolder(@NonNull View itemView) {
            super(itemView);
            ivBlock = itemView.findViewById(R.id.iv_block);
            ivLayers = new ImageView[LAYER_ID.length];
            for (int i = 0; i < LAYER_ID.length; i++) {
                ivLayers[i] = itemView.findViewById(LAYER_ID[i]);
            }
        }
    }

    @NotNull
    public static KkFragment newInstance() {
        return new KkFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new KkAdapter();

        if (getContext() == null) {
            return;
        }
        // The per-block state is sized to columns times rows, so its indexes match adapter
        // positions and drag tags.
        if (!Global.getInstance(getContext()).isGameMission()) {
            attachedKeys = new ArrayList<>();
            for (int i = 0; i < Global.getInstance(getContext()).getCurrentKk().length() * getRowCount(); i++) {
                attachedKeys.add(new ArrayList<>());
            }

            hintedBlocks = new boolean[Global.getInstance(getContext()).getCurrentKk().length() * getRowCount()];

            // A question whose columns are all already answered passes at once, but only if
            // listener was set before onCreate runs.
            if (isQuestionFinished()) {
                if (listener != null) {
                    listener.onQuestionPassed();
                }
            }
        }
    }

    /**
     * Returns 2 if any column has both a kk image and a tone image, otherwise 1; 0 means there is
     * no context or no current kk.
     */
    private int getRowCount() {
        if (getContext() == null) {
            return 0;
        }
        JSONArray currentKk = Global.getInstance(getContext()).getCurrentKk();
        if (currentKk == null) {
            return 0;
        }
        for (int i = 0 ; i < currentKk.length(); i++) {
            JSONObject elem = currentKk.optJSONObject(i);
            String kkImg = elem.optString("kk_img");
            String toneImg = elem.optString("tone_img");
            if (!(kkImg.isEmpty() || toneImg.isEmpty())) {
                return 2;
            }
        }
        return 1;
    }

    private int getLayoutId() {
        int rowCount = getRowCount();

        if (rowCount == 0) {
            return R.layout.fragment_kk_2_row_large;
        }

        Global global = Global.getInstance(getContext());
        JSONArray kk = global.getCurrentKk();
        int normalCount = 0;
        for (int i = 0 ; i < kk.length(); i++) {
            JSONObject elem = kk.optJSONObject(i);
            String kkImg = elem.optString("kk_img");
            if (!kkImg.isEmpty()) {
                normalCount++;
            }
        }

        // The large layout is used in game missions, when countryIndex is 2 or more, or when the
        // keyboard has at most 12 keys and the number of columns with a kk image is within the
        // kk_no_shrink_limit resource; otherwise the small one.
        boolean isEnlarge = global.isGameMission() || global.countryIndex >= 2 ||
                (global.getCurrentKeyboard().length() <= 12 &&
                normalCount <= getResources().getInteger(R.integer.kk_no_shrink_limit));

        if (rowCount == 1) {
            return isEnlarge ? R.layout.fragment_kk_1_row_large : R.layout.fragment_kk_1_row_small;
        } else {
            return isEnlarge ? R.layout.fragment_kk_2_row_large : R.layout.fragment_kk_2_row_small;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // With horizontal orientation the spans are rows, so positions fill each column top to
        // bottom, giving the even-tone, odd-kk pattern for two rows.
        recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(), getRowCount(), LinearLayoutManager.HORIZONTAL, false) {
            private boolean enableScroll = false;
            @Override
            @Contract(pure = true)
            public boolean isAutoMeasureEnabled() {
                return false;
            }

            @Override
            @Contract(pure = true)
            public boolean canScrollHorizontally() {
                return enableScroll;
            }

            // Scrolling is briefly enabled because RecyclerView reports a horizontal scroll range
            // only when the layout manager can scroll horizontally. If the content is narrower
            // than the view, children shift by half the gap; for a 1000 px view and 600 px of
            // content the shift is 200 px.
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                enableScroll = true;
                int width = recyclerView.computeHorizontalScrollRange();
                enableScroll = false;
                if (width < recyclerView.getWidth()) {
                    recyclerView.getLayoutManager().offsetChildrenHorizontal((recyclerView.getWidth() - width) / 2);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener after detach keeps later callbacks from reaching the old host.
        listener = null;
    }

    @Override
    public boolean onDrag(View blockView, DragEvent event) {
        if (getContext() == null) {
            return false;
        }

        // The dragged key view carries its position in its tag.
        View keyView = (View) event.getLocalState();
        Global global = Global.getInstance(getContext());
        if (global.isGameMission()) {
            return false;
        }

        if (keyView == null || keyView.getTag() == null) {
            return false;
        }
        // The key tag packs the question index times 100 plus the key index; tag 305 is key 5 of
        // question 3. Keys from another question are rejected.
        int keyQuestionIndex = ((int) keyView.getTag()) / 100;
        if (keyQuestionIndex != global.questionIndex) {
            return false;
        }

        int keyIdx = ((int) keyView.getTag()) % 100;
        int blockIdx = (int) blockView.getTag();

        switch (event.getAction()) {
            //Container drag listener, judge if it can take the char
            case DragEvent.ACTION_DRAG_STARTED:
                // The answer to DRAG_STARTED decides whether this block receives the rest of the
                // drag, so only blocks that canPutIn accepts can take the drop.
                return canPutIn(keyIdx, blockIdx);
            case DragEvent.ACTION_DROP: {
                // While enabled is false a drop is still consumed but leaves the block unchanged.
                if (enabled) {
                    attachedKeys.get(blockIdx).add(keyIdx);
                    adapter.notifyDataSetChanged();
                    if (isQuestionFinished()) {
                        if (listener != null) {
                            listener.onQuestionPassed();
                        }
                    }
                }
                break;
            }
        }
        return true;
    }
}
