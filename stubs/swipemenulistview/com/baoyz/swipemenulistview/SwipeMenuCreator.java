/*
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which no registry serves. Small
 * working replacement: a ListView whose rows, swiped to the left, reveal the menu items that the
 * creator builds, and that reports which item was tapped.
 */
package com.baoyz.swipemenulistview;

/** Fills the menu of a row with its items. */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
