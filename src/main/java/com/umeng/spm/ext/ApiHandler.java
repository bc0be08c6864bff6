package com.umeng.spm.ext;

import org.json.JSONObject;

/**
 * 桥接口处理器：Umeng4AplusImpl 按 methodName 分发到此，返回值作为回调结果交给 js。
 */
public interface ApiHandler {
    JSONObject handle(String sid, String callback, JSONObject params);
}
