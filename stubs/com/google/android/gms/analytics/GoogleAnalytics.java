// Stand-in for the analytics SDK's GoogleAnalytics: makes trackers from their XML settings and keeps every screen view sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {

    /** The screen name of every screen view sent, in order, for tests to read. */
    public static final List<String> sentScreens = Collections.synchronizedList(new ArrayList<String>());

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        // A new instance on every call, unlike the SDK, which returns one shared instance.
        return new GoogleAnalytics(context);
    }

    /** A tracker with the ga_trackingId string of the given XML settings. */
    public Tracker newTracker(int configResId) {
        String trackingId = "";
        try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
            for (int t = parser.next(); t != XmlPullParser.END_DOCUMENT; t = parser.next()) {
                if (t == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException(e);
        }
        return new Tracker(trackingId);
    }
}
