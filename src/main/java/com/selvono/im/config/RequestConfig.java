package com.selvono.im.config;

/**
 * IM请求接口配置类<br>
 * 请求接口配置文件
 */
public class RequestConfig {
	/**获取消息已读状态*/
	public static final String ACTION_MSGREADSTATUS = "/mchl/msgReadStatus";
	/**获取群聊消息未读人员列表*/
	public static final String ACTION_UNREADMEMBERSLIST = "/mchl/msgReadPeopleList";
	/**撤回消息*/
	public static final String ACTION_WITHDRAW = "/api/msgWithdraw";
	/**群修改备注*/
	public static final String ACTION_GROUP_UPDATE_REMARK = "/api/v1/chat_group/addOrUpdate";
	/**群修改名称*/
	public static final String ACTION_GROUP_UPDATE_NAME = "/api/v1/chat_group/addOrUpdate";
}
