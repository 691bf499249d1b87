package com.selvono.utils;

/**
 * The name the JS bridges use for the chat file manager: the same class and instance as
 * com.selvono.im.manager.IMFileManager (getInstance, FileTransCallback are inherited).
 */
public class IMFileManager extends com.selvono.im.manager.IMFileManager {

	private IMFileManager() {
		super(null);
	}
}
