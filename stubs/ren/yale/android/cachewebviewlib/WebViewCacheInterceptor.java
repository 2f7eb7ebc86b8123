/*
 * Replacement for the web-cache library (not served by any registry): the cache's settings.
 */
package ren.yale.android.cachewebviewlib;

import android.content.Context;

import java.io.File;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class WebViewCacheInterceptor {

    public static class Builder {

        File cachePath;
        long cacheSize;
        int connectTimeoutSecond;
        int readTimeoutSecond;
        ResourceInterceptor resourceInterceptor;

        public Builder(Context context) {
            cachePath = new File(context.getCacheDir(), "cache_path");
        }

        public Builder setCachePath(File file) {
            cachePath = file;
            return this;
        }

        public Builder setCacheSize(long size) {
            cacheSize = size;
            return this;
        }

        public Builder setConnectTimeoutSecond(int second) {
            connectTimeoutSecond = second;
            return this;
        }

        public Builder setReadTimeoutSecond(int second) {
            readTimeoutSecond = second;
            return this;
        }

        /**
         * The config is ignored here, unlike the library's builder, which keeps it to pick the
         * file types that are cached.
         */
        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            return this;
        }

        public Builder setResourceInterceptor(ResourceInterceptor interceptor) {
            resourceInterceptor = interceptor;
            return this;
        }
    }
}
