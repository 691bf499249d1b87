package com.selvono.im.entity;

import com.selvono.im.util.StringUtil;

/**
 * 消息实体类
 *
 */
public class Notice {
	public String id = "";
	public int type;
	public int msgCount;
	public long time = 0;
	public String content = "";
	public long topWeight;
	public String draft = "";
	public String curUser = "";
	public String sender = "";
	/**
	 * 消息实体类构造函数
	 * @param id 发送者ID，该ID可为用户ID或者群ID
	 * @param type 消息类型
	 * @param msgCount 消息数量
	 * @param time 最近一条消息时间
	 * @param content 最近一条消息内容摘要
	 */
	public Notice(String id,int type,int msgCount,long time,String content,long topWeight,String draft,String sender){
		// Text fields go through StringUtil.doEmpty. curUser is not a parameter and keeps its ""
		// default until it is assigned.
		this.id = StringUtil.doEmpty(id);
		this.type = type;
		this.msgCount = msgCount;
		this.time = time;
		this.content = StringUtil.doEmpty(content);
		this.topWeight = topWeight;
		this.draft = StringUtil.doEmpty(draft);
		this.sender = StringUtil.doEmpty(sender);
	}
	
	
}
