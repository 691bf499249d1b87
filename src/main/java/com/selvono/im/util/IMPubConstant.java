/*
 * Action strings for broadcasts inside the chat module, each made of a shared prefix plus a
 * lowercase suffix.
 */
package com.selvono.im.util;

/**
 * 即时通讯模块内部广播的 action 常量。每个值都以固定前缀开头且互不相同。
 */
public class IMPubConstant {

    /**
     * Every action is PRE plus a suffix, e.g. ACTION_EXIT is "com.selvono.im.action.exit"; senders
     * and receivers must use the same constant, because intent filters match the whole string.
     */
    private static final String PRE = "com.selvono.im.action.";

    public static final String ACTION_NEW_MESSAGE = PRE + "new_message";
    public static final String ACTION_OFFLINE_MESSAGE = PRE + "offline_message";
    public static final String ACTION_UPDATE_MESSAGE_STATE = PRE + "update_message_state";
    public static final String ACTION_REFRESH_CHAT_MSG_LIST = PRE + "refresh_chat_msg_list";
    public static final String ACTION_UPDATE_MSG_COUNT = PRE + "update_msg_count";
    public static final String ACTION_UPDATE_NOTICE = PRE + "update_notice";
    public static final String ACTION_UPDATE_USERS = PRE + "update_users";
    public static final String ACTION_UPDATE_GROUPS = PRE + "update_groups";
    public static final String ACTION_USER_STATE = PRE + "user_state";
    public static final String ACTION_FRIEND_NOTICE = PRE + "friend_notice";
    public static final String ACTION_HEAD_GETNAME = PRE + "head_getname";
    public static final String ACTION_SAVE_DRAFT = PRE + "save_draft";
    public static final String ACTION_TO_TOP = PRE + "to_top";
    public static final String ACTION_EXIT = PRE + "exit";
    public static final String ACTION_EXIT_GROUP = PRE + "exit_group";
    public static final String ACTION_TRANSPOND_MESSAGE = PRE + "transpond_message";
    public static final String ACTION_DELETE_HISTORY_MESSAGE = PRE + "delete_history_message";
    public static final String ACTION_DELETE_MESSAGE_IN_HISTORY = PRE + "delete_message_in_history";
    /**
     * The _KIM variants are strings separate from their plain counterparts, so a receiver
     * registered for one does not get the other.
     */
    public static final String ACTION_DELETE_MESSAGE_IN_HISTORY_KIM = PRE + "delete_message_in_history_kim";
    public static final String ACTION_DELETE_GROUP_NOTICE_HISTORY = PRE + "delete_group_notice_history";
    /**
     * Single and group withdrawals use different actions; a receiver registered for one gets only
     * that one.
     */
    public static final String ACTION_SINGLE_WITHDRAW_MESSAGE = PRE + "single_withdraw_message";
    public static final String ACTION_GROUP_WITHDRAW_MESSAGE = PRE + "group_withdraw_message";
    public static final String ACTION_FOREGROUND_WITHDRAW_MESSAGE_KIM = PRE + "foreground_withdraw_message_kim";
    public static final String ACTION_BACKGROUND_WITHDRAW_MESSAGE_KIM = PRE + "background_withdraw_message_kim";
    /**
     * Unread-count updates are split the same way between single and group chats.
     */
    public static final String ACTION_SINGLE_UPDATAUNREADCOUNT = PRE + "single_updataunreadcount";
    public static final String ACTION_GROUP_UPDATAUNREADCOUNT = PRE + "group_updataunreadcount";
}
