// Stand-in for the support library's FragmentPagerAdapter over android.app.FragmentManager: makes each page's fragment.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter {

    private final FragmentManager fragmentManager;

    public FragmentPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public abstract Fragment getItem(int position);

    public abstract int getCount();

    public CharSequence getPageTitle(int position) {
        return null;
    }

    /** Shows the page's fragment inside the container, replacing the one shown before. */
    public void instantiateItem(ViewGroup container, int position) {
        // Replaces and commits at once; the library adds by tag, committing in finishUpdate.
        fragmentManager.beginTransaction().replace(container.getId(), getItem(position)).commit();
    }
}
