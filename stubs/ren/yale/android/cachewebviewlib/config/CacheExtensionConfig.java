/*
 * Replacement for the web-cache library (not served by any registry): the cache's file-type settings;
 * this replacement caches what the ResourceInterceptor accepts and has no settings of its own here.
 */
package ren.yale.android.cachewebviewlib.config;

/**
 * No members, unlike the library's class, which offers addExtension and removeExtension.
 */
public class CacheExtensionConfig {
}
