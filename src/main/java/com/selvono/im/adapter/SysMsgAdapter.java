/*
 * Lists system notices from IMMessage JSON content (friend requests, discussion-group invitations
 * and fixed-group applications) and lets the user agree to or refuse pending ones. getView picks a
 * branch from the noticeType prefix. If the content already holds an "agree" key it shows the
 * answered status, otherwise agree/refuse buttons wired to one of three click listeners. Each
 * listener shows the shared progress dialog and sends the answer through IMMsgCenter. On success
 * it writes "agree" into the message content, saves it through MessageManager and redraws; on
 * failure it dismisses the dialog and toasts the response.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.ContactManager;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.MessageManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.im.util.ImageUtil;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.utils.LogUtil;
import com.selvono.widget.ProgressDialog;
import com.panda.safe.R;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SysMsgAdapter extends LazyAdapter
{
	private Context ct;
	/**
	 * Shared with the listeners: FixGroupListtener removes entries from this list after a
	 * successful answer.
	 */
	private List<IMMessage> list;
	
	public SysMsgAdapter(Context context,List<IMMessage> list)
	{
		ct = context;
		this.list = list;
	}
	
	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return list != null ? list.size() : 0;
	}
	
	@Override
	public IMMessage getItem(int position)
	{
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Holder holder = null;
		if (convertView == null)
		{
			holder = new Holder();
			convertView = View.inflate(ct, R.layout.kim_item_sys_msg, null);
			
			holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			holder.tvAgree = (TextView) convertView.findViewById(R.id.tv_agree);
			holder.tvRefuse = (TextView) convertView.findViewById(R.id.tv_refuse);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder) convertView.getTag();
		}
		
		// Rows are recycled, so the status text and both buttons are hidden first; each branch
		// then shows only what its notice needs.
		holder.tvStatus.setVisibility(View.GONE);
		holder.tvAgree.setVisibility(View.GONE);
		holder.tvRefuse.setVisibility(View.GONE);
		
		IMMessage msg = list.get(position);
		//{"noticeType":"FRIEND_NOTICE","id":...,"name":...,"content":...}
		String type = msg.content.optString("noticeType","");
		
		String id = msg.content.optString("id","");
		
		String name = msg.content.optString("name","unknown");
		String content = msg.content.optString("content","");
		
		// The prefix picks the branch: "FRIEND..." uses the person in "id", and "GROUP..." a
		// discussion group. Every other type, including a missing noticeType read as the empty
		// string, falls to the fixed-group branch.
		if(type.startsWith("FRIEND"))
		{
			//用户相关消息
			User user = UserManager.getInstance(ct).getUserById(id);
			// The head image URL is the IMMsgCenter base path plus the user's imgUrl, with
			// ic_list_man as the fallback resource.
			ImageUtil.setImage(holder.ivHead, IMMsgCenter.empImgAddrPath+user.imgUrl, R.drawable.ic_list_man, ImageUtil.IMAGE_TYPE.ME_HEAD);
			if("FRIEND_NOTICE".equals(type))
			{
				// An "agree" key marks a notice as answered: true shows "agreed", false shows
				// "refused". Without the key the buttons appear so the user can answer.
				if(msg.content.has("agree"))
				{
					holder.tvStatus.setVisibility(View.VISIBLE);
					if(msg.content.optBoolean("agree", false)){
						holder.tvStatus.setText("已同意");
					}else{
						holder.tvStatus.setText("已拒绝");
					}
				}
				else
				{
					holder.tvAgree.setVisibility(View.VISIBLE);
					holder.tvRefuse.setVisibility(View.VISIBLE);
					// Each button gets a fresh listener holding this message and the answer it
					// will send.
					holder.tvAgree.setOnClickListener(new FriendListtener(msg,true));
					holder.tvRefuse.setOnClickListener(new FriendListtener(msg,false));
				}
			}
		}
		else if(type.startsWith("GROUP"))
		{
			//讨论组
			holder.ivHead.setImageResource(R.drawable.ic_top_discussion);
			String groupName = msg.content.optString("groupName","");  
			
			if("GROUP_ADD".equals(type))
			{
				if(msg.content.has("agree"))
				{
					holder.tvStatus.setVisibility(View.VISIBLE);
					if(msg.content.optBoolean("agree", false)){
						holder.tvStatus.setText("已同意");
					}else{
						holder.tvStatus.setText("已拒绝");
					}
				}
				else
				{
					holder.tvAgree.setVisibility(View.VISIBLE);
					holder.tvRefuse.setVisibility(View.VISIBLE);
					holder.tvAgree.setOnClickListener(new GroupListtener(msg,true));
					holder.tvRefuse.setOnClickListener(new GroupListtener(msg,false));
				}
			}
			// Group notices show the group name instead of the sender name, or an empty name if
			// groupName is missing.
			name = groupName;
		}
		else
		{
			//定组
			holder.ivHead.setImageResource(R.drawable.ic_top_group);
			String groupName = msg.content.optString("groupName","");
			if("FIXGROUP_APPLY".equals(type))
			{
				if(msg.content.has("agree"))
				{
					holder.tvStatus.setVisibility(View.VISIBLE);
					if(msg.content.optBoolean("agree", false)){
						holder.tvStatus.setText("已同意");
					}else{
						holder.tvStatus.setText("已拒绝");
					}
				}
				else
				{
					holder.tvAgree.setVisibility(View.VISIBLE);
					holder.tvRefuse.setVisibility(View.VISIBLE);
					holder.tvAgree.setOnClickListener(new FixGroupListtener(msg,true));
					holder.tvRefuse.setOnClickListener(new FixGroupListtener(msg,false));
				}
				
			}
			name = groupName;
		}
		
		holder.tvName.setText(name);
		holder.tvDate.setText(DatePatternUtils.getFormatTime(new Date(msg.time)));
		holder.tvContent.setText(content);
		
		return convertView;
	}
	
	class Holder
	{
		ImageView ivHead;
		TextView tvName;
		TextView tvDate;
		TextView tvContent;
		TextView tvStatus;
		TextView tvAgree;
		TextView tvRefuse;
	}
	
	/**
	 * Shared by all three listeners. Each click replaces it with a new dialog, and each response
	 * callback dismisses whichever dialog the field holds at that moment.
	 */
	private ProgressDialog mProgressDialog = null;
	
	class FriendListtener implements View.OnClickListener
	{
		IMMessage msg;
		boolean agree;

		public FriendListtener(IMMessage msg, boolean agree)
		{
			this.msg = msg;
			this.agree = agree;
		}

		@Override
		public void onClick(View view)
		{
			mProgressDialog = ProgressDialog.createDialog(ct, null, false);
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.show();
			// Read at click time from the same "id" key getView used to look up the user's head
			// image.
			final String id = msg.content.optString("id","");
			IMMsgCenter.friendAgreeOrRefuse(ct, id, agree, new MsgSyncCenter.RequstListener()
			{
				@Override
				public void success(JSONObject response)
				{
					try
					{
						// With "agree" recorded in the content, getView shows the status text
						// instead of the buttons once notifyDataSetChanged redraws the row.
						msg.content.put("agree", agree);
					}
					catch (JSONException e)
					{
						LogUtil.exception(e);
					}
					
					MessageManager.getInstance(ct).saveIMMessage(msg);
					notifyDataSetChanged();
					
					if(agree)
					{
						// Only an accepted request adds the requester to contacts; a refusal just
						// updates the notice.
						ContactManager.getInstance(ct).addContact(id);
					}
					mProgressDialog.dismiss();
				}

				@Override
				public void faild(JSONObject response)
				{
					mProgressDialog.dismiss();
					// The failure response JSON itself becomes the toast text. The content gets no
					// "agree" key, so the buttons stay for another try.
					Toast.makeText(ct, response.toString(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	//讨论组邀请回复
	class GroupListtener implements View.OnClickListener
	{
		IMMessage msg;

		boolean agree;

		public GroupListtener(IMMessage msg, boolean agree)
		{
			this.msg = msg;
			this.agree = agree;
		}

		@Override
		public void onClick(View view)
		{
			mProgressDialog = ProgressDialog.createDialog(ct, null, false);
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.show();
			// The inviter is read from the same "id" and "name" keys a friend notice uses.
			final String groupId = msg.content.optString("groupId","");
			final String groupName = msg.content.optString("groupName","");
			final String inviterId = msg.content.optString("id","");
			final String inviterName = msg.content.optString("name","");
			IMMsgCenter.groupAgreeOrRefuse(ct, groupId, groupName, inviterId, inviterName, agree, new MsgSyncCenter.RequstListener()
			{
				@Override
				public void success(JSONObject response)
				{
					try
					{
						msg.content.put("agree", agree);
					}
					catch (JSONException e)
					{
						LogUtil.exception(e);
					}
					MessageManager.getInstance(ct).saveIMMessage(msg);
					notifyDataSetChanged();
					
					// The group is saved locally with type 2 only when the user agreed.
					if(agree)
					{
						GroupManager.getInstance(ct).saveGroup(new Group(groupId, groupName, 2));
					}
					mProgressDialog.dismiss();
				}

				@Override
				public void faild(JSONObject response)
				{
					mProgressDialog.dismiss();
					Toast.makeText(ct, response.toString(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	//定组申请
	class FixGroupListtener implements View.OnClickListener
	{
		IMMessage msg;

		boolean agree;

		public FixGroupListtener(IMMessage msg, boolean agree)
		{
			this.msg = msg;
			this.agree = agree;
		}

		@Override
		public void onClick(View view)
		{
			mProgressDialog = ProgressDialog.createDialog(ct, null, false);
			mProgressDialog.setMessage("Loading...");
			mProgressDialog.show();
			
			// Applicant fields use their own keys, applyPersonId and applyPersonName, not the "id"
			// key of the other notices.
			final String groupId = msg.content.optString("groupId","");
			final String groupName = msg.content.optString("groupName","");
			final String applyPersonId = msg.content.optString("applyPersonId","");
			final String applyPersonName = msg.content.optString("applyPersonName","");
			
			MsgSyncCenter.RequstListener listener = new MsgSyncCenter.RequstListener()
			{
				
				@Override
				public void success(JSONObject response)
				{
					
					// Snapshot of the content text before "agree" is added, compared against every
					// list entry below.
					String Smsg=msg.content.toString();
					
					try
					{
						msg.content.put("agree", agree);
					}
					catch (JSONException e)
					{
						LogUtil.exception(e);
					}
					MessageManager.getInstance(ct).saveIMMessage(msg);
					
					// Removes each list entry whose content text equals the snapshot and deletes
					// it from storage by serviceId. The answered msg, being the list's own object
					// as getView passed it, now carries "agree", so its text differs and it stays.
					// For example, three identical pending applications leave only the answered
					// one.
					Iterator<IMMessage> it = list.iterator();
					while (it.hasNext())
					{
						IMMessage immsg = it.next();
						String Stmp=immsg.content.toString();
						if (Smsg.equals(Stmp))
						{ 
							it.remove(); 
							String servic=""+immsg.serviceId;
							MessageManager.getInstance(ct).delMessageByserverId(servic);
						} 
					}
					
					notifyDataSetChanged();
					
					mProgressDialog.dismiss();
				}
				
				@Override
				public void faild(JSONObject response)
				{
					mProgressDialog.dismiss();
					Toast.makeText(ct, response.toString(), Toast.LENGTH_SHORT).show();
				}
			};
			// Agree and refuse use separate IMMsgCenter calls but share one listener, so a success
			// updates the notice the same way for both.
			if(agree)
			{
				IMMsgCenter.fixGroupAgree(ct,new Group(groupId,groupName,1), new User(applyPersonId,applyPersonName,1,""), listener);
			}
			else
			{
				IMMsgCenter.fixGroupRefuse(ct,new Group(groupId,groupName,1), new User(applyPersonId,applyPersonName,1,""), listener);
			}
		}
	}
	
}
