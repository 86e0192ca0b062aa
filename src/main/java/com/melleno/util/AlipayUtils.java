package com.melleno.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.net.URISyntaxException;

/**
 * Helpers to detect the Alipay app and launch it through an intent URI.
 */
public class AlipayUtils {

    /**
     * 检查是否安装支付宝
     */
    public static boolean isAlipayInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            // Flags 0 asks for no extra package info. A missing package throws
            // NameNotFoundException, which yields false.
            PackageInfo packageInfo = pm.getPackageInfo("com.eg.android.AlipayGphone", 0);
            if (packageInfo != null) {
                installed = true;
            } else {
                installed = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }
        return installed;
    }

    public static boolean openAlipayQr(Context context, String urlCode) {
        // urlCode replaces {urlCode} inside an already percent-encoded URL with no escaping.
        // It must contain no characters such as & or # that would split the query or the intent
        // fragment.
        String intentURI = "intent://platformapi/startapp?saId=10000007&" +
                "clientVersion=3.7.0.0718&qrcode=https%3A%2F%2Fqr.alipay.com%2F{urlCode}%3F_s" +
                "%3Dweb-other&_t=1472443966571#Intent;" +
                "scheme=alipayqr;package=com.eg.android.AlipayGphone;end";

        return startIntentUri(context, intentURI.replace("{urlCode}", urlCode));
    }

    /**
     * Returns false only on an unparsable URI or when no activity matches. Any other exception
     * propagates to the caller.
     */
    public static boolean startIntentUri(Context context, String intentUri) {
        boolean open = true;

        try {
            // URI_INTENT_SCHEME parses the "intent:" form, including its package and scheme.
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            context.startActivity(intent);

        } catch (URISyntaxException e) {
            open = false;
            e.printStackTrace();
        } catch (ActivityNotFoundException e) {
            open = false;
            e.printStackTrace();

        }

        return open;
    }
}
