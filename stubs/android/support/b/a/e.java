// Stand-in for the support library's FragmentPagerAdapter over android.app.FragmentManager: makes each page's fragment.
package android.support.b.a;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class e {

    private final FragmentManager fragmentManager;

    public e(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /** The page's fragment. */
    public abstract Fragment a(int position);

    /** The page count. */
    public abstract int b();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Shows the page's fragment inside the container, replacing the one shown before. */
    public void instantiateItem(ViewGroup container, int position) {
        fragmentManager.beginTransaction().replace(container.getId(), a(position)).commit();
    }
}
