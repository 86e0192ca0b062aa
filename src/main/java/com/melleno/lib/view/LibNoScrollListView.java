/*
 * A ListView that measures itself tall enough for all its rows, so inside a scrolling parent it
 * shows every item at once instead of scrolling on its own.
 */
package com.melleno.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**组件-不带滚动条的ListView
 */
public class LibNoScrollListView extends ListView
{
    public LibNoScrollListView(Context context)
    {
        super(context);
    }

    public LibNoScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LibNoScrollListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // 以最大高度测量，使列表完全展开
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 fits inside the size bits of a MeasureSpec, leaving the top two
        // bits free for the AT_MOST mode.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
