/*
 * Runs the library end to end under Robolectric, playing both the app and the page. The app's part
 * calls SpmAgent.init, attaches a WebView and begins page "home", in that order, before any bridge
 * call. The page's part invokes the attached interface object reflectively: it sends a CALL action
 * as JSON text for sendPV and then sendEvent. After each call it drains the main looper so that
 * the answer script reaches the WebView, then prints it. The run ends by reading version and env,
 * holding the page briefly, ending it and printing the page info.
 */
package com.umeng.spm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, with Robolectric as the Android host: run it with
 * mvn -q test -Dtest=WebViewExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewExample {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to stdout, so the library's logs and the logged analytics
        // events print in line with the println results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        SpmAgent.init(context);
        WebView webView = new WebView(context);
        SpmAgent.attach(webView);
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("channel", "example");
        SpmAgent.pageBegin(context, "home", "a1.b1.c1.d1", props);

        // The web page's side: window.Umeng4Aplus.CALL(...), version() and env().
        Object bridge = shadowOf(webView).getJavascriptInterface("Umeng4Aplus");
        // The action carries the API (className, methodName), a sid and a callback name that the
        // answer script refers back to. Its params hold sdkArgs for the event itself and cusp for
        // custom properties.
        call(bridge, "CALL", "{\"className\":\"Aplus\",\"methodName\":\"sendPV\",\"sid\":\"1\",\"callback\":\"app.onPv\","
                + "\"params\":{\"sdkArgs\":{\"id\":\"home_pv\",\"spm-cnt\":\"a1.b1.0.0\"},\"cusp\":{\"user\":\"u1\"}}}");
        // The answer is posted to the main looper rather than run inside CALL, so without this
        // idle getLastEvaluatedJavascript would not yet show it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("callback script: " + shadowOf(webView).getLastEvaluatedJavascript());

        call(bridge, "CALL", "{\"className\":\"Aplus\",\"methodName\":\"sendEvent\",\"sid\":\"2\",\"callback\":\"app.onEvent\","
                + "\"params\":{\"sdkArgs\":{\"id\":\"buy_click\"},\"cusp\":{\"item\":\"42\"}}}");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("callback script: " + shadowOf(webView).getLastEvaluatedJavascript());
        System.out.println("version: " + call(bridge, "version") + ", env: " + call(bridge, "env"));

        // SpmAgentTest holds pages 250 ms in the same way and reads the page-end event right after
        // pageEnd. A page ended at once is handed on only after 500 ms of main-looper time.
        Thread.sleep(300);
        SpmAgent.pageEnd(context);
        System.out.println("page info: " + SpmAgent.getExeraArgs(context));
    }

    /**
     * Matches by name alone and returns the first declared method found, so overloads are not told
     * apart. setAccessible lets non-public methods be invoked.
     */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
