package com.selvono.app.main.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.adapter.base.CommonAdapter;
import com.selvono.adapter.base.ViewHolder;
import com.selvono.data.DataCache;
import com.selvono.entity.ModuleFunc;
import com.selvono.widget.ShakeRelativeLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.panda.safe.R;

import java.util.List;

/**
 * Grid adapter for module functions. Each cell shows a title, an icon, a count badge and an
 * optional shake animation.
 */
public class MainMoreAdapter extends CommonAdapter<ModuleFunc> {

    private boolean mShake;
    
    public MainMoreAdapter(Context context, List<ModuleFunc> mDatas, int itemLayoutId) {
        super(context, mDatas, itemLayoutId);
    }

    @Override
    public void convert(ViewHolder helper, ModuleFunc item) {
        if (item != null) {
            try{
                helper.setText(R.id.text, item.getTitle());
            } catch(Exception e) {
                e.printStackTrace();
            }
            ImageView icon = helper.getView(R.id.icon);
            // With an empty icon path, the placeholder is used instead of this URL.
            String imgUrl = AppContext.getInstance().getAppHost() + item.getIcon();
            if (TextUtils.isEmpty(item.getIcon())) {
                icon.setImageResource(R.drawable.ic_app_load);
            } else {
                ImageLoader.getInstance().displayImage(imgUrl, icon, AppContext.getInstance().getOptions(R.drawable.ic_app_load));
            }
            TextView newmag = helper.getView(R.id.newimage);
            try{
            	// The badge count is read from DataCache under the module key. A non-String value
            	// or a non-numeric string throws and is caught. A missing or empty value leaves
            	// the badge as it was.
            	String reg = (String) DataCache.getInstance().get(item.getKey());
            	if(!TextUtils.isEmpty(reg)){
                	int  newmsg = Integer.parseInt(reg);
	            	// Zero or a negative count hides the badge.
	            	if(newmsg > 0){
	            		newmag.setText(String.valueOf(newmsg));
	            		newmag.setVisibility(View.VISIBLE);
	            	}else{
	            		newmag.setVisibility(View.GONE);
	            	}
            	}
            }catch(Exception e){
            	e.printStackTrace();
            }
            ShakeRelativeLayout shake_rlayout = helper.getView(R.id.module_func_area);
            if (mShake) {
                shake_rlayout.startAnimation();
            } else {
                shake_rlayout.stopAnimation();
            }
        }
    }
    
    /**
     * Redraws every cell so all of them start or stop shaking together.
     */
    public void setShake(boolean shake) {
        mShake = shake;
        notifyDataSetChanged();
    }
}
