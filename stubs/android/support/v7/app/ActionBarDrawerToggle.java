// Stand-in for the support library's ActionBarDrawerToggle: ties the action bar's home item to the drawer.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final DrawerLayout drawerLayout;
    private boolean indicatorEnabled = true;

    /**
     * The activity and both descriptions are ignored; the library uses them for the home button
     * and its accessibility text.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDescription, int closeDescription) {
        this.drawerLayout = drawerLayout;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    /** Sync of the indicator with the drawer: no indicator is drawn here. */
    public void syncState() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** Toggles the drawer for the home item while the indicator is enabled. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null || item.getItemId() != android.R.id.home || !indicatorEnabled) return false;
        View drawer = drawerLayout.getDrawerView();
        if (drawerLayout.isDrawerOpen(drawer)) drawerLayout.closeDrawer(drawer);
        else drawerLayout.openDrawer(drawer);
        return true;
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        indicatorEnabled = enabled;
    }
}
