/*
 * Holds the SDK version string that SpmAgent returns from version() and getSpmVersion(), which the
 * page script also reads through the bridge.
 */
package com.umeng.spm;

public class V {
    public static final String VERSION = "1.2.0";
}
