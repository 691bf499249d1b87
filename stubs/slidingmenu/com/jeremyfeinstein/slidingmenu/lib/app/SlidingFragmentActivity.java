/*
 * Stand-in for SlidingMenu's activity base
 * (com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity), which no registry serves.
 * Small working replacement: a support FragmentActivity whose window holds a SlidingMenu, with the
 * content view above and the behind view as the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/** A FragmentActivity with a side menu; views of both the content and the menu are found by id. */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
        super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(int layoutResID) {
        setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu.getContentFrame(), false));
    }

    @Override
    public void setContentView(View view) {
        ViewGroup frame = mSlidingMenu.getContentFrame();
        frame.removeAllViews();
        frame.addView(view);
    }

    /** Sets the menu's view from a layout. */
    public void setBehindContentView(int layoutResID) {
        ViewGroup frame = mSlidingMenu.getMenuFrame();
        frame.removeAllViews();
        frame.addView(getLayoutInflater().inflate(layoutResID, frame, false));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }
}
