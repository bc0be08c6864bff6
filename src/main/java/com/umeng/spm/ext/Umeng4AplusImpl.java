/*
 * Bridges a WebView page's JavaScript to native tracking. attach prepares one WebView: it enables
 * JavaScript and storage, appends a user-agent marker and registers a JavaScriptInterface whose
 * CALL goes through SpmAgent back to dispatchAction. dispatchAction parses the JSON action, looks
 * up an ApiHandler by methodName in the static HANDLERS table, and, if a callback was named, posts
 * a script to the main Handler that calls that window function with the sid and the result JSON.
 * The singleton holds the shared state: the app context from init, which attach requires, the
 * attached WebView and the main Handler.
 */
package com.umeng.spm.ext;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.spm.SpmAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Umeng4AplusImpl {

    private static final String U4A_TAG = "U4AA";
    /**
     * The name under which the bridge object appears on the page's window.
     */
    private static final String JS_BRIDGE_NAME = "Umeng4Aplus";
    /**
     * Appended to the user agent after a ";" so that pages can detect the bridge.
     */
    private static final String USER_AGENT_SUFFIX = "Umeng4Aplus/1.0.0";

    /*
     * javascript回调（所有方法的返回结果都调用这个回调方法,回参一样, js去判断错误码）
     * 参数说明：sid：事件的唯一标识
     * result：json对象
     *      ⚬msg：错误描述
     *      ⚬code：错误码 0：正常，>0 原生接口异常
     *      ⚬result：由原生接口各自返回
     */
    private static final String JS_AVAILABILITY_CHECK = "if(window.Aplus4Native" + " && window.Aplus4Native.isAvailable)";
    private static final String JS_PREFIX = "javascript:";
    private static final String CALLBACK_FUNCTION = "Aplus4Native.onCallBack";

    private static final String SUCCESS_RESULT = "{\"result\":{},\"msg\":\"UA_SUCCESS\",\"code\":0}";
    /**
     * Sent back when methodName has no entry in HANDLERS or a handler returns null; code 1 marks a
     * native-side error under the convention above.
     */
    private static final String UNKNOWN_API_RESULT = "{\"result\":{},\"msg\":\"UNKNOWN_API\",\"code\":1}";

    /**
     * Filled once by the static block below and keyed by methodName only; className plays no part
     * in the lookup.
     */
    private static Map<String, ApiHandler> HANDLERS = new HashMap<String, ApiHandler>();
    /**
     * One shared instance serves both updatePageUtparam and updateNextPageUtparam.
     */
    private static ApiHandler PASS_THROUGH_HANDLER = new JsonBridgeHandler();

    private Context appContext = null;
    private WebView webView = null;
    /**
     * Created on the first attach; new Handler() binds to the looper of the calling thread, so
     * attach must run on the main thread for the posted scripts to run there.
     */
    private Handler mainHandler = null;

    /**
     * firstUrlLoadComplete becomes true after the first finished page load and is never reset.
     */
    private class UmengWebviewClient extends WebViewClient {

        private boolean firstUrlLoadComplete = false;
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!firstUrlLoadComplete){
                firstUrlLoadComplete = true;
            }
        }
    }

    private class JavaScriptInterface {
        Context mContext;
        /**
         * Instantiate the interface and set the context
         */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * 与JS交互的API. webview,sdk版本. env--环境
         */
        @JavascriptInterface
        public void CALL(String action){
            SpmAgent.CALL(action);
        }

        @JavascriptInterface
        public String env(){
            return SpmAgent.env();
        }

        @JavascriptInterface
        public String version(){
            return SpmAgent.version();
        }
    }


    private void evaluate(String script, ValueCallback<String> callback) {

        // Runs on the calling thread and does nothing below KitKat or when no view is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && webView != null) {
            webView.evaluateJavascript(script, callback);
        }
    }

    /**
     * 主要是为了安全的在ui线程上执行jsbride的操作
     */
    private void runJavascript(final String script) {
        // If attach has never run, there is no handler and the script is dropped.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // webView is read when the Runnable runs, not when it is posted, so a detach
                    // in between drops the script.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && webView != null) {
                        webView.evaluateJavascript(script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                // The value the script evaluates to is ignored.
                                consume(value);
                            }

                            /**
                             * 吃掉返回值即可
                             */
                            private void consume(String value) {

                            }
                        });
                    }
                }
            });
        }

    }

    public void init(Context context){
        if (context != null) {
            // The application context is kept instead of the given one so that the singleton never
            // holds a short-lived Activity. A null context changes nothing, and attach will then
            // refuse.
            appContext = context.getApplicationContext();

            SpmPageTracker.getInstance().init(appContext);
        }
    }

    private Umeng4AplusImpl(){
    }
    /**
     * Holder idiom: the instance is built on the first getInstance, and the JVM's class
     * initialization makes that thread-safe.
     */
    private static class HOLDER {
        private static final Umeng4AplusImpl INSTANCE = new Umeng4AplusImpl();
    }

    public static Umeng4AplusImpl getInstance(){
        return Umeng4AplusImpl.HOLDER.INSTANCE;
    }

    public void attach(WebView webView){
        if (appContext == null){
            DebugLog.info(DebugLog.LOG_TAG, "--->>> Umeng4AplusImpl:attach mAppContext is null, pls call init first.");
            return;
        }
        if (webView == null || !(webView instanceof WebView)){
            DebugLog.info(DebugLog.LOG_TAG, "--->>> Umeng4AplusImpl:attach: parameter is null or it is not a webview object, pls check.");
            return;
        }

        this.webView = webView;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
            // These interfaces can be injected by some older system WebViews; they are removed so
            // page script cannot reach them.
            this.webView.removeJavascriptInterface("searchBoxJavaBridge_");

        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            this.webView.removeJavascriptInterface("accessibility");
            this.webView.removeJavascriptInterface("accessibilityTraversal");
        }

        // The handler is reused across later attaches.
        if (mainHandler == null){
            mainHandler = new Handler();
        }
        // Strictly greater than KITKAT, so API 19 skips this block. Content debugging is switched
        // on only for debuggable builds, and the setting applies to every WebView in the process.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            if ((appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            this.webView.getSettings().setDomStorageEnabled(true);
            // 1024*1024*8 is 8,388,608 bytes, an 8 MiB app cache limit.
            this.webView.getSettings().setAppCacheMaxSize(1024*1024*8);
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setAppCacheEnabled(true);
            String appCachePath = appContext.getCacheDir().getAbsolutePath();


            this.webView.getSettings().setAppCachePath(appCachePath);
            this.webView.getSettings().setDatabaseEnabled(true);

        }

        this.webView.getSettings().setJavaScriptEnabled(true);

        String currentUA = this.webView.getSettings().getUserAgentString();
        // Example: "Mozilla/5.0 (...)" becomes "Mozilla/5.0 (...);Umeng4Aplus/1.0.0". Attaching
        // the same view again appends the marker again.
        String newUA = currentUA + ";" + USER_AGENT_SUFFIX;
        this.webView.getSettings().setUserAgentString(newUA);

        JavaScriptInterface jsi = new JavaScriptInterface(appContext);
        // WebView makes an added interface visible to the page only after the next page load, so
        // an already loaded page must be reloaded before it can see it.
        this.webView.addJavascriptInterface(jsi, JS_BRIDGE_NAME);
    }

    public void detach(){
        // Only drops the reference: the interface and settings stay on the view, and scripts that
        // are already posted will skip.
        webView = null;
    }



    /**
     * Example action:
     * {"className":"x","methodName":"sendPV","sid":"7","callback":"cb","params":{...}}. params is
     * read with optString, so it may arrive as a JSON object or as a string holding JSON; either
     * way it is parsed into paramsObj.
     */
    public void dispatchAction(String action){
        DebugLog.info(DebugLog.LOG_TAG, "--->>> action: " + action  );
        try {
            JSONObject actionObject = new JSONObject(action);
            String className = actionObject.optString("className");
            String methodName = actionObject.optString("methodName");
            String sid = actionObject.optString("sid");
            String callback = actionObject.optString("callback");
            String params = actionObject.optString("params");
            // Handlers therefore always get a non-null JSONObject, which is empty when params is
            // absent.
            JSONObject paramsObj = TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params);

            // className must be non-empty even though it is not used for the lookup.
            if (TextUtils.isEmpty(className) || TextUtils.isEmpty(methodName)) {
                DebugLog.info(DebugLog.LOG_TAG, "--->>> className or method is empty.");
                return;
            }
            JSONObject result = null;

            if (HANDLERS.containsKey(methodName)){
                result = HANDLERS.get(methodName).handle(sid, callback, paramsObj);
            }

            // Without a callback the handler still runs, but no reply is sent.
            if (TextUtils.isEmpty(callback)){
                return;
            }

            // The final text is "javascript:if(window.Aplus4Native &&
            // window.Aplus4Native.isAvailable){<call>;}". The prefix parses as a JavaScript label,
            // and the guard skips the call on pages without that object.
            String prefix = JS_PREFIX + JS_AVAILABILITY_CHECK + "{";
            String suffix = ";}";
            String script;
            if (result != null){
                script = buildCallbackScript(callback, sid, result.toString());
            }else {
                script = buildCallbackScript(callback, sid, UNKNOWN_API_RESULT);
            }

            runJavascript(prefix + script + suffix);

        } catch (Throwable e) {
            e.printStackTrace();
        }


    }

    /**
     * 按名称(支持 a.b.c 形式)在window上查找回调函数并调用, 名称与sid仅作为字符串字面量传入
     */
    private static String buildCallbackScript(String callback, String sid, String resultJson) {
        // For callback "a.b.c" and sid "7", the loop ends with o = a.b and f = a.b.c, then calls f
        // with this set to a.b and arguments ("7", result). JSONObject.quote turns the name and
        // sid into escaped string literals, while resultJson is inserted as an object literal.
        return "(function(n,s,r){var o=window,f=window,p=n.split('.');"
                + "for(var i=0;i<p.length;i++){o=f;f=f[p[i]];}"
                + "f.call(o,s,r);})("
                + JSONObject.quote(callback) + "," + JSONObject.quote(sid) + "," + resultJson + ")";
    }

    public String getWebViewClassName() {
        // Precondition: attach has run, because this reads the stored WebView.
        return webView.getClass().getName();
    }

    /**
     * Reports a page view. pageId comes from sdkArgs.id; it defaults to "unknown" when sdkArgs is
     * missing, but becomes "" when sdkArgs has no id. For each of spm-cnt, spm-pre and spm-url, a
     * missing value is filled from the tracker, and a supplied value is written into the tracker.
     * This way the page's values become the current state for later events before fireEvent runs.
     */
    private static class SendPvHandler extends JsonBridgeHandler{
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            if (params != null){
                DebugLog.info(DebugLog.LOG_TAG, "--->>>sendPV: params = " + params.toString());
            }else {
                DebugLog.info(DebugLog.LOG_TAG, "--->>>sendPV: params = null");
            }

            JSONObject sdkArgsJson = null;
            String pageId = "unknown";
            // params is non-null on the dispatchAction path, because an empty object is passed
            // when params is absent.
            if(params.has("sdkArgs")){
                sdkArgsJson = params.optJSONObject("sdkArgs");
                if (sdkArgsJson != null){
                    pageId = sdkArgsJson.optString("id");
                }
            }

            Map<String, Object> spmArgs = parseSdkArgs(params);
            if (spmArgs == null){
                spmArgs = new HashMap<String, Object>();
            }

            if(!spmArgs.containsKey("spm-cnt")){
                spmArgs.put("spm-cnt", SpmPageTracker.getInstance().getCntSpm());
            }else {
                String spmCnt = (String) spmArgs.get("spm-cnt");
                SpmPageTracker.getInstance().setCntSpm(spmCnt);
            }

            if(!spmArgs.containsKey("spm-pre")){
                spmArgs.put("spm-pre", SpmPageTracker.getInstance().getPreSpm());
            }else {
                String spmPre = (String) spmArgs.get("spm-pre");
                SpmPageTracker.getInstance().setPreSpm(spmPre);
            }

            if(!spmArgs.containsKey("spm-url")){
                spmArgs.put("spm-url", SpmPageTracker.getInstance().getUrlSpm());
            }else {
                String spmUrl = (String) spmArgs.get("spm-url");
                SpmPageTracker.getInstance().setUrlSpm(spmUrl);
            }

            Map<String, Object> cuspArgs = parseCusp(params);

            SpmPageTracker.getInstance().fireEvent(pageId, spmArgs,cuspArgs);

            return createEmptyResponse();
        }
    }

    /**
     * Fills spm-cnt, spm-pre and spm-url from the tracker in the same way as SendPvHandler, but
     * never writes supplied values back. It reports through fireEventDirect instead of fireEvent.
     */
    private static class SendEventHandler extends JsonBridgeHandler{
        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {
            if (params != null){
                DebugLog.info(DebugLog.LOG_TAG, "--->>>sendEvent: params = " + params.toString());
            }else {
                DebugLog.info(DebugLog.LOG_TAG, "--->>>sendEvent: params = null");
            }

            JSONObject sdkArgsJson = null;

            String pageId = "unknown";
            if(params.has("sdkArgs")){
                sdkArgsJson = params.optJSONObject("sdkArgs");
                if (sdkArgsJson != null){
                    pageId = sdkArgsJson.optString("id");
                }
            }

            Map<String, Object> spmArgs = parseSdkArgs(params);
            if (spmArgs == null){
                spmArgs = new HashMap<String, Object>();
            }

            if(!spmArgs.containsKey("spm-cnt")){
                spmArgs.put("spm-cnt", SpmPageTracker.getInstance().getCntSpm());
            }

            if(!spmArgs.containsKey("spm-pre")){
                spmArgs.put("spm-pre", SpmPageTracker.getInstance().getPreSpm());
            }

            if(!spmArgs.containsKey("spm-url")){
                spmArgs.put("spm-url", SpmPageTracker.getInstance().getUrlSpm());
            }

            Map<String, Object> cuspArgs = parseCusp(params);

            SpmPageTracker.getInstance().fireEventDirect(pageId, spmArgs,cuspArgs);

            return createEmptyResponse();
        }
    }


    /**
     * Replies with the empty response whatever params hold.
     */
    private static class RegisterGlobalPropertiesHandler extends JsonBridgeHandler{

        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {

            if (params != null){
                DebugLog.info(DebugLog.LOG_TAG, "--->>>registerGlobalProperties: params = " + params.toString());
            }else {
                DebugLog.info(DebugLog.LOG_TAG, "--->>>registerGlobalProperties: params = null");
            }

            Map<String, Object> props = jsonToMap(params);

            return createEmptyResponse();
        }
    }

    private static class UnregisterGlobalPropertyHandler extends JsonBridgeHandler{

        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {

            if (params != null){
                DebugLog.info(DebugLog.LOG_TAG, "--->>>unregisterGlobalProperty: params = " + params.toString());
            }else {
                DebugLog.info(DebugLog.LOG_TAG, "--->>>unregisterGlobalProperty: params = null");
            }
            Map<String, Object> props = jsonToMap(params);
            // Reads the "key" entry only when params supplies one.
            if (props.containsKey("key")){
                String key = (String) props.get("key");
            }


            return createEmptyResponse();
        }
    }

    private static class ClearGlobalPropertiesHandler extends JsonBridgeHandler{

        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {

            if (params != null){
                DebugLog.info(DebugLog.LOG_TAG, "--->>>clearGlobalProperties: params = " + params.toString());
            }else {
                DebugLog.info(DebugLog.LOG_TAG, "--->>>clearGlobalProperties: params = null");
            }

            return createEmptyResponse();
        }
    }



    private static class GetGlobalPropertyHandler extends JsonBridgeHandler{

        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {

            if (params != null){
                DebugLog.info(DebugLog.LOG_TAG, "--->>>getGlobalProperty: params = " + params.toString());
            }else {
                DebugLog.info(DebugLog.LOG_TAG, "--->>>getGlobalProperty: params = null");
            }

            return createEmptyResponse();
        }
    }


    private static class GetGlobalPropertiesHandler extends JsonBridgeHandler{

        @Override
        public JSONObject handle(String sid, String callback, JSONObject params) {

            if (params != null){
                DebugLog.info(DebugLog.LOG_TAG, "--->>>getGlobalProperties: params = " + params.toString());
            }else {
                DebugLog.info(DebugLog.LOG_TAG, "--->>>getGlobalProperties: params = null");
            }

            return createEmptyResponse();
        }
    }

    static {
        // HANDLERS and PASS_THROUGH_HANDLER are declared above this block, so they are initialized
        // first. Without that order, both update entries would map to null. Keys are
        // case-sensitive and must match methodName exactly.
        HANDLERS.put("sendPV",                  new SendPvHandler());
        HANDLERS.put("sendEvent",               new SendEventHandler());
        HANDLERS.put("updatePageUtparam",       PASS_THROUGH_HANDLER);
        HANDLERS.put("updateNextPageUtparam",   PASS_THROUGH_HANDLER);
        HANDLERS.put("registerGlobalProperties", new RegisterGlobalPropertiesHandler());
        HANDLERS.put("unregisterGlobalProperty", new UnregisterGlobalPropertyHandler());
        HANDLERS.put("clearGlobalProperties",   new ClearGlobalPropertiesHandler());
        HANDLERS.put("getGlobalProperty",       new GetGlobalPropertyHandler());
        HANDLERS.put("getGlobalProperties",     new GetGlobalPropertiesHandler());
    }

}
