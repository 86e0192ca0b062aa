/*
 * Provides the count, item and id lookups of a list adapter over a caller-supplied List and leaves
 * getView to subclasses. The list is stored by reference, so changes the caller makes are seen by
 * getCount and getItem. An item's id is simply its position.
 */
package com.melleno.a.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base class of the common List View Adapter.
 *
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
