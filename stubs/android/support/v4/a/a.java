// Stand-in for the support library's older ActionBarDrawerToggle (SDK 17 and below): same as android.support.v7.app.b.
package android.support.v4.a;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

public class a extends android.support.v7.app.b {

    public a(Activity activity, DrawerLayout drawerLayout, int drawerImage, int openDescription, int closeDescription) {
        super(activity, drawerLayout, openDescription, closeDescription);
    }
}
