/*
 * Donation dialog with four buttons. Show donor opens a web page, evaluate opens this app's store
 * listing, and Alipay launches an Alipay QR intent, or copies an account to the clipboard when
 * Alipay is not installed. All three cancel the dialog first. The WeChat button keeps the dialog
 * open and swaps its default layout for the WeChat pay layout. It inherits the default cancel
 * flags from BaseDialog.
 */
package com.melleno.donate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.melleno.lib.app.R;
import com.melleno.util.AlipayUtils;
import com.melleno.util.MarketUtils;
import com.melleno.base.BaseDialog;

public class DonateDialog extends BaseDialog implements View.OnClickListener {

    public DonateDialog(Context context) {
        super(context, com.melleno.lib.R.style.LibStyle_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_donate_dialog);

        findViewById(R.id.mBtnShowDonor).setOnClickListener(this);
        findViewById(R.id.mBtnEvaluate).setOnClickListener(this);

        findViewById(R.id.mBtnWXPay).setOnClickListener(this);
        findViewById(R.id.mBtnAliPay).setOnClickListener(this);

    }

    private void openDonatePage() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The current time is appended as a query value, so each open requests a distinct URL.
            Uri contentUrl = Uri.parse("https://cdn.example/extra_files/donate.html?t=" + System.currentTimeMillis());
            intent.setData(contentUrl);
            getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MarketUtils.showShortToast(getContext(), "貌似找不到浏览器啊大兄弟！");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mBtnShowDonor) {
            cancel();
            openDonatePage();

        } else if (view.getId() == R.id.mBtnEvaluate) {
            cancel();
            MarketUtils.openAppMarket(dialogContext, getContext().getPackageName());

        } else if (view.getId() == R.id.mBtnWXPay) {
            // No cancel here: the dialog stays up and only swaps which inner layout is shown.
            showWeChatPay();

        } else if (view.getId() == R.id.mBtnAliPay) {
            cancel();
            payWithAlipay();
        }
    }

    private void payWithAlipay() {
        // An installed Alipay gets the QR intent plus a toast; otherwise the account text is
        // copied to the clipboard with a prompt.
        if (AlipayUtils.isAlipayInstalled(dialogContext)) {
            AlipayUtils.openAlipayQr(getContext(), "YOUR_ALIPAY_QR_CODE");
            MarketUtils.showShortToast(getContext(), "正在打开支付宝...");

        } else {
            MarketUtils.copyTextWithToast(getContext(), "donate@mail.example", "支付宝账号已复制到剪切板");
        }
    }

    private void showWeChatPay() {
        MarketUtils.hideViews(findViewById(R.id.mLayoutDefault));
        MarketUtils.showViews(findViewById(R.id.mLayoutWXPay));
    }


}
