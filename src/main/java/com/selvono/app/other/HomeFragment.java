/*
 * Declares HomeFragment as an empty class with no fields or methods.
 */
package com.selvono.app.other;

public class HomeFragment {

}
