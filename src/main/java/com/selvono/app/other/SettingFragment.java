/*
 * Declares an empty public class with no fields or methods.
 */
package com.selvono.app.other;

public class SettingFragment {}
