package com.melleno.a.util;

import android.util.SparseArray;
import android.view.View;

import com.melleno.lib.R;

/**
 * Caches the found child views in the parent's tag to reuse them next time.
 */
public class ViewHolder {

    /* Returns the child view with the given id, caching it in the parent's tag. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View convertView, int id) {
        final SparseArray<View> holder;
        // Stored under a library id key, so it does not collide with the view's plain tag.
        Object obj = convertView.getTag(R.id.lib_id_view_holder);
        if (obj == null) {
            holder = new SparseArray<>();
            convertView.setTag(R.id.lib_id_view_holder, holder);
        } else {
            holder = (SparseArray<View>) obj;
        }
        View childView = holder.get(id);
        if (childView == null) {
            // An id that is not found caches null, so it is looked up again on the next call.
            childView = convertView.findViewById(id);
            holder.put(id, childView);
        }
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller.
        return (T) childView;
    }
}
