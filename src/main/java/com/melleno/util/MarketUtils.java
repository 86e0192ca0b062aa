/*
 * Static helpers built on CommonUtils's toast and clipboard functions: one opens an app's store
 * page, the other copies text and confirms with a toast.
 */
package com.melleno.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.melleno.a.util.CommonUtils;

public class MarketUtils extends CommonUtils {

	public static void openAppMarket(Context context, String packageName) {

		try {
			// A market details URI for packageName. If no activity handles it, the exception goes
			// to the fallback toast below.
			Intent intent = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("market://details?id=" + packageName));
			context.startActivity(intent);

			showToast(context.getApplicationContext(), "谢谢你的支持与好评！", true);
		} catch (Exception e) {
			showShortToast(context.getApplicationContext(), "找不到应用商店 →_→");
		}
	}

    public static void copyTextWithToast(Context context, String text, String prompt) {
        copyToClipboard(context, text);
        showToast(context.getApplicationContext(),
                TextUtils.isEmpty(prompt) ? "已复制：" + text : prompt, true);
    }
}
