/*
 * Shares one HTTP download per url among any number of listeners, keyed by url in mListeners. The
 * first request for a url starts an AsyncHttpClient GET tagged with that url; later requests only
 * join its listener set. On success the body is written on the executor into the video
 * DiskLruCache under the game id, and the listeners get the cached file on the main thread. A body
 * shorter than its Content-Length turns into a failure after one second. Success, failure and
 * cancel each notify the current listeners and drop the url's entry, so the next request for that
 * url starts a new download.
 */
package com.brarebex.modogame.common.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.brarebex.modogame.common.cache.DiskLruCache;
import com.brarebex.modogame.common.cache.DiskLruCacheUtils;
import com.brarebex.modogame.model.GameModel;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.protocol.HTTP;

/**
 * Description: 下载管理工具类
 */
public class DownloadUtils {
    /**
     * Key under which the url travels in the failure message's Bundle; handleMessage reads it
     * back.
     */
    private final static String EXTRA_URL = "extra_url";                //额外的链接标记，用于当下载成功却没有数据的时候使用
    private final static int ACTION_INVOKE_ON_FAILURE = 1;              //下载失败的消息标示
    /**
     * Milliseconds before a short-body failure is reported.
     */
    private final static int INVOKE_FAILURE_DELAY = 1000;               //处理失败的延迟时间

    /**
     * Bound to the main looper at class load, so posted success runnables and failure messages
     * always run on the main thread.
     */
    private static Handler mHandler = new MainThreadHandler();
    private static AsyncHttpClient mClient;
    private static Executor mExecutor;
    /**
     * A url's presence as a key marks it as downloading, even when its set is empty.
     */
    private static HashMap<String, HashSet<DownloadListener>> mListeners;

    static {
        mClient = new AsyncHttpClient();
        // Response timeout of 30 * 1000 = 30000 ms.
        mClient.setResponseTimeout(30 * 1000);
        // Sized to the client's connection limit, so every concurrent download can write to the
        // cache at the same time.
        mExecutor = Executors.newFixedThreadPool(mClient.getMaxConnections());
        mListeners = new HashMap();
    }

    //私有化工具类构造器
    private DownloadUtils() {

    }

    /**
     * 开始下载视频
     *
     * @param context
     * @param videoInfoModel
     * @param listener
     */
    public static synchronized void startDownloadVideo(Context context, GameModel videoInfoModel,
                                                       @Nullable DownloadListener listener) {
        // The url keys the listeners and the request tag, while the game id keys the cache entry.
        String url = videoInfoModel.getVideoUrl();
        startDownload(context, url, getCacheResponseHandler(context, url, FileType.VIDEO, videoInfoModel.getGameId
                ()), listener);
    }

    /**
     * 统一开始下载调用
     *
     * @param context
     * @param url
     * @param responseHandler
     * @param listener
     */
    private static synchronized void startDownload(Context context, String url, @NonNull
    AsyncHttpResponseHandler responseHandler, @Nullable DownloadListener listener) {
        // True only when the url already had at least one listener. Example: A asks for U with an
        // empty set, so a request starts; B then asks for U, finds {A} and is only added. A null
        // listener leaves the set empty, so the next call for U starts another request.
        boolean hasAlreadyStarted = addListener(url, listener);
        if (!hasAlreadyStarted) {
            //用url作为下载标记
            RequestHandle requestHandle = mClient.get(context, url, responseHandler);
            // The tag is what lets cancelDownload find every request for this url.
            requestHandle.setTag(url);
        }
    }

    /**
     * 开始监听已经存在的下载请求
     *
     * @param url
     * @param listener
     */
    public static synchronized void startListening(String url, DownloadListener listener) {
        startListening(url, listener, false);
    }

    /**
     * 开始监听已经存在的下载请求,可以选择是否替换所有的listener
     *
     * @param url
     * @param listener
     * @param isCleanOtherListeners 是否清除已存在的listener
     */
    public static synchronized void startListening(String url, DownloadListener listener, boolean
            isCleanOtherListeners) {
        // A url with no entry is ignored, so this never creates an entry or starts a request.
        if (isDownloading(url)) {
            addListener(url, listener, isCleanOtherListeners);
        }
    }

