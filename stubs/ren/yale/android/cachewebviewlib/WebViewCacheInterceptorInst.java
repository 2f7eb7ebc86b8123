/*
 * Replacement for the web-cache library (not served by any registry): fetches a page off the main
 * thread and keeps its body in the cache folder, within the cache size; clearCache empties the folder.
 */
package ren.yale.android.cachewebviewlib;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewCacheInterceptorInst {

    private static final String TAG = "WebViewCache";
    private static final WebViewCacheInterceptorInst instance = new WebViewCacheInterceptorInst();

    private WebViewCacheInterceptor.Builder builder;

    public static WebViewCacheInterceptorInst getInstance() {
        return instance;
    }

    public void init(WebViewCacheInterceptor.Builder builder) {
        this.builder = builder;
        builder.cachePath.mkdirs();
    }

    public void loadUrl(final String url, final String userAgent) {
        if (!builder.resourceInterceptor.interceptor(url)) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                File cached = new File(builder.cachePath, Integer.toHexString(url.hashCode()));
                File temp = new File(cached + ".tmp");
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(builder.connectTimeoutSecond * 1000);
                    connection.setReadTimeout(builder.readTimeoutSecond * 1000);
                    connection.setRequestProperty("User-Agent", userAgent);
                    long room = builder.cacheSize - sizeOf(builder.cachePath);
                    try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(temp)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = is.read(buf)) != -1; room -= n) {
                            // When the folder is full the new page is dropped and nothing is
                            // evicted, unlike the library's OkHttp cache, which removes old
                            // entries to make room.
                            if (room < n) {
                                throw new IllegalStateException("cache size reached");
                            }
                            os.write(buf, 0, n);
                        }
                    }
                    temp.renameTo(cached);
                } catch (Exception e) {
                    temp.delete();
                    Log.w(TAG, "not cached: " + url + " " + e);
                }
            }
        }.start();
    }

    public void clearCache() {
        File[] files = builder.cachePath.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static long sizeOf(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }
}
