// Stand-in for the support library's older ActionBarDrawerToggle (SDK 17 and below): same as the v7 one.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

public class ActionBarDrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImage, int openDescription, int closeDescription) {
        // The library shows drawerImage as indicator; ignored here.
        super(activity, drawerLayout, openDescription, closeDescription);
    }
}
