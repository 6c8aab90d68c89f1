/*
 * Abstract holder of coloring choices for one target view: colors are referenced by settings keys,
 * not by values, and the setters only store them. Nothing touches the view until a subclass's
 * applyChanges runs, so the target and colors must be set first.
 */
package com.lanvino.common.customelements;

import android.view.View;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.coloring.ColoringFactory;

abstract public class ColoringProperties {
    
    /**
     * Fetched once per instance, when it is created.
     */
    protected ColoringFactory mFactory = ColoringFactory.get();

    protected ESetting mBackgroundColor;
    protected ESetting mForegroundColor;
    protected boolean mIsInverse;

    protected int mSpecificTag;
    protected View mTarget;
    protected boolean mShouldFade;
    
    public void setBackgroundColor(ESetting color) {
        mBackgroundColor = color;
    }
    
    public void setForegroundColor(ESetting color, boolean isInverse) {
        mForegroundColor = color;
        mIsInverse = isInverse;
    }
    
    public void setShouldFade(boolean shouldFade) {
        mShouldFade = shouldFade;
    }
        
    public void setTag(int tag) {
        mSpecificTag = tag;
    }

    public void setTarget(View target) {
        mTarget = target;
    }
    
    public abstract void applyChanges();
}
