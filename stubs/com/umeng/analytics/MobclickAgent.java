package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics SDK that the app ships beside this library (test class path only).
 * It only receives events: each one is logged under TAG with its id and the three maps as given.
 */
public class MobclickAgent {

    public static final String TAG = "MobclickAgent";

    static void onEventInternal(Context context, String eventId, Map<String, Object> params,
                                Map<String, Object> extra1, Map<String, Object> params2) {
        Log.i(TAG, "event=" + eventId + " params=" + params + " extra1=" + extra1 + " params2=" + params2);
    }
}
