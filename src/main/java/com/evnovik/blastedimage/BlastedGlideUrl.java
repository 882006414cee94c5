/*
 * Lets Glide cache an image under a key chosen by the caller instead of under its URL, so two URLs
 * can share one cache entry.
 */
package com.evnovik.blastedimage;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

public class BlastedGlideUrl extends GlideUrl {
    private final String cacheKey;

    public BlastedGlideUrl(String url, String cacheKey) {
        super(url);
        this.cacheKey = cacheKey;
    }

    public BlastedGlideUrl(String url, String cacheKey, Headers headers) {
        super(url, headers);
        this.cacheKey = cacheKey;
    }

    @Override
    public String getCacheKey() {
        // A null or empty key falls back to Glide's URL-based key.
        if (cacheKey == null || cacheKey.isEmpty()) {
            return super.getCacheKey();
        }
        return cacheKey;
    }
}
