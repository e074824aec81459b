/*
 * Builds the current word as a row of letter images in a ConstraintLayout, in code, each time the
 * view is created. showWord reads the word and display flags from the Global singleton and makes
 * one ImageView per letter. It splices four spacers around each bordered run, puts a stretched
 * border background behind each run, and chains all views from start to end.
 */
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
    /**
     * Holds the inflated layout; showWord clears and refills it, so onCreateView must set it
     * before calling showWord.
     */
    private ConstraintLayout container;
    @NotNull
    public static WordFragment newInstance() {
        return new WordFragment();
    }

    /**
     * The checkpoint setting wins: alphabet_mode "capital" gives true and "lowercase" gives false.
     * With no checkpoint, or any other mode value, the global case flag decides; without a context
     * the answer is false.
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
        container.removeAllViews();

        if(getContext()==null) return;
        JSONObject currentWord = Global.getInstance(getContext()).getCurrentWord();
        if(currentWord==null) return;

        boolean isRedVowels = Global.getInstance(getContext()).isRedVowels();
        boolean isUppercase = isUppercase();

        ConstraintSet cs = new ConstraintSet();
        JSONArray letters;
        // Letter set "r" is used when red vowels are on and "b" otherwise; each set holds separate
        // uppercase and lowercase arrays.
        if(isRedVowels)
            letters = currentWord.optJSONObject("r").optJSONArray(isUppercase?"uppercase":"lowercase");
        else
            letters = currentWord.optJSONObject("b").optJSONArray(isUppercase?"uppercase":"lowercase");

        ArrayList<View> viewsArray = new ArrayList<View>();

        for(int i=0; i< letters.length(); i++){
            JSONObject letter = letters.optJSONObject(i);

            boolean red = false;
            // A letter turns red only when its color is "r" and red vowels are on, so letters from
            // the "b" set never turn red.
            if(letter.optString("color").equals("r") && isRedVowels)
                red = true;
            String text = letter.optString("text");

            ImageView iv = new ImageView(getContext());
            // Letters use ids from 100, spacers from 1000 and border backgrounds from 2000, which
            // keeps the ConstraintSet targets apart.
            iv.setId(i+100);
            iv.setTag("word");
            iv.setImageDrawable(AppResource.getWordImage(getContext(), text, red, isUppercase));
            iv.setAdjustViewBounds(true);

            viewsArray.add(iv);
        }

        JSONArray border = currentWord.optJSONArray("word_border");
        if( border!=null ){
            int prevCount=0;
            for(int i=0; i< border.length(); i++){
                // Each entry is "from,count", a run of count letters starting at letter index
                // from; entries with fewer than two comma parts are skipped.
                String[] arr = border.optString(i).split(",");
                if( arr.length < 2 )
                    continue;
                int from = Integer.valueOf(arr[0]);
                int count = Integer.valueOf(arr[1]);
                View outerStart = new View(getContext());
                View innerStart = new View(getContext());
                View innerEnd = new View(getContext());
                View outerEnd = new View(getContext());
                int baseid = i*4+1000;
                outerStart.setId(baseid+0);
                innerStart.setId(baseid+1);
                innerEnd.setId(baseid+2);
                outerEnd.setId(baseid+3);
                outerStart.setTag("space_out");
                innerStart.setTag("space_in");
                innerEnd.setTag("space_in");
                outerEnd.setTag("space_out");
                // Every earlier border added four spacers, so prevCount*4 turns a letter index
                // into a list position; this needs entries in ascending, non-overlapping order.
                // Example: five letters and "1,3" give L0, outerStart, innerStart, L1, L2, L3,
                // innerEnd, outerEnd, L4, because innerEnd lands at 1+0+3+2=6 once the first two
                // spacers are in.
                viewsArray.add(from+prevCount*4,       outerStart);
                viewsArray.add(from+prevCount*4+1,     innerStart);
                viewsArray.add(from+prevCount*4+count+2, innerEnd);
                viewsArray.add(from+prevCount*4+count+3, outerEnd);
                prevCount++;

                View v = new View(getContext());
                v.setBackgroundResource(R.drawable.word_border);
                v.setId(i+2000);
                // Added before the letters, so the border is drawn beneath them. It stretches from
                // the start of the inner spacer innerStart to the end of innerEnd.
                container.addView(v);
                cs.constrainWidth(v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                cs.constrainHeight(  v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                cs.connect(v.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                cs.connect(v.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
                cs.connect(v.getId(), ConstraintSet.START, innerStart.getId(), ConstraintSet.START);
                cs.connect(v.getId(), ConstraintSet.END, innerEnd.getId(), ConstraintSet.END);
            }
        }
        int[] ids = new int[viewsArray.size()];

        for(int i=0; i<viewsArray.size(); i++){
            View v = viewsArray.get(i);
            cs.constrainHeight(  v.getId(), ConstraintSet.MATCH_CONSTRAINT);

            cs.connect(v.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            cs.connect(v.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            String tag = (String) v.getTag();
            // Spacers take their width from the row height through a dimension ratio, so the gaps
            // scale with letter size. Letters tagged "word" fall to the default case and get
            // wrap-content width.
            switch (tag){
                case "space_out":
                    cs.constrainWidth(   v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                    cs.setDimensionRatio(v.getId(), "W,0.1");
                    break;
                case "space_in":
                    cs.constrainWidth(   v.getId(), ConstraintSet.MATCH_CONSTRAINT);
                    cs.setDimensionRatio(v.getId(), "W,0.15");
                    break;
                default:
                    cs.constrainWidth(   v.getId(), ConstraintSet.WRAP_CONTENT);
                    break;
            }
            ids[i] = v.getId();
            container.addView(v);
        }
        // A single view is centred between the parent edges, since a chain needs at least two
        // widgets.
        if(ids.length == 1) {
            cs.connect(ids[0], ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            cs.connect(ids[0], ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        }
        else{
            // The packed chain keeps letters and spacers together as one centred group, ordered
            // from start to end so it follows RTL.
            cs.createHorizontalChainRtl(ConstraintSet.PARENT_ID, ConstraintSet.START,
                    ConstraintSet.PARENT_ID, ConstraintSet.END, ids, null, ConstraintSet.CHAIN_PACKED);
        }
        cs.applyTo(container);
    }
}
