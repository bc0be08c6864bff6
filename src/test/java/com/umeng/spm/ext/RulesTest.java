/*
 * Unit tests for the parts under the bridge: BoundedQueue's capacity and index rules, and the
 * JsonBridgeHandler helpers that turn bridge JSON into maps.
 */
package com.umeng.spm.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final JsonBridgeHandler handler = new JsonBridgeHandler();

    @Test
    public void boundedQueueDropsItsOldestAndKeepsIndexesInRange() {
        // With capacity 2, offering "c" evicts the oldest item, "a". An index outside 0..size-1
        // gives null from get and false from set instead of throwing.
        BoundedQueue<String> queue = new BoundedQueue<String>(2);
        queue.offer("a");
        queue.offer("b");
        queue.offer("c");
        assertEquals(Arrays.asList("b", "c"), new ArrayList<String>(queue));
        assertNull(queue.get(2));
        assertNull(queue.get(-1));
        assertFalse(queue.set(2, "x"));
        assertTrue(queue.set(0, "x"));
        assertEquals(Arrays.asList("x", "c"), new ArrayList<String>(queue));
    }

    @Test
    public void parseSdkArgsCopiesTheBridgeInAndNeedsSdkArgs() throws Exception {
        // The top-level _bridgeName and _bridgeVersion are copied in beside the sdkArgs entries.
        // Without sdkArgs the result is null, the case BridgeTest sees as event id "unknown".
        Map<String, Object> args = handler.parseSdkArgs(
                new JSONObject("{\"sdkArgs\":{\"id\":\"p\"},\"_bridgeName\":\"b\",\"_bridgeVersion\":\"2\"}"));
        assertEquals("p", args.get("id"));
        assertEquals("b", args.get("_bridgeName"));
        assertEquals("2", args.get("_bridgeVersion"));
        assertNull(handler.parseSdkArgs(new JSONObject("{\"cusp\":{}}")));
    }

    @Test
    public void emptyCuspGetsTheIgnoreMarker() throws Exception {
        // An empty cusp becomes a single IGNORE_KEY entry with the value "1" rather than an empty
        // map.
        assertEquals(Collections.singletonMap(SpmPageTracker.IGNORE_KEY, "1"),
                handler.parseCusp(new JSONObject("{\"cusp\":{}}")));
    }

    @Test
    public void jsonToMapTurnsNestedObjectsIntoTheirText() throws Exception {
        // A nested object becomes its JSON text, an array stays a JSONArray and a number stays an
        // Integer.
        Map<String, Object> map = handler.jsonToMap(new JSONObject("{\"o\":{\"k\":1},\"a\":[1],\"n\":2}"));
        assertEquals("{\"k\":1}", map.get("o"));
        assertTrue(map.get("a") instanceof JSONArray);
        assertEquals(2, map.get("n"));
    }
}
