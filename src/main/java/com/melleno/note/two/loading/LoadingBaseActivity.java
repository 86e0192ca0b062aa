/*
 * Adds loading helpers to the base activity: a LoadingDialog shown with a message and later
 * cancelled, plus a null-tolerant way to cancel an AsyncTask. Errors from showing or cancelling
 * the dialog are printed and swallowed instead of reaching the caller.
 */
package com.melleno.note.two.loading;

import android.os.AsyncTask;

import com.melleno.base.BaseActivity;
import com.melleno.a.dialog.LoadingDialog;

public class LoadingBaseActivity extends BaseActivity {

    /**
     * Holds only the most recent dialog; calling showLoadingDialog again replaces the reference,
     * so hideLoading then cancels only the newest one.
     */
    private LoadingDialog progressDialog;

    /**
     * Passes true so a running background step may be interrupted; a null task is ignored.
     */
    protected void cancelTask(AsyncTask task) {
        if (task != null) {
            task.cancel(true);
        }
    }

    protected void showLoadingDialog(String msg) {
        try {
            progressDialog = new LoadingDialog(mContext, msg);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showLoading() {
        showLoadingDialog("正在加载...");
    }

    /**
     * Does nothing if no dialog has been shown.
     */
    protected void hideLoading() {
        try {
            if (null != progressDialog) {
                progressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
