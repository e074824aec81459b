/*
 * Table row layout that sizes its content text relative to its tag text, scaled by a factor read
 * from the table_content_text_size dimension resource.
 */
package com.tortaria.game.views.recycler_table;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tortaria.game.R;
import com.tortaria.game.libs.AppResource;

public class TableRow extends ConstraintLayout {
    public TableRow(Context context) {
        super(context);
    }

    public TableRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TableRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Skipping unchanged layouts avoids resetting the text size on every pass.
        if (!changed) {
            return;
        }

        TextView tvTag = findViewById(R.id.tv_table_tag);
        TextView tvContent = findViewById(R.id.tv_table_content);
        // For example, a 40 px tag with a factor of 0.75 gives 30 px content text.
        tvContent.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                tvTag.getTextSize() * AppResource.getFloatFromRes(getContext(), R.dimen.table_content_text_size)
        );
    }
}
