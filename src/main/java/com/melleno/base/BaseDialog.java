/*
 * Base dialog that stores its cancel behaviour in flags and applies them to the platform Dialog
 * only once, in onCreate. The public setCancelable and setCanceledOnTouchOutside overrides are
 * empty, so the chainable flag setters are the only way to configure cancelling, and they must be
 * called before the dialog is first created. The setters return this, cast to the caller's
 * subclass type, so calls can be chained.
 */
package com.melleno.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public abstract class BaseDialog extends Dialog {

	private boolean cancelableFlag = true;	// 不需要对话框取消的在链式构建时显式调用setCancelableFlag(false)
	/** @see #getKeepShowing() */
	private boolean keepShowing = true;
	/** 点外部是否取消 */
	private boolean touchOutsideFlag = true;
	protected Context dialogContext;
	
	public BaseDialog(Context context, int theme) {
		super(context, theme);
		dialogContext = getContext();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When cancelableFlag is false, it wins over touchOutsideFlag: neither back nor an outside
        // tap cancels the dialog.
        if (cancelableFlag) {
            // Calls go to super because this class's own overrides of these methods do nothing.
            super.setCancelable(true);
            // 按返回可取消，点外部是否取消由标志决定
            super.setCanceledOnTouchOutside(touchOutsideFlag);
        } else {
            super.setCancelable(false);
            super.setCanceledOnTouchOutside(false);
        }
    }

    /**
	 * 读取并强制转换目标控件对象
	 */
	@SuppressWarnings("unchecked")
	public final <E extends View> E findViewSafe(int id) {
		try {
			return (E) findViewById(id);
		} catch (ClassCastException ex) {
			// 控件类型不匹配
			ex.printStackTrace();
			throw ex;
		}
	}
	
	// 取消行为只由标志位在 onCreate 中设置，外部调用不生效
	@Override
	public void setCancelable (boolean flag) {
	}
	
	@Override
	public void setCanceledOnTouchOutside (boolean cancel) {
	}
	
	/**
	 * 设置false则对话框不可取消
	 */
	@SuppressWarnings("unchecked")
	public <E extends BaseDialog> E setCancelableFlag (boolean flag) {
		this.cancelableFlag = flag;
		// An unchecked cast of this to the caller's subclass type, which keeps chained calls typed
		// as that subclass.
		return (E) this;
	}
	
	public boolean getCancelableFlag() {
		return cancelableFlag ;
	}
	
	/**
	 * 设置点击外部是否取消
	 */
	@SuppressWarnings("unchecked")
	public <E extends BaseDialog> E setTouchOutsideFlag (boolean flag) {
		this.touchOutsideFlag = flag;
		return (E) this;
	}
	
	/**
	 * 是否保持显示
	 */
	public boolean getKeepShowing() {
		return keepShowing;
	}
	
	/**
	 * 重设标志：可取消、点外部可取消、不保持显示
	 */
	@SuppressWarnings("unchecked")
	public <E extends BaseDialog> E resetFlags() {
		this.cancelableFlag = true;
		// keepShowing starts true and this is the only place that changes it; this class only
		// exposes it through getKeepShowing.
		this.keepShowing = false;
		this.touchOutsideFlag = true;
		return (E) this;
	}
	
}
