/*
 * Shows an array of strings as tappable rows in a dialog and reports the index of the tapped row
 * to a SelectionListener. onCreate inflates one row per item into a container and records each row
 * view in itemViews in the same order as items. A click is then mapped back to its position by
 * looking the view up in that list.
 */
package com.melleno.a.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleno.lib.R;
import com.melleno.base.BaseDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A selection dialog to show a list of selection.
 *
 */
public class SelectionDialog extends BaseDialog {
    private String[] items;
    private SelectionListener listener;

    /**
     * Row views in the same order as items; a view's position in this list is the index reported
     * to the listener.
     */
    private List<View> itemViews = new ArrayList<>();

    private int singleBg = R.drawable.lib_dra_bg_lv_one;
    private int topBg = R.drawable.lib_dra_bg_lv_top;
    private int bottomBg = R.drawable.lib_dra_bg_lv_bot;
    private int middleBg = R.drawable.lib_dra_bg_lv_item;

    public interface SelectionListener {
        void onItemClick(int position);
    }

    public SelectionDialog(Context context, String[] items, SelectionListener listener) {
        super(context, R.style.LibStyle_Dialog);
        dialogContext = context;
        this.items = items;
        this.listener = listener;
    }

    private View createItemView(String text) {
        // Inflated without a parent, so the row's root layout attributes are not applied; addView
        // later gives it the container's default params.
        View itemView = LayoutInflater.from(dialogContext).inflate(R.layout.lib_dia_selection_item, null);
        TextView textView = itemView
                .findViewById(R.id.mLibTvItemText);
        textView.setText(text);
        return itemView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_dia_selection);
        LinearLayout layoutSelection = findViewSafe(R.id.mLibLayoutSelection);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled before the listener runs. A view not found in itemViews
                // gives -1 and is ignored.
                cancel();
                int index = itemViews.indexOf(v);
                if (index != -1 && SelectionDialog.this.listener != null) {
                    SelectionDialog.this.listener.onItemClick(index);
                }
            }
        };
        int size = items.length;
        // A single item gets the single-row background, and its divider keeps the layout's
        // setting. Otherwise the first row hides its divider, and with three items rows 0, 1 and 2
        // get the top, middle and bottom backgrounds. An empty array adds no rows.
        if (size == 1) {
            View itemView = createItemView(items[0]);
            itemView.setBackgroundResource(singleBg);
            itemView.setOnClickListener(listener);
            layoutSelection.addView(itemView);
            itemViews.add(itemView);
        } else {
            for (int i = 0; i < size; i++) {
                View itemView = createItemView(items[i]);
                itemView.findViewById(R.id.mViewDivider).setVisibility(i == 0 ? View.GONE : View.VISIBLE);
                itemView.setBackgroundResource(i == 0 ? topBg : i == size - 1 ? bottomBg : middleBg);
                itemView.setOnClickListener(listener);
                layoutSelection.addView(itemView);
                itemViews.add(itemView);
            }
        }
    }
}
