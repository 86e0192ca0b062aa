/*
 * Lays out every subclass screen inside a shared frame (the lib_act_basic layout) that holds a
 * title bar, a content area and loading, empty and error views. setContentView builds this frame,
 * sets the status bar style, looks up all the frame's views into fields and wires their clicks to
 * overridable hooks (onMenuNClick, onEmptyRetry, onErrorRetry). The show* methods then switch
 * which of the four sibling layouts is visible through switchLayout, which tracks the visible one
 * in currentLayout. Subclasses must call setContentView before any title, menu or show* method,
 * because the fields are only assigned there.
 */
package com.melleno.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melleno.lib.R;
import com.melleno.a.util.CommonUtils;

public abstract class BaseActivity extends Activity {
	
	// 以下控件均来自 lib_act_basic 布局	=====================================
	
	private View actionBar;		// 顶部标题栏
	private TextView titleText;		// 标题文字
	private ImageButton menuButton1;	// 标题栏按钮1
	private ImageButton menuButton2;	// 标题栏按钮2
	private Button menuButton3;	// 标题栏按钮3
	private View actionBarDivider;		// 标题栏分割线
	
	private View contentLayout;		// 内容区
	
	private View loadingLayout;
	private TextView loadingText;
	
	private View emptyLayout;
	private ImageView emptyIcon;
	private TextView emptyText;
	
	private View errorLayout;
	private ImageView errorIcon;
	private TextView errorText;
	
	/**
	 * Holds exactly one of the content, loading, empty or error layouts, so switchLayout knows
	 * which one to hide before showing the next.
	 */
	private View currentLayout;	// 内容区父布局中当前正在显示的子布局对象
	
