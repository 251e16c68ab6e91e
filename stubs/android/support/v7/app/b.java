// Stand-in for the support library's ActionBarDrawerToggle: ties the action bar's home item to the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class b implements DrawerLayout.DrawerListener {

    private final DrawerLayout drawerLayout;
    private boolean indicatorEnabled = true;

    public b(Activity activity, DrawerLayout drawerLayout, int openDescription, int closeDescription) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        a(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        b(drawerView);
    }

    /** The drawer opened. */
    public void a(View drawerView) {
    }

    /** The drawer closed. */
    public void b(View drawerView) {
    }

    /** Sync of the indicator with the drawer: no indicator is drawn here. */
    public void a() {
    }

    public void a(Configuration newConfig) {
    }

    /** Toggles the drawer for the home item while the indicator is enabled. */
    public boolean a(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !indicatorEnabled) return false;
        View drawer = drawerLayout.getDrawerView();
        if (drawerLayout.j(drawer)) drawerLayout.i(drawer);
        else drawerLayout.h(drawer);
        return true;
    }

    /** Drawer indicator enabled. */
    public void a(boolean enabled) {
        indicatorEnabled = enabled;
    }
}
