package com.talralin.ads.nativeads;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talralin.ads.common.NewsFeed;
import com.talralin.ads.common.OnPaidEventListener;

/**
 * Shared state for native ads: an optional news feed, an invalidation flag, and optional listeners
 * that subclasses fire through the notify methods.
 */
public abstract class BaseNativeAd {
    private final String TAG = BaseNativeAd.class.getSimpleName();

    private NewsFeed mNewsFeed;

    private boolean mInvalidated = false;

    @Nullable
    private NewsClickListener mNewsClickListener;

    @Nullable
    private NativeEventListener mNativeEventListener;

    @Nullable
    private OnPaidEventListener mOnPaidEventListener;

    public abstract void clear(@NonNull View view);

    public abstract void destroy();

    public abstract void prepare(@NonNull View nativeView);

    protected BaseNativeAd() {
    }

    public NewsFeed getNewsFeed() {
        return mNewsFeed;
    }

    /**
     * One-way: nothing here clears the flag once it is set.
     */
    public void invalidate() {
        mInvalidated = true;
    }

    public boolean isInvalidated() {
        return mInvalidated;
    }

    /**
     * The notify methods and onPaidEvent do nothing while the matching listener is unset.
     */
    public void notifyAdClicked() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdClicked();
        }
    }

    public void notifyAdImpressed() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdImpressed();
        }
    }

    public void notifyNewsClicked() {
        if (mNewsClickListener != null) {
            mNewsClickListener.onNewsClicked();
        }
    }

    /**
     * revenue is passed to the listener unchanged.
     */
    public void onPaidEvent(double revenue) {
        if (mOnPaidEventListener != null) {
            mOnPaidEventListener.onPaidEvent(revenue);
        }
    }

    /**
     * Each setter replaces the previous listener. Passing null stops further callbacks.
     */
    public void setNativeEventListener(@Nullable NativeEventListener nativeEventListener) {
        mNativeEventListener = nativeEventListener;
    }

    public void setNewsClickListener(@Nullable NewsClickListener newsClickListener) {
        mNewsClickListener = newsClickListener;
    }

    public void setNewsFeed(NewsFeed newsFeed) {
        mNewsFeed = newsFeed;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        mOnPaidEventListener = onPaidEventListener;
    }

    public interface NewsClickListener {
        void onNewsClicked();
    }

    public interface NativeEventListener {
        void onAdClicked();
        void onAdImpressed();
    }

}
