// Stand-in for PagerSlidingTabStrip: a row of tabs with the pager adapter's page titles; a tab tap selects that page.
package com.astuetz;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A LinearLayout with no indicator or underline, while the library's strip is a
 * HorizontalScrollView that scrolls to and marks the current tab.
 */
public class PagerSlidingTabStrip extends LinearLayout {

    private Typeface typeface;
    private int typefaceStyle;
    private int textSize = 12;
    private int textColor = 0xFF666666;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** One tab per page of the pager's adapter, which must be set first. */
    public void setViewPager(final ViewPager pager) {
        removeAllViews();
        // A pager with no adapter gives a NullPointerException here, where the library throws
        // IllegalStateException.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        restyle();
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.typefaceStyle = style;
        restyle();
    }

    /** Size in pixels. */
    public void setTextSize(int textSizePx) {
        this.textSize = textSizePx;
        restyle();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        restyle();
    }

    private void restyle() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setTypeface(typeface, typefaceStyle);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setTextColor(textColor);
        }
    }
}
