/*
 * Shrinks the first child of an activity's content view to the window's visible height while the
 * soft keyboard covers part of it. A layout listener re-measures on every pass and acts only when
 * that height has changed.
 */
package com.skytech.eapp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * 软键盘弹出时把内容区缩到可见部分，输入框不被遮挡；收起时恢复
 */
public class FitKeyBoard {

    private final View mChildOfContent;
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new FitKeyBoard(activity);
    }

    private FitKeyBoard(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Call this after setContentView, because with no child yet this is null and the next line
        // throws.
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom - r.top;
        if (usableHeightNow != usableHeightPrevious) {
            int fullHeight = mChildOfContent.getRootView().getHeight();
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            //高度变化超过四分之一，认为键盘弹出
            params.height = (fullHeight - usableHeightNow > fullHeight / 4) ? usableHeightNow : fullHeight;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }
}
