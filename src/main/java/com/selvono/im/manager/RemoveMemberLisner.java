/*
 * Callback with the list position of the member whose delete mark was tapped.
 */
package com.selvono.im.manager;

/**
 * 群成员列表中点击删除标记的回调
 */
public interface RemoveMemberLisner {
	void removeId(int position);
}
