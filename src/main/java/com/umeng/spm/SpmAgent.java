/*
 * Static entry points that forward each call to one of two singletons. Web-view bridging calls
 * (init, attach, detach, CALL, env) go to Umeng4AplusImpl, and page-tracking calls go to
 * SpmPageTracker. init must run first, because attach refuses to work without the application
 * context that init stores. The Context arguments on the page-tracking methods are not passed on
 * to the tracker.
 */
package com.umeng.spm;

import android.content.Context;
import android.webkit.WebView;

import com.umeng.spm.ext.Umeng4AplusImpl;
import com.umeng.spm.ext.SpmPageTracker;

import java.util.Map;

public class SpmAgent {

    private static final String TAG = "SpmAgent";

    /**
     * 初始化sdk
     * 什么时候调用，sdk的使用都需要依赖于初始化
     * 需要在所有的api调用之前完成
     */
    public static void init(Context context){
        Umeng4AplusImpl.getInstance().init(context);
    }

    /**
     * 这里是只针对WebView做整体的attach
     */
    public static void attach(WebView webView){
        Umeng4AplusImpl.getInstance().attach(webView);
    }

    public static void detach(){
        Umeng4AplusImpl.getInstance().detach();
    }

    /**
     * 注意这个不需要暴露给用户进行直接调用，只有在js里面进行调用即可
     */
    public static void CALL(String action) {
       // The page script reaches this through the bridge object's CALL; action is a JSON string
       // that is routed to a handler by its methodName field.
       Umeng4AplusImpl.getInstance().dispatchAction(action);
    }

    /**
     * 版本
     */
    public static String version(){
        return V.VERSION;
    }

    /**
     * 返回Webview的真正类型
     */
    public static String env(){
        // Precondition: a WebView must be attached, because the class name is read from the stored
        // WebView reference.
        return Umeng4AplusImpl.getInstance().getWebViewClassName();
    }

    public static void pageBegin(Context context, String pageName, String spm, Map<String, Object> pageProperties) {
        // An empty string is passed as the tracker's second page argument, so callers can only set
        // the page name, spm and properties.
        SpmPageTracker.getInstance().onPageStart(pageName, "", spm, pageProperties);
    }

    public static void pageEnd(Context context) {
        SpmPageTracker.getInstance().onPageEnd();
    }


    /**
     * Returns the same constant as version().
     */
    public static String getSpmVersion() {
        return V.VERSION;
    }

    public static Map<String, Object> getExeraArgs(Context context) {
        return SpmPageTracker.getInstance().getPageInfo();
    }

    public static void updateCurSpm(Context context, String spm) {
        SpmPageTracker.getInstance().updateCntSpm(spm);
    }

    public static void setPageProperty(Context context, String spm, Map<String, Object> pageProperties){
        SpmPageTracker.getInstance().addPageParams(spm, pageProperties);
    }

    public static void updateNextPageProperties(Map<String, Object> pageProperties){
        SpmPageTracker.getInstance().setPendingParams(pageProperties);
    }
}