    /**
     * 停止监听已存在的下载请求
     *
     * @param url
     * @param listener
     */
    public static synchronized void stopListening(String url, DownloadListener listener) {
        // A null listener is ignored entirely, with no removal and no callback.
        if (listener != null) {
            // The entry stays in the map even when its set becomes empty, so isDownloading keeps
            // returning true until the request ends.
            removeListener(url, listener);


            //回调onCancel
            listener.onCancel();
        }
    }


    /**
     * 取消下载请求
     *
     * @param url
     */
    public static synchronized void cancelDownload(String url) {
        // Matches the tag set in startDownload, so every request for this url is cancelled.
        mClient.cancelRequestsByTAG(url, true);
    }

    /**
     * 取消所有的下载请求
     */
    public static synchronized void cancelAll() {
        mClient.cancelAllRequests(true);
    }

    public static boolean isDownloading(String url) {
        return mListeners.containsKey(url);
    }

    /**
     * 判断是否正在监听中
     *
     * @param url
     * @param listener
     * @return
     */
    public static boolean isListening(String url, DownloadListener listener) {
        // False for an unknown url or a listener that is not in its set.
        boolean isListening = false;
        if (mListeners.containsKey(url)) {
            HashSet<DownloadListener> listeners = mListeners.get(url);
            if (listeners != null && listeners.contains(listener)) {
                isListening = true;
            }
        }
        return isListening;
    }


    private static synchronized boolean addListener(String url, DownloadListener listener) {
        return addListener(url, listener, false);
    }

    /**
     * 为url添加listener
     *
     * @param url
     * @param listener
     * @param isClean  是否清理掉其他已存在的listener
     * @return
     */
    private static synchronized boolean addListener(String url, DownloadListener listener, boolean isClean) {
        HashSet<DownloadListener> listeners = mListeners.get(url);
        if (listeners == null) {
            listeners = new HashSet();
            mListeners.put(url, listeners);
        }

        // Taken before the new listener is added, so the result tells whether a request was
        // already being listened to.
        boolean hadListeners = !listeners.isEmpty();

        if (listener != null) {
            // The other listeners are dropped without getting any callback.
            if (isClean) {
                listeners.clear();
            }
            listeners.add(listener);
        }

        return hadListeners;
    }

    /**
     * needRemove is true when there is no set or the set ends up empty; the map itself is left
     * unchanged.
     */
    private static synchronized boolean removeListener(String url, DownloadListener listener) {
        boolean needRemove = false;
        HashSet<DownloadListener> listeners = mListeners.get(url);
        if (listeners == null) {
            needRemove = true;
        } else {
            if (listener != null) {
                listeners.remove(listener);
            }
            if (listeners.isEmpty()) {
                needRemove = true;
            }
        }

        return needRemove;
    }

    /**
     * Only VIDEO maps to a cache; for AUDIO the file stays null, and listeners get
     * onSuccess(null).
     */
    private enum FileType {
        VIDEO, AUDIO
    }

