// Stand-in for the sign-in SDK's ProfilePictureView: an empty view that keeps the profile id it is given.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ProfilePictureView extends View {

    public static final int SMALL = -2;

    private String profileId;

    public ProfilePictureView(Context context) {
        super(context);
    }

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPresetSize(int sizeType) {
    }

    public void setCropped(boolean cropped) {
    }

    /**
     * The id is only stored, while the SDK view also fetches and shows that profile's picture.
     */
    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getProfileId() {
        return profileId;
    }
}
