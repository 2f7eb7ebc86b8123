/*
 * Replacement for the web-cache library (not served by any registry): decides which URLs are cached.
 */
package ren.yale.android.cachewebviewlib;

public interface ResourceInterceptor {

    boolean interceptor(String url);
}
