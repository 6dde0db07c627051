/*
 * Declares a store module with two payment paths: one whose app id and payment key are plain
 * getter and setter pairs and whose outcome arrives on one of three OnWXPayListener methods as a
 * JSONObject, and one driven from a WebView by url through alipayInterceptorWithUrl.
 */
package com.galvivo.module.interfaces.iapv4.market;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.galvivo.module.HiveModule;

import java.util.List;

import org.json.JSONObject;

/**
 * The Lebi store module (IAPV4 market), with its WeChat Pay and Alipay payments.
 * <p>
 * In Java so that the WeChat ids reach Kotlin both as properties and as get/set calls.
 */
public interface MarketLebi extends HiveModule {

    String getWechatAppId();

    void setWechatAppId(String wechatAppId);

    String getWechatPaymentKey();

    void setWechatPaymentKey(String wechatPaymentKey);

    /** True when WeChat Pay can be offered on this device. */
    boolean canUseWechatPay();

    /** Pays the order that the charge page's purchase request uri describes, with WeChat Pay. */
    void purchaseLebiOnWechat(Activity activity, Uri uri, OnWXPayListener listener);

    /** Url prefixes the charge page must not load; null when there are none. */
    List<String> getLebiBlackListUrl();

    /** Hands url to Alipay; true when Alipay took it. */
    boolean alipayInterceptorWithUrl(Activity activity, WebView view, String url, boolean isShowLoading);

    /** HiveModuleName.IapV4_Market_Lebi, which is this interface's name. */
    @Override
    default String getHiveModuleName() {
        // Derived from the class literal, so the value is the fully qualified interface name and
        // follows the interface if its package or name changes.
        return MarketLebi.class.getName();
    }

    /** The outcome of a WeChat Pay payment, each with the fields the charge page takes. */
    interface OnWXPayListener {
        void onPurchaseCancel(JSONObject json);

        void onPurchaseFail(JSONObject json);

        void onPurchaseSuccess(JSONObject json);
    }
}
