// Stand-in for the support library's DrawerLayout: content plus a start-side drawer child shown or hidden on request.
package android.support.v4.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    /**
     * Only opened and closed are here; the library's listener also has onDrawerSlide and
     * onDrawerStateChanged.
     */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The drawer starts closed. */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) child.setVisibility(GONE);
    }

    private static boolean isDrawer(View child) {
        return child.getLayoutParams() instanceof LayoutParams
                && (((LayoutParams) child.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    /** The start-side drawer child, or null. */
    public View getDrawerView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) return getChildAt(i);
        }
        return null;
    }

    /** Shadow drawable: not drawn here. */
    public void setDrawerShadow(int shadowDrawable, int gravity) {
    }

    /** Opens the drawer; the listener hears of it once the main looper runs, as after the slide. */
    public void openDrawer(View drawerView) {
        set(drawerView, true);
    }

    /** Closes the drawer. */
    public void closeDrawer(View drawerView) {
        set(drawerView, false);
    }

    /** Whether the drawer is open. */
    public boolean isDrawerOpen(View drawerView) {
        return drawerView != null && drawerView.getVisibility() == VISIBLE;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    private void set(final View drawerView, final boolean open) {
        if (drawerView == null || isDrawerOpen(drawerView) == open) return;
        // Toggles visibility at once; the library slides the drawer.
        drawerView.setVisibility(open ? VISIBLE : GONE);
        drawerView.bringToFront();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (open) listener.onDrawerOpened(drawerView);
                else listener.onDrawerClosed(drawerView);
            }
        });
    }
}
