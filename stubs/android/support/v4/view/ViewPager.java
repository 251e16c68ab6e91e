// Stand-in for the support library's ViewPager: shows the current page's fragment inside itself (no swiping).
package android.support.v4.view;

import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private FragmentPagerAdapter adapter;
    private OnPageChangeListener listener;
    private int current;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(FragmentPagerAdapter adapter) {
        this.adapter = adapter;
        current = 0;
        if (getId() == NO_ID) setId(generateViewId());
        if (adapter != null && adapter.getCount() > 0) adapter.instantiateItem(this, 0);
    }

    public FragmentPagerAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    /** Shows that page and tells the listener, when it is another page. */
    public void setCurrentItem(int item) {
        // Ignores out-of-range items; the library clamps them to the first or last page.
        if (adapter == null || item == current || item < 0 || item >= adapter.getCount()) return;
        current = item;
        adapter.instantiateItem(this, item);
        // Only onPageSelected is called; the library also reports scroll progress and state.
        if (listener != null) listener.onPageSelected(item);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }
}
