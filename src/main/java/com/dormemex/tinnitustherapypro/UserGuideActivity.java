/*
 * Inflates a fixed layout holding the user guide text; the screen has no other state or behaviour.
 */
package com.dormemex.tinnitustherapypro;

import android.os.Bundle;

/**
 * Shows the user guide text.
 */
public class UserGuideActivity extends TraceFragementActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
    }
}
