/*
 * Sets its layout and finishes in onCreate, so it closes as soon as it is created.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.os.Bundle;

import com.panda.safe.R;

public class restartActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        finish();
    }

}
