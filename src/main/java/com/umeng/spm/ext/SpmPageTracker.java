/*
 * Keeps the navigation context of the current page (current and referring page names, previous and
 * current URLs, and three SPM values) and reports a page-end event with it through a reflective
 * call to MobclickAgent.onEventInternal. init supplies the context and handler. setPendingParams
 * records navigation parameters before the next onPageStart, which applies them to the SPM slots,
 * pushes the new page values and merges extra parameters. onPageEnd builds the page info, sends
 * the event and clears per-page state. Each value group has its own lock, and the pending and last
 * navigation parameters share pendingLock.
 */
package com.umeng.spm.ext;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SpmPageTracker {
    private static final String PM_TAG = "PM";
    
    /**
     * Two slots per page queue: index 0 holds the referring value and index 1 the current one, as
     * the getters read them.
     */
    private static final int PAGE_QUEUE_SIZE = 2;
    
    private static final int DEFAULT_QUEUE_SIZE = 2;
    
    /**
     * Three SPM slots, read as pre (0), url (1) and cnt (2).
     */
    private static final int CNT_QUEUE_SIZE = 3;
    
    private static final String UNKNOWN_PAGE = "unknown";
        
    private static final String PAGE_END_EVENT = "$$_page_end";
    
    private static final String KEY_PAGE_START = "page_start";
    
    private static final String KEY_DURATION = "duration";
        
    private static final String KEY_PAGE_NAME = "page_name";
    
    private static final String KEY_REF_PAGE_NAME = "ref_page_name";
    
    private static final String KEY_URL = "url";
    
    private static final String KEY_REF_URL = "ref_url";
    
    private static final String KEY_SPM_CNT = "spm-cnt";
    
    private static final String KEY_SPM_URL = "spm-url";
        
    private static final String KEY_SPM_PRE = "spm-pre";
    
    /**
     * Public so JsonBridgeHandler can tag an empty cusp map; copied extras also get "1" under this
     * key.
     */
    public static final String IGNORE_KEY = "$$_ignore";
    
    public static final String KEY_TYPE = "type";
    
    /**
     * currentPage and pageStartTime are written without a lock. addPageParams compares against
     * currentPage, and onPageEnd derives the duration from pageStartTime.
     */
    private String currentPage = UNKNOWN_PAGE;
    
    private long pageStartTime = 0;
            
    private Object paramsLock = new Object();
    
    /**
     * Extra parameters for the current page, guarded by paramsLock. onPageStart and addPageParams
     * merge into it, and resetPage clears it.
     */
    private Map<String, Object> extraParams=new HashMap<String, Object>();
    
    private Object pendingLock = new Object();
    
    /**
     * Navigation parameters set before the next page starts. onPageStart or fireEvent consume them
     * by moving them into lastParams.
     */
    private Map<String, Object> pendingParams= null;
    
    /**
     * One-shot parameters handed to the next page-end or fired event, then cleared by
     * takeLastParams.
     */
    private Map<String, Object> lastParams= null;
    
    /**
     * True between setPendingParams and the next onPageStart; while it is set, onPageEnd leaves
     * lastParams in place for the following page.
     */
    private boolean pendingSet = false;
    
    private Object refPageLock = new Object();
    
    /**
     * ref_page, cur_page
     */
    private BoundedQueue<String> refPageQueue= new BoundedQueue<String> (PAGE_QUEUE_SIZE); 
    
    
    private Object pageLock = new Object();
    
    /**
     * pre, url
     */
    private BoundedQueue<String> pageQueue= new BoundedQueue<String> (PAGE_QUEUE_SIZE);
    
    private static final String RESERVES_KEY = "reserves";
    
    private static final String APLUS_IN_SOURCE_KEY = "_aplusinsource";
    
    private static final String PRE_KEY = "pre";
    
    private static final String SPM_PRE_KEY = "spm-pre";
    
    private static final String SPM_URL_KEY = "spm-url";
        
    private String preSpmValue = "";
    
    private String urlSpmValue = "";
    
    private Object spmLock = new Object();
    
    //"pre_spm","url_spm","cnt_spm"
    private BoundedQueue<String> spmQueue= new BoundedQueue<String> (CNT_QUEUE_SIZE);
        
    private Context appContext = null;
    
    private Handler delayHandler = null;
        
    /**
     * Holder-class idiom: the instance is created on the first getInstance call, and class
     * initialization runs once, so concurrent first calls get the same instance.
     */
    private static class InstanceHolder {
        private static final SpmPageTracker instance = new SpmPageTracker();
    }

    public static SpmPageTracker getInstance() {
        return InstanceHolder.instance;
    }
    
    /**
     * new Handler() binds to the calling thread's Looper, so init must run on a thread that has
     * one. appContext must be set for onPageEnd to report anything.
     */
    public void init(Context context) {
        this.appContext = context;
        if (delayHandler == null) {
            delayHandler = new Handler();
        }
    }
    
    /**
     * Looks up MobclickAgent.onEventInternal by reflection on each call. If the class or method is
     * absent, or the call fails, only a debug line is logged and the event is dropped. Callers
     * fill the three map slots in differing orders, so check each call site when changing this.
     */
    private void invokeOnEventInternal(Context context, 
                                       String event_id, 
                                       Map<String, Object> params, 
                                       Map<String, Object> extra1, 
                                       Map<String, Object> params2) {
        final String className = "com.umeng.analytics.MobclickAgent";
        final String methodName = "onEventInternal";
        try {
            Class<?> myClass = Class.forName(className);
            final Method onEventMethod = myClass.getDeclaredMethod(methodName, Context.class,
                    String.class, Map.class, Map.class, Map.class);
            onEventMethod.setAccessible(true);
            // The method is static, so the receiver is null.
            onEventMethod.invoke(null, context, event_id, params, extra1, params2);
        } catch (ClassNotFoundException e) {
            DebugLog.info(DebugLog.LOG_TAG, "--->>> Can not find class "+ className +" .");
        } catch (NoSuchMethodException e) {
            DebugLog.info(DebugLog.LOG_TAG, "--->>> Can not find method "+ className +"."+ methodName +"() .");
        } catch (SecurityException e) {
            DebugLog.info(DebugLog.LOG_TAG, "--->>> Security exception is thrown when we find "+ methodName +" method !");
        } catch (Exception e) {
            DebugLog.info(DebugLog.LOG_TAG, "--->>> Exception is thrown when "+ methodName +" method is called !");
        }        
    }
    
    /**
     * Seeds each queue with empty strings up to its size, so the index reads in the getters and
     * buildPageInfo find a value before any page has started.
     */
    private SpmPageTracker() {
        for (int i=0; i<PAGE_QUEUE_SIZE; i++) {
            synchronized (refPageLock) {
                refPageQueue.offer("");
            }
        }
        
        for (int i=0; i<PAGE_QUEUE_SIZE; i++) {
            synchronized (pageLock) {
                pageQueue.offer("");
            }
        }      
        
        for (int i=0; i<CNT_QUEUE_SIZE; i++) {
            synchronized (spmLock) {
                spmQueue.offer("");
            }
        }
    }
    
    /**
     * @return preSpm
     */
    public String getPreSpm() {
        // Each getter returns the current slot contents under its group's lock.
        synchronized (spmLock) {
            return spmQueue.get(0);
        }
    }
    
    /**
     * @return urlSpm
     */
    public String getUrlSpm() {
        synchronized (spmLock) {
            return spmQueue.get(1);
        }   
    }
    
    /**
     * @return cntSpm
     */
    public String getCntSpm() {
        synchronized (spmLock) {
            return spmQueue.get(2);
        }   
    }
    
    /**
     * @return 来源Url
     */
    public String getPre() {
        synchronized (pageLock) {
            return pageQueue.get(0);
        }
    }
    
    /**
     * @return url
     */
    public String getUrl() {
        synchronized (pageLock) {
            return pageQueue.get(1);
        }
    }
    
    /**
     * @return refPage
     */
    public String getRefPage() {
        synchronized (refPageLock) {
            return refPageQueue.get(0);
        }
    }
    
    /**
     * @return curPage
     */
    public String getCurPage() {
        synchronized (refPageLock) {
            return refPageQueue.get(1);
        }
    }
    
    /**
     * These setters overwrite a slot in place instead of offering a new value.
     */
    void setPreSpm(String spm) {
        synchronized (spmLock) {
            spmQueue.set(0, spm);
        }
    }
    
    void setUrlSpm(String urlSpm) {
        synchronized (spmLock) {
            spmQueue.set(1, urlSpm);
        }        
    }
    
    void setCntSpm(String cntSpm) {
        synchronized (spmLock) {
            spmQueue.set(2, cntSpm);
        }        
    }
    
    private void setPre(String pre) {
        synchronized (pageLock) {
            pageQueue.set(0, pre);
        }
    }
    
    private void setUrl(String url) {
        synchronized (pageLock) {
            pageQueue.set(1, url);
        }
    }
    
    private void storeCurPage(String curPage) {
        synchronized (refPageLock) {
            refPageQueue.set(1, curPage);
        }
    }
    
    private void setRefPage(String refPage) {
        synchronized (refPageLock) {
            refPageQueue.set(0, refPage);
        }
    }
        
    /**
     * Null or empty params clear pendingParams but still set pendingSet, so onPageEnd treats the
     * page as navigated away from and keeps lastParams.
     */
    public void setPendingParams(Map<String, Object> params) {
        synchronized (pendingLock) {
            if (params != null && params.size() > 0) {
                pendingParams = params;
            } else {
                pendingParams = null;
            }
            pendingSet = true;
        } 
    }
    
    /**
     * 页面Start。
     * @param curPage
     * @param refPage
     * @param spm
     * @param params
     */
    public void onPageStart(String curPage, String refPage, String spm, Map<String, Object> params) {
        // Not locked, and written before the queues are updated.
        this.currentPage = curPage;
        this.pageStartTime = System.currentTimeMillis();
        
        synchronized (pendingLock) {
            // Pending spm-pre goes into the url slot and spm-url into the cnt slot, before the new
            // spm is offered below. The pending map then becomes lastParams for the next event or
            // page end.
            pendingSet = false;//跳转事件已处理，置为false.
            if (pendingParams != null) {
                String cntPrePara = (String) pendingParams.get(SPM_PRE_KEY);
                if (!TextUtils.isEmpty(cntPrePara)) {
                    setUrlSpm(cntPrePara);
                }
                String cntUrlPara = (String) pendingParams.get(SPM_URL_KEY);
                if (!TextUtils.isEmpty(cntUrlPara)) {
                    setCntSpm(cntUrlPara);
                }
                //保存pendingParams下，供“onEvent”或“页面离开”使用。
                lastParams = pendingParams;
                pendingParams = null;
            }
        }
        
        synchronized (refPageLock) {
            if (TextUtils.isEmpty(curPage)) {
                // Null or empty values are offered as empty strings, so the queues never hold
                // null.
                refPageQueue.offer("");
            } else {
                refPageQueue.offer(curPage);
            }
        }
        synchronized (pageLock) {
            if (TextUtils.isEmpty(refPage)) {
                pageQueue.offer("");
            } else {
                pageQueue.offer(refPage);
            }
        }
        
        synchronized (spmLock) {
            if (TextUtils.isEmpty(spm)) {
                spmQueue.offer("");
            } else {
                spmQueue.offer(spm);
            }
        }
        // These logs read the queues outside their locks.
        DebugLog.info(DebugLog.LOG_TAG, "--->>> pre_spm: "+spmQueue.get(0) +";  url_spm: "+ spmQueue.get(1) + "; cnt_spm: "+ spmQueue.get(2));
        DebugLog.info(DebugLog.LOG_TAG, "--->>> ref_page: "+ refPageQueue.get(0) + "; cur_page: "+ refPageQueue.get(1) + ";");
        DebugLog.info(DebugLog.LOG_TAG, "--->>> pre: "+pageQueue.get(0) + ";  url: "+ pageQueue.get(1) + ";");
        
        // Extras are merged key by key, and a later value overwrites an earlier one with the same
        // key. They are cleared only in resetPage, not here.
        if (params != null && params.size() > 0) {
            Set<String> ks = params.keySet();
            for (String key : ks) {
                synchronized (paramsLock) {
                    extraParams.put(key, params.get(key));
                }
            }
        }
    }
    
    
    /**
     * 更新 curPage
     */
    public void updateCurPage(String spmc) {
        // Overwrites the current-page slot without shifting the referring page.
        storeCurPage(spmc);
    }
    /**
     * 更新cnt_spm
     * @param cnt_spm
     */
    public void updateCntSpm(String cnt_spm) {
        setCntSpm(cnt_spm);
    }
    
    /**
     * Runs at the end of every onPageEnd, even when nothing was sent.
     */
    private void resetPage() { 
        currentPage = UNKNOWN_PAGE;
        pageStartTime = 0;
        synchronized (paramsLock) {
            extraParams.clear();
        }
    }
    
    /**
     * 构建pm基本信息 
     * @return params
     */
    private Map<String, Object> buildPageInfo() {
        // Each group is read under its own lock, so the three groups are not one atomic snapshot.
        // The result has seven keys: ref_page_name, page_name, ref_url, url, spm-pre, spm-url and
        // spm-cnt.
        Map<String, Object> params = new HashMap<String, Object>();
        
        String preSpm;
        String urlSpm;
        String cntSpm = "";
        
        String ref_page = "";
        String cur_page = "";
        String refUrl ="";
        String url ="";
        
        synchronized (refPageLock) {
            ref_page = refPageQueue.get(0);
            cur_page = refPageQueue.get(1);
        }
        
        synchronized (pageLock) {
            refUrl = pageQueue.get(0);
            url = pageQueue.get(1);
        }
        
        synchronized (spmLock) {
            preSpm = spmQueue.get(0);
            urlSpm = spmQueue.get(1);
            cntSpm = spmQueue.get(2);
        }
    	
        params.put(KEY_REF_PAGE_NAME, ref_page);
        params.put(KEY_PAGE_NAME, cur_page);
        params.put(KEY_REF_URL, refUrl);
        params.put(KEY_URL, url);
        params.put(KEY_SPM_PRE, preSpm);
        params.put(KEY_SPM_URL, urlSpm);
        params.put(KEY_SPM_CNT, cntSpm);
        return params;
    }
    
    /**
     * Copies src under its lock and tags the copy with the ignore key, leaving src unchanged.
     */
    private Map<String, Object> copyAndMarkIgnored(Object lock, Map<String, Object> src) {
        Map<String, Object> params = null;
        synchronized (lock) {
            params = new HashMap<String, Object>(src);
            params.put(IGNORE_KEY, "1");
        }
        return params;
    }
    
    /**
     * Copies every src entry into dst only when dst is non-null and non-empty; an empty dst is
     * returned as is. src is read under the lock.
     */
    private Map<String, Object> mergeParams(Map<String, Object> dst, Object lock, Map<String, Object> src) {
        if (dst != null) {
            synchronized (lock) {
                if (dst.size() > 0) {
                    Set<String> ks = src.keySet();
                    for (String key : ks) {
                        dst.put(key,src.get(key));
                    }
                }
            }
        }
        return dst;
    }
    
    /**
     * Reads and clears lastParams under one lock, so each stored map is delivered at most once.
     */
    private Map<String, Object> takeLastParams() {
        Map<String, Object> params;
        synchronized (pendingLock) {
            params = lastParams;
            lastParams = null;
        }
        return params;
    }   
    
    
    /**
     * Maps onto onEventInternal as params = extras, extra1 = page info and params2 = last
     * navigation params.
     */
    private void sendPageEndEvent(String dStr, final Map<String, Object> params1, final Map<String, Object> params1Extra, 
            final Map<String, Object> params2) {
            long duration = 0;
            try {
                duration = Long.parseLong(dStr);
            } catch (NumberFormatException e) {
            }
            
            // Example: dStr "150" gives 150, so the call is posted 500 ms later, while "350" is
            // sent at once. An unparsable string leaves 0 and is also delayed. Without a handler,
            // a short page's event is not sent.
            if (duration < 200) {//小于阈值， 延时记录
                if (delayHandler != null) {
                    DebugLog.info(DebugLog.LOG_TAG, "--->>> fireEvent delay...");
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            invokeOnEventInternal(appContext, PAGE_END_EVENT, params1Extra, params1, params2);
                        }
                    }, 500);
                }
            } else {//正常处理
                invokeOnEventInternal(appContext, PAGE_END_EVENT, params1Extra, params1, params2);
            }        
        }
    
    /**
     * 离开页面，上报页面结束事件
     */
    public void onPageEnd() {
        // Example: a pageStartTime of 1000 and a current time of 1350 give the duration "350". If
        // no page was started, pageStartTime is 0 and the duration equals the current time in
        // milliseconds.
        if (appContext != null) {
            String duration = Long.toString(System.currentTimeMillis() - pageStartTime);
            Map<String, Object> params1 =  buildPageInfo();
            Map<String, Object> params1Extra = copyAndMarkIgnored(paramsLock, extraParams);
            if (params1 != null) {
                // Type 2 marks the page-end record; the start time and the duration string are
                // added to the page info.
                params1.put(KEY_TYPE, 2);
                params1.put(KEY_PAGE_START, pageStartTime);
                params1.put(KEY_DURATION, duration);
                
                Map<String, Object> params2 = null;
                synchronized (pendingLock) {//执行上报pageEvent
                    // With no navigation since the last start, the stored last params are consumed
                    // and sent. After setPendingParams they are kept for the next page, and this
                    // event carries none.
                    if (!pendingSet) {//无跳转
                        params2 = takeLastParams();
                        sendPageEndEvent(duration, params1, params1Extra, params2);
                    } else {//发生跳转， 不更新params
                        sendPageEndEvent(duration, params1, params1Extra, params2);
                    }
                }
            }
        }
        resetPage();
    }
    

    
    /**
     * onSpmEvent添加参数
     * @param params
     */
    public void addPageParams(String page, Map<String, Object> params) {        
        // Parameters are accepted only for the page named by the last onPageStart; other page
        // names are ignored.
        if (params != null && params.size() > 0) {
            if (!TextUtils.isEmpty(page)) {
                if (page.equals(currentPage)) {
                    Set<String> ks = params.keySet();
                    for (String key : ks) {
                        synchronized (paramsLock) {
                            extraParams.put(key, params.get(key));
                        }
                    }
                }
            }
        }
    }
    
    public Map<String, Object> getPageInfo() {
        return buildPageInfo();
    }
    
    /**
     * Moves any pending navigation params into lastParams and then takes them, so this event
     * carries them once and a later page end will not.
     */
    public void fireEvent(String event_id, Map<String, Object> params1, Map<String, Object> params2) {
        synchronized (pendingLock) {
            if (pendingParams != null) {//发生跳转，记录下次，供pm使用
                lastParams = pendingParams;
                pendingParams = null;
            }
        }
        Map<String, Object> lastEventParams = takeLastParams();
        // Slots: params = params2, extra1 = params1 and params2 = last params.
        invokeOnEventInternal(appContext, event_id, params2, params1, lastEventParams);
    }
    
    public void fireEventDirect(String event, Map<String, Object> params1, Map<String, Object> params2) {
        // Uses the same slot order as fireEvent but never attaches last params and leaves pending
        // state untouched.
        invokeOnEventInternal(appContext, event, params2, params1, null);
    }
}
