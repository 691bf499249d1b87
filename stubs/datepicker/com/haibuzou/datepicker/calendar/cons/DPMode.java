/*
 * Stand-in for the haibuzou date picker (com.haibuzou.datepicker), which no registry serves. Small
 * working replacement: a month view that lays out the days of a month, moves between months and
 * reports the chosen day.
 */
package com.haibuzou.datepicker.calendar.cons;

/** How days are chosen in a month view. */
public enum DPMode {
    /** One day at a time. */
    SINGLE
}
