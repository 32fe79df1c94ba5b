/*
 * ListView that measures its height to fit all its rows, for use inside another scrolling
 * container. The replaced height spec uses Integer.MAX_VALUE >> 2 because a MeasureSpec keeps its
 * size in 30 bits, with the mode in the top two.
 */
package com.example.hc01;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NestedListView extends ListView {
    public NestedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        //ListView嵌套时只显示一行，需要让高度包裹全部内容
        //解决： makeMeasureSpec()方法的第二个参数为AT_MOST
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Width follows the parent's spec, while the AT_MOST height lets ListView sum every row's
        // height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
}
