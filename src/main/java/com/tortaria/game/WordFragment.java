package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.tortaria.game.libs.AppResource;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class WordFragment extends Fragment {
    private ConstraintLayout container;
    @NotNull
    public static WordFragment newInstance() {
        return new WordFragment();
    }

    /**
     * Alphabet case for this word; the checkpoint's "alphabet_mode" wins when it is "capital" or
     * "lowercase", and any other value falls back to the global setting.
     */
    private boolean isUppercase(){
        if( getContext()==null) return false;
        JSONObject checkpointInfo = Global.getInstance(getContext()).checkpointInfo;
        if( checkpointInfo==null )
            return Global.getInstance(getContext()).isUppercase();
        String mode = checkpointInfo.optJSONObject("body").optString("alphabet_mode");
        switch (mode){
            case "capital": return true;
            case "lowercase": return false;
        }
        return Global.getInstance(getContext()).isUppercase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (ConstraintLayout) inflater.inflate(R.layout.fragment_word, container, false);
        showWord();
        return this.container;
    }

    private void showWord(){
        // Cleared before the early returns, so a missing context or current word leaves the
        // container empty rather than showing the previous word.
        container.removeAllViews();

        if(getContext()==null) return;
        JSONObject currentWord = Global.getInstance(getContext()).getCurrentWord();
        if(currentWord==null) return;

        boolean isRedVowels = Global.getInstance(getContext()).isRedVowels();
        boolean isUppercase = isUppercase();

        ConstraintSet cs = new ConstraintSet();
        JSONArray disabledArray;
        // The "r" and "b" variants hold the letter list for red-vowel and plain spelling, each
        // split into "uppercase" and "lowercase".
        if(isRedVowels)
            disabledArray = currentWord.optJSONObject("r").optJSONArray(isUppercase?"uppercase":"lowercase");
        else
            disabledArray = currentWord.optJSONObject("b").optJSONArray(isUppercase?"uppercase":"lowercase");

        ArrayList<View> viewsArray = new ArrayList<View>();

        for(int i=0; i< disabledArray.length(); i++){
            JSONObject disableObj = disabledArray.optJSONObject(i);

            boolean red = false;
            // A letter is drawn red only if it is marked "r" and red vowels are on.
            if(disableObj.optString("color").equals("r") && isRedVowels)
                red = true;
            String text = disableObj.optString("text");

            ImageView iv = new ImageView(getContext());
            // Letter ids start at 100, spacers at 1000 and border backgrounds at 2000, so the
            // three kinds never share an id.
            iv.setId(i+100);
            iv.setTag("word");
            iv.setImageDrawable(AppResource.getWordImage(getContext(), text, red, isUppercase));
            iv.setAdjustViewBounds(true);

            viewsArray.add(iv);
        }

        // Each entry reads "from,count" in letter positions. Entries with fewer than two parts are
        // skipped.
        JSONArray border = currentWord.optJSONArray("word_border");
        if( border!=null ){
            int prevCount=0;
            for(int i=0; i< border.length(); i++){
                String str = border.optString(i);
                String[] arr = str.split(",");
                if( arr.length < 2 )
                    continue;
                int from = Integer.valueOf(arr[0]);
                int count = Integer.valueOf(arr[1]);
                View v1 = new View(getContext());
                View v2 = new View(getContext());
                View v3 = new View(getContext());
                View v4 = new View(getContext());
                int baseid = i*4+1000;
                v1.setId(baseid+0);
                v2.setId(baseid+1);
                v3.setId(baseid+2);
                v4.setId(baseid+3);
                v1.setTag("space_out");
                v2.setTag("space_in");
                v3.setTag("space_in");
                v4.setTag("space_out");
                // Each earlier border added four views, so prevCount*4 moves letter index "from"
                // to its list position. Borders must be listed in ascending, non-overlapping
                // order. With letters L0..L3 and "1,2": L0,out,in,L1,L2,in,out,L3.
                viewsArray.add(from+prevCount*4,       v1);
                viewsArray.add(from+prevCount*4+1,     v2);
                viewsArray.add(from+prevCount*4+count+2, v3);
                viewsArray.add(from+prevCount*4+count+3, v4);
                prevCount++;

                View v = new View(getContext());
                v.setBackgroundResource(R.drawable.word_border);
                v.setId(i+2000);
                // Added before the letters, so the border is drawn beneath them. It stretches from
                // the start of the inner spacer v2 to the end of v3.
                container.addView(v);
                cs.constrainWidth(v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                cs.constrainHeight(  v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                cs.connect(v.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                cs.connect(v.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                cs.connect(v.getId(), ConstraintSet.START, v2.getId(), ConstraintSet.START);
                cs.connect(v.getId(), ConstraintSet.END, v3.getId(), ConstraintSet.END);
            }
        }
        int[] ids = new int[viewsArray.size()];

        for(int i=0; i<viewsArray.size(); i++){
            View v = viewsArray.get(i);
            cs.constrainHeight(  v.getId(), ConstraintSet.MATCH_CONSTRAINT);

            cs.connect(v.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            cs.connect(v.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            String tag = (String) v.getTag();
            switch (tag){
                case "space_out":
                    cs.constrainWidth(   v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                    // Width is height × 0.1, so spacers scale with the row height. Inner spacers
                    // use 0.15.
                    cs.setDimensionRatio(v.getId(), "W,0.1");
                    break;
                case "space_in":
                    cs.constrainWidth(   v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                    cs.setDimensionRatio(v.getId(), "W,0.15");
                    break;
                default:
                    // Letters fill the height, and adjustViewBounds then sets their width from the
                    // image aspect ratio.
                    cs.constrainWidth(   v.getId(), ConstraintSet.WRAP_CONTENT);
                    break;
            }
            ids[i] = v.getId();
            container.addView(v);
        }
        // A chain needs at least two views, so a single view is centred directly.
        if(ids.length == 1) {
            cs.connect(ids[0], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            cs.connect(ids[0], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        }
        else{
            // A packed RTL-aware chain keeps the word together and centred, with letters running
            // in the layout direction.
            cs.createHorizontalChainRtl(ConstraintSet.PARENT_ID, ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, ids, null, ConstraintSet.CHAIN_PACKED);
        }
        cs.applyTo(container);
    }
}
