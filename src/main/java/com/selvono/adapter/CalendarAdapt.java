/*
 * Renders schedule entries held as JSON objects, one reused row per entry, with title, time, type
 * label and an icon chosen by type. An entry with an audio URL replaces its title text with a
 * button labelled with the audio length. Tapping the button plays a file named after the URL from
 * the default file directory if it exists; otherwise the file is downloaded first and the result
 * is played. During playback the button shows an animated drawable, and on completion it switches
 * to a stop icon and the player is released.
 */
package com.selvono.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.net.FileCallbackListenner;
import com.selvono.net.FilePathUtils;
import com.selvono.net.OkHttpManager;
import com.selvono.utils.Util;
import com.panda.safe.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarAdapt extends BaseAdapter {
	private Context mContext;
	private List<JSONObject> data = null;
	/**
	 * Overwritten on every getView call with the current row's value, then read later in the same
	 * call to label the button.
	 */
	private String audioSubjectFileLength=null;

	public CalendarAdapt(List<JSONObject> data, Context c) {
		this.data = data;
		this.mContext = c;
	}
	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
		return data != null ? data.size(): 0;
	}

	@Override
	public Object getItem(int position) {
		// Positions must be below getCount; an out-of-range index makes the list throw.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHodler viewHolder = null;
		if (convertView == null) { // 如果item为null，设置item布局
			viewHolder = new ViewHodler();
			// Inflated without a parent; the holder caches the lookups so recycled rows skip
			// findViewById.
			convertView = View.inflate(mContext, R.layout.calendar_item, null); 
			
			viewHolder.moveLayout = (RelativeLayout)convertView.findViewById(R.id.mov_all);
			viewHolder.title_item =(TextView)convertView.findViewById(R.id.title_item);
			viewHolder.title_item_button =(Button)convertView.findViewById(R.id.title_item_button);
			viewHolder.zhuangtai_item =(TextView)convertView.findViewById(R.id.zhuangtai_item);
			viewHolder.time_item =(TextView)convertView.findViewById(R.id.date_item);
			viewHolder.ic_item =(TextView)convertView.findViewById(R.id.ic_item);
			convertView.setTag(viewHolder); // 绑定ViewHolder对象
		} else {
			viewHolder = (ViewHodler)convertView.getTag(); 
		}
		final JSONObject json_data = (JSONObject) getItem(position);
		String  eventTitle = null;
		String  time = null;
		String	 type = null;
		// optString does not throw on a missing key, unlike the getString calls below.
		final	String  audioSubjectFileUrl = json_data.optString("audioSubjectFileUrl");
		
		audioSubjectFileLength = json_data.optString("audioSubjectFileLength");
		// The first missing key throws and skips the remaining reads, so those fields stay null
		// for this row.
		try {
			eventTitle = json_data.getString("subject");
			time = json_data.getString("taskTime");
			type = json_data.getString("scheduleTypeName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//设置日程标题
		viewHolder.title_item.setText(eventTitle);
		viewHolder.time_item.setText(time);
		//设置日程类型名称
		viewHolder.zhuangtai_item.setText(type);
		//设置日程icon
		if("生日".equals(type)){
			viewHolder.ic_item.setBackgroundResource(R.drawable.btn_home_birthday);
		}else if("日程".equals(type)){
			viewHolder.ic_item.setBackgroundResource(R.drawable.btn_home_schedulek);
		}else if("活动".equals(type)){
			viewHolder.ic_item.setBackgroundResource(R.drawable.btn_home_gift);
		}else{
			// Reached for any type that matches none of the three labels, including a type left
			// null by a parse failure.
			viewHolder.ic_item.setBackgroundResource(R.drawable.btn_home_test);
		}
		//显示日程audioSubjectFileUrl的播放控件
		if(audioSubjectFileUrl.equals("")){
			// Both visibilities are set on every bind, so a recycled row does not keep the
			// previous entry's title or button mode.
			viewHolder.title_item.setVisibility(View.VISIBLE);
			viewHolder.title_item_button.setVisibility(View.GONE);
		}else{
			viewHolder.title_item.setVisibility(View.GONE);
			viewHolder.title_item_button.setVisibility(View.VISIBLE);
			viewHolder.title_item_button.setText(audioSubjectFileLength);
			// A final copy lets the inner listeners reach this row's button after getView returns.
			final  ViewHodler hodler= viewHolder;
			viewHolder.title_item_button.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// The cache lookup uses a name derived from the URL, inside the default file
					// directory.
					String fileName = Util.getFileName(audioSubjectFileUrl);
					File file = new File(FilePathUtils.getInstance().getDefaultFilePath(),fileName);
					 // An existing file is played directly; otherwise the else branch downloads it
					 // first.
					 if(file!=null && file.exists()){
						 MediaPlayer player =new MediaPlayer();
							Drawable animation = mContext.getResources().getDrawable( R.drawable.animation2);  
			                // Bounds must be set before setCompoundDrawables, which uses them to
			                // size the drawable.
			                animation.setBounds(0, 0, animation.getMinimumWidth(),  
			            			animation.getMinimumHeight());  
			            	final AnimationDrawable animationDrawable = (AnimationDrawable) animation;  
			            	try {
			            		player.setDataSource(file.getAbsolutePath());
			            		// prepare runs synchronously and must succeed before start; any of
			            		// the caught exceptions releases the player and leaves the button
			            		// unchanged.
			            		player.prepare();
			            		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer arg0) {
										animationDrawable.stop();
										Drawable animation_stop = mContext.getResources().getDrawable( R.drawable.ic_home_voice_stop); 
										animation_stop.setBounds(0, 0, animation_stop.getMinimumWidth(),  
												animation_stop.getMinimumHeight());  
										hodler.title_item_button.setCompoundDrawables(animation_stop, null, null, null);
										// Completion resets the button to the stop icon and
										// releases this player; each tap creates a new player.
										arg0.release();
									}
					        	});
							} catch (IllegalArgumentException | SecurityException | IllegalStateException
										| IOException e) {
								e.printStackTrace();
								player.release();
								return;
							}
			            	player.start();
				             // The animation is attached to the button and started only after
				             // playback has begun.
				             hodler.title_item_button.setCompoundDrawables(animation, null, null, null);
				             animationDrawable.start();
						}else{
							// Only onResponse acts; the start, progress and error callbacks are
							// empty, so a failed download changes nothing on screen.
							OkHttpManager.download(mContext).setUrl(audioSubjectFileUrl).execute(new FileCallbackListenner(){
								@Override
								public void onBefore() {
								}
								@Override
								public void inProgress(long progress, long total) {
								}
								@Override
								public void onError(Exception e) {
								}
								@Override
								public void onResponse(File response) {
									// Same playback sequence as the cached branch, applied to the
									// downloaded file passed to this callback.
									MediaPlayer player =new MediaPlayer();
									Drawable animation = mContext.getResources().getDrawable( R.drawable.animation2);  
					                animation.setBounds(0, 0, animation.getMinimumWidth(),  
					            			animation.getMinimumHeight());  
					            	final AnimationDrawable animationDrawable = (AnimationDrawable) animation;  
					            	try {
					            		player.setDataSource(response.getAbsolutePath());
					            		player.prepare();
					            		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
											@Override
											public void onCompletion(MediaPlayer arg0) {
												animationDrawable.stop();
												Drawable animation_stop = mContext.getResources().getDrawable( R.drawable.ic_home_voice_stop); 
												animation_stop.setBounds(0, 0, animation_stop.getMinimumWidth(),  
														animation_stop.getMinimumHeight());  
												hodler.title_item_button.setCompoundDrawables(animation_stop, null, null, null);
												arg0.release();
											}
							        	});
									} catch (IllegalArgumentException | SecurityException | IllegalStateException
												| IOException e) {
										e.printStackTrace();
										player.release();
										return;
									}
					            	player.start();
						             hodler.title_item_button.setCompoundDrawables(animation, null, null, null);
						             animationDrawable.start();
								}
							});
							 
						}
				}
				});
			
		}
		return convertView;
	}
	/**
	 * Stored as the row's tag so that recycled rows reuse these view lookups.
	 */
	private class ViewHodler {
        TextView deleteTag;  
        RelativeLayout moveLayout;  
        TextView title_item;
        Button title_item_button;
        TextView zhuangtai_item;
        TextView time_item;
        TextView ic_item;
    }
}
