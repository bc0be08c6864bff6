/*
 * Tests the app-facing SpmAgent calls for page tracking. setUp inits the library and clears
 * pending next-page params, then begins page "start", because the tracker state is shared across
 * tests. Events are read back from the MobclickAgent log: lastEvent parses the latest entry into
 * id, params, extra1 and params2. endPageAfter sleeps in real time before pageEnd. Timing tests
 * instead advance the main looper by a set amount to see when an event appears.
 */
package com.umeng.spm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.umeng.spm.ext.SpmPageTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's calls to SpmAgent. The tracker is a process-wide singleton: every test starts from a
 * page "start" (spm a.start.0.0) with no pending next-page params.
 */
@RunWith(RobolectricTestRunner.class)
public class SpmAgentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SpmAgent.init(context);
        SpmAgent.updateNextPageProperties(null);
        SpmAgent.pageBegin(context, "start", "a.start.0.0", null);
    }

    /**
     * Reads the arguments as key, value pairs, and a repeated key keeps its last value. An odd
     * count fails with ArrayIndexOutOfBoundsException on keyValues[i + 1].
     */
    static Map<String, Object> props(String... keyValues) {
        Map<String, Object> props = new HashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    /** The last event the analytics stand-in received: id, params, extra1, params2; null if none. */
    static String[] lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
        if (logs.isEmpty()) {
            return null;
        }
        // For "event=pv1 params={u=1} extra1={spm-cnt=a} params2=null" the groups are "pv1",
        // "{u=1}", "{spm-cnt=a}" and "null". A null map is logged as the text "null", which is why
        // tests compare with "null".
        Matcher m = Pattern.compile("event=(.*?) params=(.*?) extra1=(.*?) params2=(.*)")
                .matcher(logs.get(logs.size() - 1).msg);
        // Asserting first makes a log line of another shape fail the test, rather than m.group
        // throwing IllegalStateException.
        assertTrue(m.matches());
        return new String[] {m.group(1), m.group(2), m.group(3), m.group(4)};
    }

    private void endPageAfter(long millis) throws InterruptedException {
        // Thread.sleep spends wall-clock time, so the page has a real duration when it ends.
        Thread.sleep(millis);
        SpmAgent.pageEnd(context);
    }

    @Test
    public void initSetsUpTheHandlerThatHandsOnAShortPage500msLater() {
        SpmAgent.pageBegin(context, "short", "a.short.0.0", null);
        SpmAgent.pageEnd(context);
        // Nothing is expected at 499 ms and the event is expected at 500 ms, which pins the
        // hand-on delay for a page ended at once to exactly 500 ms of looper time.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(lastEvent());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(lastEvent()[2].contains("page_name=short"));
    }

    @Test
    public void pageEndHandsOnThePageInfoAndProps() throws Exception {
        SpmAgent.pageBegin(context, "list", "a.list.0.0", props("tab", "new"));
        endPageAfter(250);
        String[] event = lastEvent();
        // The id is "$$_page_end". The begin props land in params and the page info lands in
        // extra1.
        assertEquals("$$_page_end", event[0]);
        assertTrue(event[1].contains("tab=new"));
        for (String info : new String[] {"page_name=list", "ref_page_name=start", "spm-cnt=a.list.0.0",
                "spm-url=a.start.0.0", "type=2", "page_start=", "duration="}) {
            assertTrue(info, event[2].contains(info));
        }
    }

    @Test
    public void nothingIsHandedOnWithoutInit() {
        // Without appContext nothing reaches the log, even after a full second of looper time,
        // longer than the 500 ms hand-on delay.
        ReflectionHelpers.setField(SpmPageTracker.getInstance(), "appContext", null);
        SpmAgent.pageBegin(context, "noinit", "a.noinit.0.0", null);
        SpmAgent.pageEnd(context);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(lastEvent());
    }

    @Test
    public void exeraArgsDescribeTheCurrentPage() {
        SpmAgent.pageBegin(context, "detail", "a.detail.0.0", null);
        Map<String, Object> info = SpmAgent.getExeraArgs(context);
        // Exactly seven entries are expected. ref_page_name and spm-url come from the page before,
        // "start".
        assertEquals(7, info.size());
        assertEquals("detail", info.get("page_name"));
        assertEquals("start", info.get("ref_page_name"));
        assertEquals("a.detail.0.0", info.get("spm-cnt"));
        assertEquals("a.start.0.0", info.get("spm-url"));
    }

    @Test
    public void updateCurSpmReplacesSpmCnt() {
        SpmAgent.updateCurSpm(context, "a.start.1.0");
        assertEquals("a.start.1.0", SpmAgent.getExeraArgs(context).get("spm-cnt"));
    }

    @Test
    public void pagePropertiesGoWithTheCurrentPageEndOnly() throws Exception {
        SpmAgent.pageBegin(context, "cart", "a.cart.0.0", null);
        // Only properties set under the current page's name go with its end; those for "other" are
        // not in the event.
        SpmAgent.setPageProperty(context, "cart", props("items", "3"));
        SpmAgent.setPageProperty(context, "other", props("lost", "1"));
        endPageAfter(250);
        assertTrue(lastEvent()[1].contains("items=3"));
        assertFalse(lastEvent()[1].contains("lost"));
    }

    @Test
    public void nextPagePropertiesSetTheTrailAndGoWithTheNextPageEnd() throws Exception {
        // spm-pre and spm-url among the pending props set the next page's trail directly, while
        // "from" goes with that page's end in params2.
        SpmAgent.updateNextPageProperties(props("spm-pre", "x.pre.0.0", "spm-url", "x.url.0.0", "from", "banner"));
        SpmAgent.pageBegin(context, "next", "a.next.0.0", null);
        Map<String, Object> info = SpmAgent.getExeraArgs(context);
        assertEquals("x.pre.0.0", info.get("spm-pre"));
        assertEquals("x.url.0.0", info.get("spm-url"));
        endPageAfter(250);
        assertTrue(lastEvent()[3].contains("from=banner"));
    }

    @Test
    public void debugLogFollowsTheSystemProperty() {
        // attach(null) logs "parameter is null" only once the debug property is set; before that
        // U4ALOG stays empty.
        SpmAgent.attach(null);
        assertTrue(ShadowLog.getLogsForTag("U4ALOG").isEmpty());
        ShadowSystemProperties.override("debug.umeng.u4a", "1");
        SpmAgent.attach(null);
        assertTrue(ShadowLog.getLogsForTag("U4ALOG").get(0).msg.contains("parameter is null"));
    }
}
