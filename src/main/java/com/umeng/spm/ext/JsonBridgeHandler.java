/*
 * Answers bridge calls with a fixed success response and turns the "sdkArgs" and "cusp" objects of
 * an incoming JSON message into flat maps. Both parsers hand off to jsonToMap, which keeps
 * top-level values and stores nested objects as their JSON text. Parse failures are swallowed and
 * come back as a null result.
 */
package com.umeng.spm.ext;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OpenBridge 协议处理器：返回固定的成功响应，并解析 sdkArgs 与 cusp 参数。
 */
public class JsonBridgeHandler implements ApiHandler {

    private static final String EMPTY_RESPONSE_JSON = "{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}";

    /**
     * sid, callback and params are ignored, and every call gets a freshly parsed copy of the same
     * success object.
     */
    @Override
    public JSONObject handle(String sid, String callback, JSONObject params) {
        return createEmptyResponse();
    }
    
    /**
     * Returns null only if the constant fails to parse.
     */
    public JSONObject createEmptyResponse() {
        JSONObject jsonObject = null;
        
        try {
            jsonObject = new JSONObject(EMPTY_RESPONSE_JSON);
        } catch (JSONException e) {
        }
        
        return jsonObject;
    }
    
    public Map<String, Object> parseSdkArgs(JSONObject jsonObject) {
        Map<String, Object> args = null;
        
        JSONObject sdkArgs = null;
        // The bridge name and version from the outer message are copied into the sdkArgs object
        // itself, so they appear in the returned map. If sdkArgs is not an object, the put throws,
        // the exception is swallowed, and null is returned.
        if (jsonObject.has("sdkArgs")) {
            sdkArgs = jsonObject.optJSONObject("sdkArgs");
            try {//桥版本信息。
                if (jsonObject.has("_bridgeName")) {
                    sdkArgs.put("_bridgeName", jsonObject.optString("_bridgeName"));
                }
                if (jsonObject.has("_bridgeVersion")) {
                    sdkArgs.put("_bridgeVersion", jsonObject.optString("_bridgeVersion"));
                }
            } catch (Throwable e) {
            }
        }
        
        if (sdkArgs != null) {
            try {
                args = jsonToMap(sdkArgs);
            } catch (Throwable e) {
            }
        }

        return args;
    }
    
    public Map<String, Object> parseCusp(JSONObject jsonObject) {        
        JSONObject cuspJsonObject = null;
        Map<String, Object> cusp = null;
        if (jsonObject.has("cusp")) {
            cuspJsonObject = jsonObject.optJSONObject("cusp");
        }
        
        if (cuspJsonObject != null) {
            try {
                cusp = jsonToMap(cuspJsonObject);
            } catch (Throwable e) {
            }
        }
        
        // An empty cusp object still yields a map, marked with the ignore key. A missing or
        // non-object cusp yields null.
        if (cusp != null && cusp.size() == 0) {
            cusp.put(SpmPageTracker.IGNORE_KEY, "1");
        }
        
        return cusp;
    }
    
    
    /**
     * Example: {"a":{"b":1},"c":2,"":3} becomes a -> the string {"b":1} and c -> 2, and the empty
     * key is skipped. Arrays and other values keep their JSON types, and an exception on one key
     * drops only that key.
     */
    public Map<String, Object> jsonToMap(JSONObject jsonObject) {
        Map<String, Object> dataMap = new HashMap<String, Object>();  
        Iterator<String> keys = jsonObject.keys();    
        
        String key = "";
        Object value = null ;
        
        while(keys.hasNext()){  
            try {
                key = String.valueOf(keys.next());
                if (!TextUtils.isEmpty(key)) {
                    value = jsonObject.get(key);
                    if (value != null) {
                        if (value instanceof JSONObject) {//若上层出现JSONObject，转换成String类型。
                            dataMap.put(key, value.toString());
                            continue;
                        }
                        dataMap.put(key, value); 
                    }
                }
            } catch (Exception e) {
            }     
        }      
        return dataMap;
    }
}
