/*
 * Grid of chat image thumbnails, one cell per ChatFileItem, each with a check box whose visibility
 * depends on the action-bar text of ChatFileActivity. The adapter keeps the caller's list by
 * reference, so a changed checked flag shows once the grid rebinds.
 */
package com.selvono.im.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.selvono.im.activity.ChatFileActivity;
import com.selvono.im.entity.ChatFileItem;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

public class ChatImgItemAdapter extends BaseAdapter{

	private Context context;
	private GridView mGridView;
	private List<ChatFileItem> lists = new ArrayList<>();
	
	public ChatImgItemAdapter(Context context, List<ChatFileItem> lists, GridView mGridView){
		this.context = context;
		this.lists = lists;
		this.mGridView = mGridView;
	}
	
	@Override
	public int getCount() {
		return lists!= null?lists.size():0;
	}

	@Override
	public Object getItem(int position) {
		
		return lists.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHoler holder;
		if(convertView == null){
			holder = new ViewHoler();
			convertView = View.inflate(context, R.layout.chat_img_item, null);
			holder.img  = (ImageView)convertView.findViewById(R.id.item_image);
			holder.isCheck = (ImageView)convertView.findViewById(R.id.item_img_select);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHoler)convertView.getTag();
		}
		
		ChatFileItem item = lists.get(position);
		// Decodes the whole file into a bitmap on every bind and shows the unknown-file icon when
		// decoding fails.
		Bitmap bm = BitmapFactory.decodeFile(item.getFile().getAbsolutePath());
		if(bm == null){//无法解码时显示默认图标
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_wenjian_unknown);
        }
		holder.img.setImageBitmap(bm);
		
		// While the action-bar text reads "选择" the box is hidden; any other text shows it with the
		// item's checked state.
		if(ChatFileActivity.getActionBarTxt().equals("选择")){
			holder.isCheck.setVisibility(View.GONE);
		}else{
			
			holder.isCheck.setVisibility(View.VISIBLE);
			holder.isCheck.setBackgroundResource(R.drawable.checkbox_normal_a);
			if(item.isChecked()){
				holder.isCheck.setBackgroundResource(R.drawable.checkbox_pressed);
			}else{
				holder.isCheck.setBackgroundResource(R.drawable.checkbox_normal_a);
			}
		}
		
		return convertView;
	}
	
	protected class ViewHoler{
		ImageView img;
		ImageView isCheck;
	}

}