    /**
     * 获取缓存请求的ResponseHandler
     *
     * @param context
     * @param url
     * @param fileType
     * @param key
     * @return
     */
    private static AsyncHttpResponseHandler getCacheResponseHandler(final Context context, final String url, final
    FileType fileType,
                                                                    final String key) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] data) {
                // Header parsing and the cache write run on the executor, so this callback returns
                // at once.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        long contentLength = 0;
                        // Header names are matched case-sensitively. Without a Content-Length
                        // header the length stays 0, so any non-null body passes; a value that
                        // fails to parse is printed and ignored.
                        for (int i = 0; i < headers.length; i++) {
                            Header header = headers[i];
                            if (HTTP.CONTENT_LEN.equals(header.getName())) {
                                try {
                                    contentLength = Long.parseLong(header.getValue());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Example: a 2048-byte Content-Length with 2048 bytes received goes to the
                        // cache, while 1500 bytes received leads to the delayed failure.
                        if (data != null && data.length >= contentLength) {
                            DiskLruCache cache = null;
                            if (fileType == FileType.VIDEO) {
                                cache = DiskLruCacheUtils.getVideoCache(context);
                            }
                            File file = null;
                            if (cache != null) {
                                try {
                                    // With a null editor nothing is written, but flush and getFile
                                    // still run and may return a file that was stored before.
                                    DiskLruCache.Editor editor = cache.edit(key);
                                    if (editor != null) {
                                        OutputStream os = editor.newOutputStream(0);
                                        os.write(data);
                                        os.close();

                                        //保存数据到缓存
                                        editor.commit();
                                    }
                                    //刷新，否则无法getFile
                                    cache.flush();

                                    //获取缓存的文件
                                    file = cache.getFile(key);
                                } catch (IOException e) {
                                    // On an IO error the file stays null, and listeners still get
                                    // onSuccess with null.
                                    e.printStackTrace();
                                }
                            }

                            //获取缓存的文件
                            final File cacheFile = file;
                            //在主线程执行
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    invokeOnSuccess(url, cacheFile);
                                }
                            });
                        } else {
                            //因为某些特殊原因导致无数据的返回，延迟失败的处理
                            // The url goes in obj, so that only this url's failure or cancel
                            // removes the message.
                            Message message = mHandler.obtainMessage(ACTION_INVOKE_ON_FAILURE, url);
                            // The url goes in the Bundle as well, because handleMessage reads it
                            // from there.
                            Bundle data = new Bundle();
                            data.putString(EXTRA_URL, url);
                            message.setData(data);
                            // If onFailure or onCancel for this url arrives within the delay, they
                            // remove this message and report the outcome themselves.
                            mHandler.sendMessageDelayed(message, INVOKE_FAILURE_DELAY);
                        }
                    }
                });

            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final
            Throwable error) {
                // Removes this url's pending delayed failure before the real error is reported.
                mHandler.removeMessages(ACTION_INVOKE_ON_FAILURE, url);
                invokeOnFailure(url, error);
            }

            @Override
            public void onCancel() {
                super.onCancel();
                // The same removal as in onFailure, so a cancelled download does not also report
                // the delayed failure.
                mHandler.removeMessages(ACTION_INVOKE_ON_FAILURE, url);
                invokeOnCancel(url);
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // The cast to double avoids integer division. Example: 512 of 2048 bytes gives
                // 0.25 * 100 = 25.
                int progress = (int) (((double) bytesWritten / totalSize) * 100);
                invokeOnProgress(url, progress);
            }
        };
    }

    /**
     * 执行所有匹配正在下载的url的回调的onProgress
     *
     * @param url
     */
    private static void invokeOnProgress(String url, int progress) {
        // Progress never changes the listener set.
        HashSet<DownloadListener> listeners = mListeners.get(url);
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadListener listener : listeners) {
                listener.onProgress(progress);
            }
        }
    }

    /**
     * 执行所有匹配url的回调的onSuccess
     *
     * @param url
     * @param file
     */
    private static void invokeOnSuccess(String url, File file) {
        HashSet<DownloadListener> listeners = mListeners.get(url);
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadListener listener : listeners) {
                listener.onSuccess(file);
            }
            // The set is cleared and the key removed, so the url is no longer downloading and a
            // later start begins a new request.
            listeners.clear();
        }
        mListeners.remove(url);
    }

    /**
     * 执行所有匹配url的下载的回调的onFailure
     *
     * @param url
     * @param error
     */
    private static void invokeOnFailure(String url, Throwable error) {
        HashSet<DownloadListener> listeners = mListeners.get(url);
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadListener listener : listeners) {
                listener.onFailure(error);
            }
            // As on success, all listeners are notified once, and then the url's entry is dropped.
            listeners.clear();
        }
        mListeners.remove(url);
    }

    /**
     * 执行所有匹配url的下载的回调的onCancel
     *
     * @param url
     */
    private static void invokeOnCancel(String url) {
        HashSet<DownloadListener> listeners = mListeners.get(url);
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadListener listener : listeners) {
                listener.onCancel();
            }
            listeners.clear();
        }
        // Listeners already removed by stopListening do not get this second onCancel.
        mListeners.remove(url);
    }

    //下载监听器
    public static interface DownloadListener {
        /**
         * The file is null when there is no cache for the file type or the cache write failed.
         */
        void onSuccess(@Nullable File file);

        void onProgress(int progress);

        /**
         * The error is null when the failure comes from the delayed short-body message.
         */
        void onFailure(@Nullable Throwable error);

        /**
         * Called when the request is cancelled and also by stopListening for one listener.
         */
        void onCancel();
    }


    //主线程Handler
    private static class MainThreadHandler extends Handler {
        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only the short-body failure message is handled; it reports a null error for the url
            // stored in the Bundle.
            switch (msg.what) {
                case ACTION_INVOKE_ON_FAILURE:
                    invokeOnFailure(msg.peekData().getString(EXTRA_URL), null);
            }
        }
    }
}
