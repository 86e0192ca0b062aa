/*
 * Tests the library's dialogs and no-scroll list on a bare Activity, away from the app's screens.
 * Dialog listeners record their calls in calls, so a test can assert which callbacks ran and in
 * what order. The checks cover default texts and hidden titles, cancel rules, which clicks close a
 * dialog, row backgrounds in SelectionDialog, and the height LibNoScrollListView measures.
 */
package com.melleno.note.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melleno.a.dialog.ConfirmDialog;
import com.melleno.a.dialog.EditDialog;
import com.melleno.a.dialog.LoadingDialog;
import com.melleno.a.dialog.SelectionDialog;
import com.melleno.lib.R;
import com.melleno.lib.view.LibNoScrollListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class LibraryPartsTest extends AppTestBase {
    private Activity activity;
    /**
     * JUnit creates a new test instance for each test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void openActivity() {
        // A plain platform Activity is enough as the context for the dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ConfirmDialog confirm(String title) {
        // Every dialog built here shows the body text 内容 and logs sure or cancel into calls.
        return new ConfirmDialog(activity, title, "内容", new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onSure() {
                calls.add("sure");
            }
        });
    }

    @Test
    public void confirmDialogDefaultTextsButtonsAndCancelRules() {
        // A null title hides the title view.
        ConfirmDialog plain = confirm(null);
        plain.show();
        assertEquals(View.GONE, plain.findViewById(R.id.mLibTvTitle).getVisibility());
        assertEquals("内容", text(plain, R.id.mLibTvContent));
        assertEquals("取消", text(plain, R.id.mLibBtnCancel));
        assertEquals("确定", text(plain, SURE));
        assertTrue(shadowOf(plain).isCancelable());
        assertTrue(shadowOf(plain).isCancelableOnTouchOutside());
        // Confirm closes the dialog and logs sure.
        click(plain, SURE);
        assertFalse(plain.isShowing());

        // The setters return the dialog, so they chain. Afterwards back still cancels, but
        // touching outside no longer does.
        ConfirmDialog set = confirm("标题").setSureText("好").showCancelButton(false)
                .setTouchOutsideFlag(false);
        set.show();
        assertEquals("标题", text(set, R.id.mLibTvTitle));
        assertEquals("好", text(set, SURE));
        assertEquals(View.GONE, set.findViewById(R.id.mLibBtnCancel).getVisibility());
        assertTrue(shadowOf(set).isCancelable());
        assertFalse(shadowOf(set).isCancelableOnTouchOutside());

        ConfirmDialog fixed = confirm(null).setCancelableFlag(false);
        fixed.show();
        assertFalse(shadowOf(fixed).isCancelable());
        // With cancelable turned off, the cancel button logs cancel but the dialog stays open.
        click(fixed, R.id.mLibBtnCancel);
        assertTrue(fixed.isShowing());
        // The order is plain's sure, then fixed's cancel; set was never clicked.
        assertEquals(List.of("sure", "cancel"), calls);
    }

    @Test
    public void editDialogStaysUntilItsListenerClosesIt() {
        final EditDialog edit = new EditDialog(activity, null, null);
        edit.setListener(new EditDialog.EditListener() {
            @Override
            public void onCancel(String content) {
                // This listener closes the dialog itself on cancel; clicking sure alone does not
                // close it.
                edit.cancel();
            }

            @Override
            public void onSure(String content) {
                calls.add(content);
            }
        }).setDefaultText("默认").show();
        assertEquals(View.GONE, edit.findViewById(R.id.mLibTvTitle).getVisibility());
        assertEquals("取消", text(edit, R.id.mLibBtnCancel));
        assertEquals("确定", text(edit, SURE));
        ((TextView) edit.findViewById(R.id.mLibEdtContent)).setText("  名字 ");
        // The listener receives the text with surrounding spaces trimmed, and the dialog stays
        // open after sure.
        click(edit, SURE);
        assertEquals(List.of("名字"), calls);
        assertTrue(edit.isShowing());
        click(edit, R.id.mLibBtnCancel);
        assertFalse(edit.isShowing());

        // After resetFlags and with no listener set, sure closes the dialog.
        EditDialog reset = new EditDialog(activity, "标题", null).resetFlags();
        reset.show();
        click(reset, SURE);
        assertFalse(reset.isShowing());
    }

    @Test
    public void loadingDialogFallsBackToTheDefaultText() {
        LoadingDialog loading = new LoadingDialog(activity);
        loading.show();
        // When no text is given, the default loading text is shown.
        assertEquals("正在加载...", text(loading, R.id.mLibTvLoadingText));
    }

    private static int background(View row) {
        // The resource id the row's background drawable was created from tells the row shapes
        // apart.
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }

    @Test
    public void selectionDialogRowsGetTopMiddleBottomOrSingleBackgrounds() {
        SelectionDialog three = new SelectionDialog(activity, new String[]{"一", "二", "三"},
                new SelectionDialog.SelectionListener() {
                    @Override
                    public void onItemClick(int position) {
                        calls.add("row " + position);
                    }
                });
        three.show();
        ViewGroup rows = three.findViewById(R.id.mLibLayoutSelection);
        // With three rows, the first gets the top shape, the middle the item shape and the last
        // the bottom shape. Only the first row hides its divider.
        assertEquals(R.drawable.lib_dra_bg_lv_top, background(rows.getChildAt(0)));
        assertEquals(R.drawable.lib_dra_bg_lv_item, background(rows.getChildAt(1)));
        assertEquals(R.drawable.lib_dra_bg_lv_bot, background(rows.getChildAt(2)));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.mViewDivider).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.mViewDivider).getVisibility());
        assertEquals("三", ((TextView) rows.getChildAt(2).findViewById(R.id.mLibTvItemText)).getText());
        // Clicking a row reports its index to the listener and closes the dialog.
        rows.getChildAt(2).performClick();
        assertEquals(List.of("row 2"), calls);
        assertFalse(three.isShowing());

        SelectionDialog one = new SelectionDialog(activity, new String[]{"一"}, null);
        one.show();
        ViewGroup single = one.findViewById(R.id.mLibLayoutSelection);
        // A lone row gets the single shape, and a null listener is accepted.
        assertEquals(R.drawable.lib_dra_bg_lv_one, background(single.getChildAt(0)));
    }

    @Test
    public void noScrollListViewIsMeasuredTallEnoughForAllRows() {
        LibNoScrollListView list = new LibNoScrollListView(activity);
        list.setDividerHeight(0);
        // new String[50] gives fifty null items; only the count matters because getView ignores
        // them.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[50]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = new View(activity);
                row.setLayoutParams(new AbsListView.LayoutParams(10, 20));
                return row;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Fifty rows of 20 pixels with no dividers, measured with an unspecified height, give 50 ×
        // 20 = 1000. That is the full height of all the rows rather than a single screen.
        assertEquals(50 * 20, list.getMeasuredHeight());
    }
}
