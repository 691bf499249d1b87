/*
 * Declares a plain Activity subclass that adds no behavior of its own.
 */
package com.selvono.app.other;

import android.app.Activity;

public class BasicNaviActivity extends Activity{
}
