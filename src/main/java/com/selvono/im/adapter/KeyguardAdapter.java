/*
 * Turns a list of IMMessage objects into rows showing a name, a time and the message text. Each
 * row inflates kim_item_keyguard and keeps its four views in a Holder on the row's tag, so
 * recycled rows skip findViewById. For every row, getView looks up the sender through UserManager
 * and the target through GroupManager. Any exception while filling a row is logged, so a bad
 * message leaves only its own row partly filled.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.im.entity.Group;
import com.selvono.im.entity.IMMessage;
import com.selvono.im.entity.User;
import com.selvono.im.manager.GroupManager;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.DatePatternUtils;
import com.selvono.im.util.ExpressionUtil;
import com.selvono.utils.LogUtil;
import com.panda.safe.R;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class KeyguardAdapter extends BaseAdapter 
{
	private Context ct;
	private List<IMMessage> mIMMessage;
	private LayoutInflater inflater;
	
	public KeyguardAdapter(Context context, List<IMMessage> items)
	{
		ct = context;
		inflater = LayoutInflater.from(ct);
		mIMMessage = items;
	}

	@Override
	public int getCount() 
	{
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return mIMMessage == null ? 0 : mIMMessage.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mIMMessage.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
    public int getViewTypeCount() 
	{
        return 2;
    }
	
	@Override
    public int getItemViewType(int position)  
	{
        return 0;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		Holder holder  = null;

		// A null item skips all filling, and the view passed in (possibly null) is returned as it
		// came.
		IMMessage msg = (IMMessage) getItem(position);
		if (msg != null) 
		{
			if (convertView == null) 
			{
				convertView = inflater.inflate(R.layout.kim_item_keyguard, null);
				holder = new Holder();
				holder.ivHead = (ImageView) convertView.findViewById(R.id.message_chat_head);
				holder.tvName = (TextView) convertView.findViewById(R.id.message_chat_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.message_chat_time);
				holder.tvMsg = (TextView) convertView.findViewById(R.id.message_chat_text);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (Holder) convertView.getTag();
			}
			
			if (convertView != null) 
			{
				try
				{
					JSONObject jsonContent = msg.content;
					String type = jsonContent.optString("type", "");
					User user = UserManager.getInstance(ct).getUserById(msg.senderId);
					holder.ivHead.setImageResource(R.drawable.ic_launcher);
					String name = user.getName();
					// Content types not prefixed "IM_" are labelled "system message" in place of
					// the sender's name. A group target then appends its name in parentheses, e.g.
					// sender Li in group Team gives "Li(Team)".
					if(!type.startsWith("IM_")){
						name = "系统消息";
					}
					Group g = GroupManager.getInstance(ct).getGroup(msg.targetId);
					if(g != null){
						name += "("+g.name+")";
					}
					holder.tvName.setText(name);
					holder.tvTime.setText(DatePatternUtils.getFormatTime(new Date(msg.time)));
					// Matches k_n_d_f000 through k_n_d_f099 and k_n_d_f100 through k_n_d_f107; the
					// same pattern string goes to ExpressionUtil, so it converts what was tested
					// here.
					String zhengze = "k_n_d_f0[0-9]{2}|k_n_d_f10[0-7]";
					Pattern p = Pattern.compile(zhengze);
					// A missing "content" key shows the fallback "You have received a message".
					String content = jsonContent.optString("content", "您收到一条消息");
					// If the span conversion throws, the text view keeps whatever a recycled row
					// showed before.
					if(p.matcher(content).find()){
						try {
							SpannableString spannableString = ExpressionUtil.txtToFace(ct, content,zhengze);
							holder.tvMsg.setText(spannableString);
						} catch (Exception e) {
							LogUtil.exception(e);
						}
					}else{
						holder.tvMsg.setText(content);
					}
					
				}catch (Exception e){
					LogUtil.exception(e);
				}
			}
		}
		return convertView;
	}
	
	class Holder
	{
		ImageView ivHead;
		TextView tvName;
		TextView tvTime;
		TextView tvMsg;
	}
}
