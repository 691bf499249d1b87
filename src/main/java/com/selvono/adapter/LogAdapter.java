/*
 * Displays log entries from LogDao as rows of level letter, time, tag and message, all four tinted
 * by the entry's level. getView recycles rows through a tagged holder, maps the numeric level to a
 * letter and a color, formats the timestamp, and caps the message length before display.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvono.data.db.LogDao;
import com.panda.safe.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogAdapter extends BaseAdapter {
	private List<LogDao.LogItem> datas = new ArrayList<LogDao.LogItem>();
	private Context ct;
	
	public LogAdapter(Context ct, List<LogDao.LogItem> datas) {
		super();
		this.ct = ct;
		this.datas = datas;
	}
	
	@Override
	public int getCount() {
		return (datas != null) ? datas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (datas != null) ? datas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(ct, R.layout.item_log, null);
			holder.tvLevel = (TextView) convertView.findViewById(R.id.tv_level);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
			holder.tvTag = (TextView) convertView.findViewById(R.id.tv_tag);
			holder.tvMsg = (TextView) convertView.findViewById(R.id.tv_msg);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LogDao.LogItem item = datas.get(position);
		int color = Color.parseColor("#000000");
		String level = "V";
		// Levels 2 to 6 map to V, D, I, W, E, with colors black, dark blue, dark green, orange and
		// red; any other value keeps the defaults set just above, black and V.
		switch (item.level) {
		case 2:
			color = Color.parseColor("#000000");
			level = "V";
			break;
		case 3:
			color = Color.parseColor("#00007f");
			level = "D";
			break;
		case 4:
			color = Color.parseColor("#007f00");
			level = "I";
			break;
		case 5:
			color = Color.parseColor("#ff7f00");
			level = "W";
			break;
		case 6:
			color = Color.parseColor("#ff0000");
			level = "E";
			break;
		default:
			break;
		}
		holder.tvLevel.setTextColor(color);
		holder.tvDate.setTextColor(color);
		holder.tvTag.setTextColor(color);
		holder.tvMsg.setTextColor(color);
		holder.tvLevel.setText(level);
		// item.dt is read as epoch milliseconds and shown as hour, minute and second only, so
		// entries from different days at the same time of day look alike.
		holder.tvDate.setText(new SimpleDateFormat("HH:mm:ss").format(new Date(item.dt)));
		holder.tvTag.setText(item.tag);
		String msg = item.msg;
		// Messages longer than 500 characters are cut to their first 500; a 700-character message
		// shows characters 0 to 499.
		if (msg.length() > 500) {
			msg = msg.substring(0, 500);
		}
		holder.tvMsg.setText(msg);
		return convertView;
	}

	class ViewHolder {
		TextView tvLevel;
		TextView tvDate;
		TextView tvTag;
		TextView tvMsg;
	}

}
