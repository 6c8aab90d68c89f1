/*
 * Moves a refresh bar by changing its top margin: scroll deltas received as a ScrollCallback shift
 * it, and finger up or cancel snap it back to minus its height. The constructor captures the bar's
 * layout params and height once. It does not register itself with the list, so the caller must add
 * it as a callback.
 */
package com.lanvino.common.customelements;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;

public class RefreshBarHandler implements Animation.AnimationListener, 
AbsListView.OnScrollListener, ScrollCallback {
    
    private final String LOG_TAG = RefreshBarHandler.class.getSimpleName();

    private ViewGroup mRefreshBar;
    private ObservableListView mList;
    private Context mContext;

    private int mHeight = 0;

    private ViewGroup.MarginLayoutParams mLayoutParams;

    public RefreshBarHandler(ViewGroup refreshBar, ObservableListView list, Context context) {
        if (refreshBar == null || list == null || context == null) {
            throw new IllegalArgumentException("All parameters must be non-null values!");
        }
        
        mRefreshBar = refreshBar;
        mList = list;
        mContext = context;

        // Read once here; a bar that has not been laid out yet reports 0, which makes the reset
        // position 0.
        mHeight = mRefreshBar.getHeight();

        mLayoutParams = (ViewGroup.MarginLayoutParams) mRefreshBar.getLayoutParams();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
    
    /**
     * Relative moves add to the current margin with no limit, e.g. -60 plus a delta of 20 gives
     * -40. requestLayout is needed for the new margin to show.
     */
    private void moveIt(int topMargin, boolean relative) {
        if (relative) {
          mLayoutParams.topMargin += topMargin;
        } else {
          mLayoutParams.topMargin = topMargin;
        }

        mRefreshBar.requestLayout();
    }

    @Override
    public void onFingerUp() {
        moveIt(- mHeight, false);
    }
    

    @Override
    public void onFingerDown() {        
    }

    @Override
    public void onScrollChanged(float delta) {
        moveIt((int) delta, true);
    }

    @Override
    public void onCancel() {
        moveIt(- mHeight, false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }
}
