/*
 * Pages through full-size card images from the Global bag list in a ViewPager, opening at a
 * position passed in the fragment arguments. Left and right arrow buttons move one page at a time
 * and are hidden at the first and last page. updateArrowBtns runs from onPageSelected, and it runs
 * once directly from onCreateView when no page change will fire. Each page is an image view whose
 * drawable is the entry's "big_pic" asset.
 */
package com.tortaria.game;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tortaria.game.fragments.ArgumentFragment;
import com.tortaria.game.libs.AppResource;

public class CardSlideFragment extends ArgumentFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * This key is written by newInstance and read back in loadArguments.
     */
    private static final String ARG_INITIAL_POSITION = "initial_position";
    private CardAdapter adapter;
    /**
     * Stays zero when no arguments are set.
     */
    private int initialPosition;
    private ImageButton btnTurnLeft, btnTurnRight;
    private ViewPager cardPager;

    @Override
    public void loadArguments() {
        super.loadArguments();

        if (getArguments() != null) {
            initialPosition = getArguments().getInt(ARG_INITIAL_POSITION);
        }
    }

    public static CardSlideFragment newInstance(int initialPosition) {
        CardSlideFragment fragment = new CardSlideFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INITIAL_POSITION, initialPosition);
        fragment.setArguments(args);
        return fragment;
    }

    public CardSlideFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new CardAdapter();
    }

    private void updateArrowBtns() {
        // Example with 4 cards: on page 0 only the right arrow shows, on page 3 only the left
        // arrow shows, and on pages 1 and 2 both show. With a single card both arrows are hidden.
        btnTurnLeft.setVisibility(cardPager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);
        btnTurnRight.setVisibility(cardPager.getCurrentItem() == adapter.getCount()-1 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_card_slide, container, false);

        btnTurnLeft = v.findViewById(R.id.btn_turn_left);
        btnTurnRight = v.findViewById(R.id.btn_turn_right);
        btnTurnLeft.setOnClickListener(this);
        btnTurnRight.setOnClickListener(this);

        cardPager = v.findViewById(R.id.card_pager);
        cardPager.setAdapter(adapter);
        cardPager.addOnPageChangeListener(this);

        // setCurrentItem only triggers onPageSelected when the page actually changes
        if (initialPosition == cardPager.getCurrentItem()) {
            updateArrowBtns();
        } else {
            cardPager.setCurrentItem(initialPosition);
        }
        return v;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateArrowBtns();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_turn_left:
                // An arrow pointing past the end is invisible and cannot be clicked, so the new
                // index stays within the pages.
                cardPager.setCurrentItem(cardPager.getCurrentItem() - 1);
                break;
            case R.id.btn_turn_right:
                cardPager.setCurrentItem(cardPager.getCurrentItem() + 1);
                break;
            default:
                break;
        }
    }

    private class CardAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The page count follows the Global bag list size each time the pager asks.
            if (getContext() == null) {
                return 0;
            }

            return Global.getInstance(getContext()).bagList.length();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.card_pager_image, container, false);
            container.addView(v);
            ((ImageView)v.findViewById(R.id.iv_card)).setImageDrawable(
                    AppResource.getDrawableFromAssets(
                    getContext(),
                    Global.getInstance(getContext()).bagList.optJSONObject(position).optString("big_pic")));
            // The page view itself serves as the page key. isViewFromObject matches it by identity
            // and destroyItem removes it from the container.
            return v;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