	protected Context mContext;
	protected Context appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		appContext = this.getApplicationContext();
	}

	@Override
	public void setContentView(int layoutResID) {
		
		// With a null parent, the root's layout_ attributes are not applied at inflate time; the
		// view is then wrapped by the View overload below.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}
	
	@Override
	public void setContentView(View view) {

		// The subclass view becomes a child of the frame's content area, so every screen shares
		// the same title bar and state layouts.
		View basic = getLayoutInflater().inflate(R.layout.lib_act_basic, null);
		// A null view leaves the content area empty but still builds the frame and looks up its
		// views.
		if (null != view)
			((ViewGroup) basic.findViewById(R.id.mLibLayoutContentUI)).addView(view);
		
		super.setContentView(basic);
		
		Window window = getWindow();
		
		// On API 21 and up, content is laid out under a fully transparent status bar; on 19 and 20
		// the bar is only made translucent; below 19 the window is left as it is.
		if (Build.VERSION.SDK_INT >= 21) {
			// 取消透明状态栏
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// 防止系统栏隐藏时内容区域大小发生变化
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// 允许绘制系统栏背景
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// 设置状态栏为透明色
			window.setStatusBarColor(Color.TRANSPARENT);
			
		} else if (Build.VERSION.SDK_INT >= 19) {
			// 设置布局到状态栏下，且背景为半透明
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		// These lookups assume the frame is already attached through super.setContentView above;
		// before that, findViewById would not find the frame's views.
		actionBar = findViewById(R.id.mLibLayoutActionBar);
		titleText = findViewChecked(R.id.mLibTvTitle);
		menuButton1 = findViewChecked(R.id.mLibIbtMenu1);
		menuButton2 = findViewChecked(R.id.mLibIbtMenu2);
		menuButton3 = findViewChecked(R.id.mLibBtnMenu3);
		actionBarDivider = findViewById(R.id.mLibViewActionBarDivider);

		menuButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenu1Click();
			}
		});
		menuButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenu2Click();
			}
		});
		menuButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenu3Click();
			}
		});
		
		contentLayout = findViewById(R.id.mLibLayoutContentUI);

		loadingLayout = findViewById(R.id.mLibLayoutLoadingUI);
		loadingText = findViewChecked(R.id.mLibTvLoadingUIText);

		emptyLayout = findViewById(R.id.mLibLayoutEmptyUI);
		emptyIcon = findViewChecked(R.id.mLibIVEmptyUIIcon);
		emptyText = findViewChecked(R.id.mLibTvEmptyUIText);
		
		errorLayout = findViewById(R.id.mLibLayoutErrorUI);
		errorIcon = findViewChecked(R.id.mLibIVErrorUIIcon);
		errorText = findViewChecked(R.id.mLibTvErrorUIText);
		
		// One shared listener picks the hook by comparing view identity, so only taps on the empty
		// or error layout reach a retry hook; content and loading taps are not handled here.
		View.OnClickListener uiClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(v == errorLayout) {
            		onErrorRetry();
            	} else if(v == emptyLayout) {
            		onEmptyRetry();
            	}
            }
        };
        emptyLayout.setOnClickListener(uiClicked);
        errorLayout.setOnClickListener(uiClicked);
		
		// Assumes the content area starts as the visible child; the first switchLayout call hides
		// it.
		currentLayout = contentLayout;
	}
	
	/**
	 * 读取并强制转换目标控件对象
	 */
	@SuppressWarnings("unchecked")
	public final <E extends View> E findViewChecked(int id) {
		try {
			// Returns the view typed as whatever the caller assigns it to; a type mismatch
			// surfaces as a ClassCastException, which is printed and rethrown.
			return (E) findViewById(id);
		} catch (ClassCastException ex) {
			// 控件类型不匹配
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * 设置标题栏按钮1的图片并显示
	 */
	protected void setMenu1Icon(int drawableRes) {
		menuButton1.setImageResource(drawableRes);
		menuButton1.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置标题栏按钮3的文字并显示
	 */
	protected void setActionButton(String text) {
		menuButton3.setText(text);
		menuButton3.setVisibility(View.VISIBLE);
	}
	
	/**
	 * With menu1AsBack, the back drawable is drawn left of the title text and a tap on the title
	 * calls closeActivity; menuButton1 is not touched. Passing false leaves any icon or listener
	 * set by an earlier call in place.
	 */
	protected void setTitleBar (String title, boolean menu1AsBack) {
		titleText.setText(title);
		actionBar.setVisibility(View.VISIBLE);
		if (menu1AsBack) {
			Drawable dra = ContextCompat.getDrawable(mContext, R.drawable.lib_dra_ic_btn_back);
			titleText.setCompoundDrawablesWithIntrinsicBounds(dra, null, null, null);

			titleText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity();
				}
			});
		}
	}
	
	/**
	 * 切换当前可视布局
	 */
	private void switchLayout (View targetLayout) {
		// The current layout is hidden before the target is shown, so if the target is already
		// current it still ends up visible.
		currentLayout.setVisibility(View.GONE);
		targetLayout.setVisibility(View.VISIBLE);
		currentLayout = targetLayout;
	}

	/**
	 * 空数据ui的点击事件
	 */
	protected void onEmptyRetry() {}
	
	/**
	 * 错误ui的点击事件
	 */
	protected void onErrorRetry() {}	
	
	/**
	 * 菜单1点击事件
	 */
	protected void onMenu1Click() {}
	
	/**
	 * 菜单2点击事件
	 */
	protected void onMenu2Click() {}
	
	/**
	 * 菜单3点击事件
	 */
	protected void onMenu3Click() {}

	/**
	 * 显示内容UI
	 */
	protected void showContentLayout() {
		if (contentLayout.getVisibility() != View.VISIBLE) {
			switchLayout(contentLayout);
		}
	}
	
	/**
	 * 跳转其他Activity并指定请求码
	 */
	protected void navigateForResult(Class<?> cls, int requestCode) {
		startActivityForResult(new Intent(mContext, cls), requestCode);
	}
	
	/**
	 * 显示默认的加载中UI
	 */
	protected void showLoadingDefault() {
		showLoadingLayout(null);
	}
	
	/**
	 * 显示加载中UI
	 */
	protected void showLoadingLayout(String tips) {
		// Each show* method returns early when its layout is already visible. For example,
		// showLoadingLayout("A") followed by showLoadingLayout("B") keeps the text "A".
		if (loadingLayout.getVisibility() != View.VISIBLE) {
			loadingText.setText(TextUtils.isEmpty(tips) 
					? getString(R.string.lib_string_tips_loading) : tips);
			switchLayout(loadingLayout);
		}
	}
	
	protected void showEmptyDefault() {
		showEmptyLayout(0, null);
	}
	
	/**
	 * @param resId <= 0时给出默认空状态图标
	 */
	protected void showEmptyLayout(int resId, String tips) {
		if (emptyLayout.getVisibility() != View.VISIBLE) {
			// showEmptyDefault passes 0 and null, which selects the default icon and the default
			// string.
			emptyIcon.setImageResource(resId > 0 ? resId : R.drawable.lib_pic_ic_empty);
			emptyText.setText(TextUtils.isEmpty(tips) 
					? getString(R.string.lib_string_tips_empty) : tips);
			switchLayout(emptyLayout);
		}
	}

	/**
	 * @param resId <= 0时给出默认错误图标
	 */
	protected void showErrorLayout(int resId, String tips) {
		if (errorLayout.getVisibility() != View.VISIBLE) {
			errorIcon.setImageResource(resId > 0 ? resId : R.drawable.lib_pic_ic_error);
			errorText.setText(TextUtils.isEmpty(tips) 
					? getString(R.string.lib_string_tips_error) : tips);
			switchLayout(errorLayout);
		}
	}
	
	protected void showErrorMessage(String errorInfo) {
		// Passing 0 selects the default error icon; an empty errorInfo also selects the default
		// error text.
		showErrorLayout(0, errorInfo);
	}
	
	/**
	 * 异常处理
	 */
	protected void handleError (Throwable e) {
		// Only prints the stack trace; subclasses can override it to report errors, including
		// toast failures from showShortToast.
		e.printStackTrace();
	}
	
	/**
	 * 以短提示显示文本
	 */
	protected void showShortToast (String text) {
		// A toast failure is passed to handleError instead of escaping to the caller.
		try {
			CommonUtils.showShortToast(getApplicationContext(), text);
		} catch (Exception e) {
			handleError(e);
		}
	}
	
	protected void closeActivity() {
		finish();	
	}
	
}
