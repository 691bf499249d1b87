package com.selvono.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvono.im.manager.IMMsgCenter;
import com.selvono.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条消息
 */
public class IMMessage implements Parcelable, Comparable<IMMessage>{
	/**
	 * 在Intent Bundle对象中,消息对象的Key,传递时使用
	 */
	public static final String IMMESSAGE_KEY = "immessage.key";
	
	/**
	 * 在Intent Bundle对象中,消息对象的id key,传递时使用
	 */
	public static final String IMESSAGE_ID = "immessage.id";
	
	public String localId = "";
	
	public long serviceId = -1;
	
	public String targetId;

	public boolean sendFlag = true;
	
	public String senderId;
	
	public long time;
	
	public JSONObject content;
	
	public int sendStatus;
	
	public int fileId = -1;
	
	public Object param;
	
	public int hisFlag;
	
	public int readFlag = 0;

	public int unReadNumber = 0;
	
	public String curUser = "";
	
	/**
	 * 可接收该消息用户
	 */
	public String rids = "";
	
	/**
	 * 构造函数
	 * @param localId 消息本地ID
	 * @param serviceId 消息服务器ID
	 * @param targetId 发送/接收者ID
	 * @param sf 收/发标识
	 * @param sender 发送/接收者
	 * @param time 消息时间
	 * @param json 消息内容
	 * @param sendStatus 发送状态
	 */
	public IMMessage(String localId,long serviceId,String targetId,boolean sf,String sender,long time,JSONObject json,int sendStatus){
		this.localId = localId;
		this.serviceId = serviceId;
		this.targetId = targetId;
		this.sendFlag = sf;
		this.senderId = sender;
		this.time = time;
		this.content = json;
		this.sendStatus = sendStatus;
	}
	
	/**
	 * 构造函数,用于生成将要发出的消息
	 * @param localId
	 * @param sender
	 * @param targetId
	 * @param json
	 */
	public IMMessage(String localId,String sender,String targetId,JSONObject json){
		// For an outgoing message the time comes from IMMsgCenter.getServerTime(), sendStatus
		// starts at 0, serviceId stays -1 and sendFlag stays true.
		this.localId = localId;
		this.targetId = targetId;
		this.senderId = sender;
		this.time = IMMsgCenter.getServerTime();
		this.content = json;
		this.sendStatus = 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		// The write order must match createFromParcel field for field. Only these nine values
		// travel; param, hisFlag, readFlag, unReadNumber, curUser and rids come back as their
		// defaults.
		dest.writeString(this.localId);
		dest.writeLong(this.serviceId);
		dest.writeString(this.targetId);
		// The boolean is written as 1 or 0, and the reader treats any value above 0 as true.
		dest.writeInt(this.sendFlag?1:0);
		dest.writeString(this.senderId);
		dest.writeLong(this.time);
		// content must be non-null here, or toString() throws.
		dest.writeString(this.content.toString());
		dest.writeInt(this.sendStatus);
		dest.writeInt(this.fileId);
	}
	
	public static final Parcelable.Creator<IMMessage> CREATOR = new Creator<IMMessage>() {
		
		@Override
		public IMMessage[] newArray(int size) {
			return new IMMessage[size];
		}
		
		@Override
		public IMMessage createFromParcel(Parcel source) {
			String localId = source.readString();
			long serviceId= source.readLong();
			String targetId = source.readString();
			boolean sendFlag = source.readInt()>0;
			String senderId = source.readString();
			long time = source.readLong();
			// If the string fails to parse, the empty object is kept and the error is only logged.
			JSONObject content = new JSONObject();
			try {
				content = new JSONObject(source.readString());
			} catch (JSONException e) {
				LogUtil.exception(e);
			}
			int sendStatus = source.readInt();
			int fileId = source.readInt();
			
			IMMessage immessage = new IMMessage(localId, serviceId, targetId, sendFlag,senderId, time,content, sendStatus);
			// fileId is not a constructor argument, so it is set after construction.
			immessage.fileId = fileId;
			
			return immessage;
		}
	};
	
	/**
	 * 按消息产生时间排序
	 */
	@Override
	public int compareTo(IMMessage another) {
		// The comparison is explicit instead of subtracting, so long times never need narrowing to
		// int. Equal times (the same second) go by serviceId, which keeps their order.
		if(time > another.time){
			return 1;
		}else if(time < another.time){
			return -1;
		}else{
			return Long.compare(serviceId, another.serviceId);
		}
	}
	/**
     * 是否已经读取消息的标识
     * @return
     */
    public int getReadFlag() {
        return readFlag;
    }
    /**
     * 是否已经读取消息的标识
     * @param readFlag
     */
    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }
    /**
     * 接收方,没有阅读的人数
     * @return
     */
    public int getUnReadNumber() {
        return unReadNumber;
    }
    /**
     * 接收方,没有阅读的人数
     * @param unReadNumber
     */
    public void setUnReadNumber(int unReadNumber) {
        this.unReadNumber = unReadNumber;
    }
	
}
