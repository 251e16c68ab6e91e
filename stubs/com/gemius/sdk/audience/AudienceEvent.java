// Stand-in for the audience SDK's AudienceEvent: logs each event sent and records it in sentEvents.
package com.gemius.sdk.audience;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AudienceEvent extends BaseEvent {

    /** Each event sent, as "TYPE {key=value, ...}", in order, for tests to read. */
    public static final List<String> sentEvents = Collections.synchronizedList(new ArrayList<String>());

    private final Map<String, String> extras = new LinkedHashMap<String, String>();

    public AudienceEvent(Context context) {
    }

    public void addExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    /**
     * The event is only logged and recorded, while the SDK transmits it to its audience servers.
     */
    public void sendEvent() {
        String event = eventType + " " + extras;
        Log.i("AudienceEvent", event);
        sentEvents.add(event);
    }
}
