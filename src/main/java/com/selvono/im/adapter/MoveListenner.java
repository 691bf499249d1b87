package com.selvono.im.adapter;

import com.selvono.im.entity.Notice;

/**
 * 会话列表左滑删除的回调
 */
public interface MoveListenner {
	/** 点击了删除 */
	void deleteItem(Notice notice);

	/** 点击了该行 */
	void onclickItem(Notice notice);

	/** 删除按钮显示或隐藏 */
	void showDeleteView(boolean isShow);
}
