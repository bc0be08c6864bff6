/*
 * Drives the bridge interface the way page script would, through the object that SpmAgent.attach
 * registers as "Umeng4Aplus". setUp builds the same state before each test: init, no pending
 * next-page params, page "start" begun, then a new WebView attached and its interface object
 * fetched. js invokes a bridge method by name through reflection. call wraps an action in JSON,
 * sends it to CALL and idles the main looper. It then returns the last script evaluated in the
 * WebView, so null means no answer was evaluated. Assertions read the analytics side through
 * SpmAgentTest.lastEvent and the page state through getExeraArgs.
 */
package com.umeng.spm;

import static com.umeng.spm.SpmAgentTest.lastEvent;
import static com.umeng.spm.SpmAgentTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.umeng.spm.ext.Umeng4AplusImpl;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The page's calls through the interface that attach adds, as window.Umeng4Aplus would make them.
 * Every test attaches a new WebView and starts from page "start" (spm a.start.0.0).
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * The answer body a handled call is expected to carry: an empty result, UA_SUCCESS and code 0.
     * An unknown API gets UNKNOWN_API with code 1 instead (see
     * unknownMethodNoCallbackAndEmptyClassName).
     */
    private static final String SUCCESS = "{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}";

    private final Context context = RuntimeEnvironment.getApplication();
    private WebView webView;
    private Object bridge;

    @Before
    public void setUp() {
        SpmAgent.init(context);
        // Pending next-page params would otherwise survive from an earlier test through the shared
        // tracker and show up in a sendPV event's fourth map.
        SpmAgent.updateNextPageProperties(null);
        SpmAgent.pageBegin(context, "start", "a.start.0.0", null);
        webView = new WebView(context);
        SpmAgent.attach(webView);
        bridge = shadowOf(webView).getJavascriptInterface("Umeng4Aplus");
    }

    private Object js(String name, Object... args) throws Exception {
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** CALLs the bridge, runs the main looper and returns the last script evaluated in the WebView. */
    private String call(String className, String methodName, String callback, String params) throws Exception {
        // params is put as a string, so the action carries the params object as JSON text. The sid
        // is always "7". A null params makes org.json drop the key, so the action has no params at
        // all.
        JSONObject action = new JSONObject().put("className", className).put("methodName", methodName)
                .put("sid", "7").put("callback", callback).put("params", params);
        js("CALL", action.toString());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String call(String methodName, String params) throws Exception {
        return call("Aplus", methodName, "app.cb", params);
    }

    @Test
    public void attachTurnsOnTheWebViewAndAddsTheBridge() {
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(";Umeng4Aplus/1.0.0"));
        assertNotNull(bridge);
    }

    @Test
    public void attachWithoutInitDoesNothingButLog() {
        // The U4ALOG debug messages appear only while this property is "1";
        // debugLogFollowsTheSystemProperty shows no log without it.
        ShadowSystemProperties.override("debug.umeng.u4a", "1");
        // Clearing the bridge singleton's appContext makes attach behave as if init had never run.
        ReflectionHelpers.setField(Umeng4AplusImpl.getInstance(), "appContext", null);
        WebView other = new WebView(context);
        SpmAgent.attach(other);
        assertNull(shadowOf(other).getJavascriptInterface("Umeng4Aplus"));
        assertFalse(other.getSettings().getJavaScriptEnabled());
        // The init warning must be the first U4ALOG entry, so no earlier debug log may precede it
        // in this test.
        assertTrue(ShadowLog.getLogsForTag("U4ALOG").get(0).msg.contains("pls call init first"));
    }

    @Test
    public void detachedWebViewGetsNoAnswer() throws Exception {
        SpmAgent.detach();
        // After detach, a CALL leaves no evaluated script on the WebView that was attached.
        assertNull(call("sendEvent", "{\"sdkArgs\":{\"id\":\"e\"}}"));
    }

    @Test
    public void sendPvStoresOrFillsTheSpmAndTakesThePendingParams() throws Exception {
        // The pending params are expected as the PV event's fourth map and are used up by it, so
        // the second sendPV below gets "null" there.
        SpmAgent.updateNextPageProperties(props("from", "push"));
        String script = call("sendPV", "{\"sdkArgs\":{\"id\":\"pv1\",\"spm-pre\":\"p.pre.0.0\"},\"cusp\":{\"u\":\"1\"}}");
        assertTrue(script.contains(SUCCESS));
        String[] event = lastEvent();
        assertEquals("pv1", event[0]);
        assertEquals("{u=1}", event[1]);
        // sdkArgs has no spm-cnt here, so the current page's value a.start.0.0 is expected in
        // extra1. The given spm-pre is expected both in the event and in the tracker.
        assertTrue(event[2].contains("spm-cnt=a.start.0.0"));
        assertTrue(event[2].contains("spm-pre=p.pre.0.0"));
        assertEquals("{from=push}", event[3]);
        assertEquals("p.pre.0.0", SpmAgent.getExeraArgs(context).get("spm-pre"));

        call("sendPV", "{\"sdkArgs\":{\"id\":\"pv2\"}}");
        assertEquals("null", lastEvent()[3]);
    }

    @Test
    public void sendEventLeavesTheTrackerAndThePendingParams() throws Exception {
        SpmAgent.updateNextPageProperties(props("from", "push"));
        // This spm-cnt travels only with the event: the tracker keeps a.start.0.0, and the pending
        // params are not attached to it ("null").
        String script = call("sendEvent", "{\"sdkArgs\":{\"id\":\"click\",\"spm-cnt\":\"e.cnt.0.0\"}}");
        assertTrue(script.contains(SUCCESS));
        String[] event = lastEvent();
        assertEquals("click", event[0]);
        assertTrue(event[2].contains("spm-cnt=e.cnt.0.0"));
        assertEquals("null", event[3]);
        assertEquals("a.start.0.0", SpmAgent.getExeraArgs(context).get("spm-cnt"));

        // Without sdkArgs the event goes out with the id "unknown", and the named callback still
        // gets an answer.
        assertTrue(call("Aplus", "sendEvent", "app.noArgs", "{\"cusp\":{\"u\":\"2\"}}").contains("app.noArgs"));
        assertEquals("unknown", lastEvent()[0]);
    }

    @Test
    public void pageParamAndGlobalPropertyCallsAreAnswered() throws Exception {
        for (String method : new String[] {"updatePageUtparam", "updateNextPageUtparam", "registerGlobalProperties",
                "unregisterGlobalProperty", "clearGlobalProperties", "getGlobalProperty", "getGlobalProperties"}) {
            // The method name is the assertion message, so a failure names the API that went
            // unanswered.
            assertTrue(method, call(method, "{\"key\":\"k\"}").contains(SUCCESS));
        }
        // With params null the key is absent from the action, yet an answer naming app.noParams is
        // still evaluated.
        assertTrue(call("Aplus", "clearGlobalProperties", "app.noParams", null).contains("app.noParams"));
    }

    @Test
    public void answerCallsTheNamedCallbackOnTheMainThread() throws Exception {
        JSONObject action = new JSONObject().put("className", "Aplus").put("methodName", "sendEvent")
                .put("sid", "s\"1").put("callback", "app.cb").put("params", "{\"sdkArgs\":{\"id\":\"e\"}}");
        js("CALL", action.toString());
        // Nothing is evaluated until the looper runs, which proves the answer is posted to the
        // main thread and not evaluated inside CALL.
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("javascript:if(window.Aplus4Native && window.Aplus4Native.isAvailable){"));
        assertTrue(script.contains("n.split('.')"));
        // The script ends with the callback name, the escaped sid and the answer JSON as the
        // arguments of its final call.
        assertTrue(script.endsWith("(\"app.cb\",\"s\\\"1\"," + SUCCESS + ");}"));
    }

    @Test
    public void unknownMethodNoCallbackAndEmptyClassName() throws Exception {
        // An empty callback gets no script, yet the event is still sent. An empty className drops
        // the whole call, so the last event stays "quiet".
        assertNull(call("Aplus", "sendEvent", "", "{\"sdkArgs\":{\"id\":\"quiet\"}}"));
        assertEquals("quiet", lastEvent()[0]);
        assertNull(call("", "sendEvent", "app.cb", "{\"sdkArgs\":{\"id\":\"dropped\"}}"));
        assertEquals("quiet", lastEvent()[0]);
        assertTrue(call("nothing", "{}").contains("{\"result\":{},\"msg\":\"UNKNOWN_API\",\"code\":1}"));
    }

    @Test
    public void versionAndEnvForTheAppAndThePage() throws Exception {
        // One version string is expected from all three entry points. env reports the class name
        // of the attached view.
        assertEquals("1.2.0", SpmAgent.version());
        assertEquals("1.2.0", SpmAgent.getSpmVersion());
        assertEquals("1.2.0", js("version"));
        assertEquals(WebView.class.getName(), SpmAgent.env());
        assertEquals(WebView.class.getName(), js("env"));
    }
}
