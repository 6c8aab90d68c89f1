/*
 * List view that reports raw finger gestures to registered ScrollCallback listeners: down, up,
 * cancel, and the vertical distance between successive move samples. It only observes, and every
 * event still goes to the normal ListView handling afterwards. IndexOutOfBoundsException during
 * drawing is caught and printed instead of propagating.
 */
package com.lanvino.common.customelements;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ObservableListView extends ListView {

    /**
     * -1 means no earlier MOVE sample. It is reset on each ACTION_DOWN, so every gesture starts
     * without an earlier sample.
     */
    private float mLastRawY = -1;

    private List<ScrollCallback> mCallbacks;
    
    public ObservableListView(Context context)
    {
        super(context);
    }
    
    public ObservableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public ObservableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        getTop();
    }
    
    public void addCallback(ScrollCallback callback) {
        if (mCallbacks == null) {
            mCallbacks = new ArrayList<ScrollCallback>();
        }
        
        mCallbacks.add(callback);
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Created here as well, so touches that arrive before any addCallback iterate an empty
    	// list instead of null.
    	if (mCallbacks == null) {
            mCallbacks = new ArrayList<ScrollCallback>();
        }
    	
        switch (ev.getActionMasked()) 
        {
            case MotionEvent.ACTION_DOWN:
                mLastRawY = -1;
                
                for (ScrollCallback callback : mCallbacks) {
                    callback.onFingerDown();
                }
                
                break;
            case MotionEvent.ACTION_UP:
                for (ScrollCallback callback : mCallbacks) {
                    callback.onFingerUp();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move of a gesture only stores its position, so a report needs two
                // samples.
                if (mLastRawY == -1) {
                    mLastRawY = ev.getRawY();
                    break;
                }
                
                // Positive when the finger moves up: last 500, now 480 gives 20. Each delta is
                // cast to int separately, so 2.7 reports 2 and the fraction is dropped, while
                // mLastRawY keeps the exact float.
                float dy = mLastRawY - ev.getRawY();

                for (ScrollCallback callback : mCallbacks) {
                    callback.onScrollChanged((int) dy);
                }
                
                mLastRawY = ev.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
                for (ScrollCallback callback : mCallbacks) {
                    callback.onCancel();
                }
                
                break;
            
        }
            
        return super.onTouchEvent(ev);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	try {
    		super.dispatchDraw(canvas);
    	}
    	catch (IndexOutOfBoundsException e)
    	{
    		e.printStackTrace();
    	}
    }
}
