/*
 * Tests the donate dialog opened from the settings screen, checking the intent or toast each of
 * its buttons produces. openDonate keeps the settings activity in a field so each test can read
 * the intent a button started from it.
 */
package com.melleno.note.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.melleno.lib.app.R;

import org.junit.Test;

public class DonateDialogTest extends AppTestBase {
    private Activity settings;

    private Dialog openDonate() throws Exception {
        settings = openSettings();
        // Qualified with the app's R because this file imports the library's R.
        click(settings, com.melleno.note.two.R.id.mLayoutDonate);
        return dialog();
    }

    @Test
    public void donorsOpensTheDonatePageInABrowser() throws Exception {
        Dialog donate = openDonate();
        click(donate, R.id.mBtnShowDonor);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the prefix is compared, up to the t= parameter.
        assertTrue(intent.getDataString().startsWith("https://cdn.example/extra_files/donate.html?t="));
        // The dialog closes once the page has been opened.
        assertFalse(donate.isShowing());
    }

    @Test
    public void evaluateOpensTheStorePage() throws Exception {
        click(openDonate(), R.id.mBtnEvaluate);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.melleno.note.two", intent.getDataString());
        assertEquals("谢谢你的支持与好评！", toast());
    }

    @Test
    public void withoutABrowserOrAStoreTheDialogSaysSo() throws Exception {
        // With activity checking on, Robolectric refuses to start an intent that no activity
        // resolves. None are registered here, so both buttons fall back to their toasts.
        shadowOf(app).checkActivities(true);
        click(openDonate(), R.id.mBtnShowDonor);
        assertEquals("貌似找不到浏览器啊大兄弟！", toast());
        // The first click closed its dialog, so a fresh one is opened for the second button.
        click(openDonate(), R.id.mBtnEvaluate);
        assertEquals("找不到应用商店 →_→", toast());
    }

    @Test
    public void weChatSwapsTheContentToItsPayView() throws Exception {
        Dialog donate = openDonate();
        click(donate, R.id.mBtnWXPay);
        // This button leaves the dialog open and switches its default layout to a pay layout.
        assertTrue(donate.isShowing());
        assertEquals(View.GONE, donate.findViewById(R.id.mLayoutDefault).getVisibility());
        assertEquals(View.VISIBLE, donate.findViewById(R.id.mLayoutWXPay).getVisibility());
    }

    @Test
    public void alipayOpensItsQrIntentWhenInstalled() throws Exception {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        // Registering a package with this name makes the payment app appear installed.
        shadowOf(app.getPackageManager()).installPackage(alipay);
        click(openDonate(), R.id.mBtnAliPay);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // The intent is aimed at that package and uses its own URI scheme.
        assertEquals("com.eg.android.AlipayGphone", intent.getPackage());
        assertEquals("alipayqr", intent.getScheme());
        assertTrue(intent.getDataString().contains("YOUR_ALIPAY_QR_CODE"));
        assertEquals("正在打开支付宝...", toast());
    }

    @Test
    public void alipayAccountIsCopiedWhenAlipayIsMissing() throws Exception {
        // With the package absent, the account is copied to the clipboard instead of opening an
        // app.
        click(openDonate(), R.id.mBtnAliPay);
        assertEquals("donate@mail.example", clipboard());
        assertEquals("支付宝账号已复制到剪切板", toast());
    }
}
