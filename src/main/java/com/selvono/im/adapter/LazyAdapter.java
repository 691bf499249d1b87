package com.selvono.im.adapter;

import android.widget.BaseAdapter;

/**
 * Common base of the IM list adapters.
 */
public abstract class LazyAdapter extends BaseAdapter {
}
