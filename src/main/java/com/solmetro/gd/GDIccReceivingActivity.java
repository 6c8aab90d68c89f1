package com.solmetro.gd;

import android.app.Activity;
import android.os.Bundle;

import com.solmetro.gd.utils.IccIntentUtils;

/**
 * Receives the ICC commands that other GD applications send to this one, hands them to the ICC
 * manager and finishes.
 */
public class GDIccReceivingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IccIntentUtils.handleIccIntent(getIntent(), this);
        finish();
    }
}
