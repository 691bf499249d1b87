/*
 * Shows a full-screen popup with two grids of ModuleFunc items: a fixed grid of the user's chosen
 * functions and a draggable grid of the other locally stored functions. show() fills the fixed
 * grid from the caller's list, removes matching fids from the draggable list, then plays an
 * opening animation that dims the window, slides the drag area and grows the background button.
 * Dropping an item from the draggable grid onto a cell of the fixed grid swaps the two items,
 * posts an EventBus event and uploads the new fid order. hide() plays the reverse animation and
 * then dismisses the popup, and mIsAnimation stops it from starting while an animation runs.
 */
package com.selvono.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.selvono.app.main.view.MainMoreAdapter;
import com.selvono.entity.ModuleFunc;
import com.selvono.im.util.Util;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.panda.safe.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class UseFuctionPopView extends PopupWindow implements View.OnClickListener{
    private static final int PUSH_ANIMATION_DURATION = 1000;
    private Context mContext;
    private List<ModuleFunc> mTabs;
    private List<ModuleFunc> mDrags;
    private Button mBgImage;
    private YiDongGridview mTabGridView;
    private YiDongGridview mDragGridView;
    private MainMoreAdapter mTabsAdapter;
    private MainMoreAdapter mDragsAdapter;
    private LinearLayout mDragLayout;
    /**
     * Offsets added to drop coordinates from the draggable grid before hit-testing the fixed grid;
     * check() sets them after layout.
     */
    private int mWidth,mHeight;
    /**
     * True from the start of either animation until an update listener sees its end; hide() does
     * nothing while it is set, so a tap during opening or closing is ignored.
     */
    private boolean mIsAnimation=false;
    /**
     * Background button heights in pixels: it grows from 150dp to 450dp when opening and shrinks
     * back when closing.
     */
    private int mMinHeight;
    private int mMaxHeight;
    

    public UseFuctionPopView(final Context context) {
        super();
        mContext = context;
        mTabs=new ArrayList<>();
        mDrags=new ArrayList<>();
        mMinHeight=dip2px(mContext, 150);
        mMaxHeight=dip2px(mContext, 450);
        View contentview=View.inflate(context, R.layout.activity_compile, null);
        mTabGridView=(YiDongGridview) contentview.findViewById(R.id.main_tab_gridview);//已添加的功能（不可拖拽）
        mTabGridView.setYidongEnnable(false);
        mDragGridView=(YiDongGridview) contentview.findViewById(R.id.main_tab_add_gridview);//其余功能（可拖拽）
        mDragLayout=(LinearLayout) contentview.findViewById(R.id.item_module_add_layout);
        mBgImage=(Button) contentview.findViewById(R.id.compile_bg_imageview);
        contentview.findViewById(R.id.work_hide_add_txt).setOnClickListener(this);
        setContentView(contentview);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // The popup is neither focusable nor closed by outside touches.
        setFocusable(false);
        setOutsideTouchable(false);
        setAnimationStyle(R.style.anim_popup_dir);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        //获取全部非公共包的工作应用
        mDrags= DataSupport.where("status != ?","PUBLICPACKAGE").order("fsid asc").find(ModuleFunc.class);

        mTabsAdapter = new MainMoreAdapter(context, mTabs, R.layout.item_module_func);
        mTabGridView.setAdapter(mTabsAdapter);
        mDragsAdapter = new MainMoreAdapter(context, mDrags, R.layout.item_module_func);
        mDragGridView.setAdapter(mDragsAdapter);
        // Measures the offsets once the view has been laid out.
        check();
        mDragGridView.setOnYiDongListenner(new YiDongGridview.onYiDongListenner() {
            @Override
            public void drag( int  fromPosition,int x,int y) {
                //mTabGridView.pointToPosition需要加上两个网格之间的偏移量
                int position=mTabGridView.pointToPosition(x + mWidth , Math.abs(mHeight+y));
                if(position!=-1){
                	//fromPosition是拖动项原来的位置
                    ModuleFunc fromObj=mDrags.get(fromPosition);
                    ModuleFunc toobj=mTabs.get(position);
                    //拖动项和目标项位置对换
                    mTabs.set(position, fromObj);
                    mTabsAdapter.notifyDataSetChanged();
                    mDrags.set(fromPosition, toobj);
                    mDragsAdapter.notifyDataSetChanged();
                    // Posts the string "2" on the default EventBus after the swap so subscribers
                    // can react.
                    EventBus.getDefault().post("2");
                    // The body is {"profileValue":[{"fid":...},...]} with one entry per tab in its
                    // current order; a JSON error is only printed, and whatever was built so far
                    // is still sent.
                    JSONObject badyObject=new JSONObject();
                    try {
                        JSONArray badyArray=new JSONArray();
                        for(ModuleFunc item:mTabs){
                            JSONObject object=new JSONObject();
                            object.put("fid", item.getFid());
                            badyArray.put(object);
                        }
                        badyObject.put("profileValue", badyArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Map<String, String> hardData=new HashMap<>();
                    hardData.put("content-Type", "application/json");
                    OkRequest request= OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.postString);
                    request.setUrl("https://api.mobile-office.example/xweb/v1/profiles/my_general_functions");
                    request.setContent(badyObject.toString());
                    request.setHeaders(hardData);
                    // Response and error are both ignored, so a failed upload leaves the local
                    // swap in place.
                    request.execute(new NetCallbckListenner() {
                        
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                        }
                        
                        @Override
                        public void onError(String error) {
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Returns the live list, not a copy, so callers see later swaps and show() calls.
     */
    public List<ModuleFunc> getTabFunctions(){
       return mTabs;
    }
    
    
    /**
     * 检查坐标
     */
    private void check(){
    	//post到消息队列中，等布局完成后再计算坐标
        mTabGridView.post(new Runnable() {
            
            @Override
            public void run() {
                int w1=mTabGridView.getLeft();
                int h1=mTabGridView.getTop();
                // w2 equals w1, so mWidth becomes zero whenever the grid's left edge is non-zero.
                // h2 lies 140dp (converted by Util.dip2px) below h1, so mHeight becomes minus that
                // offset. A zero w2 or h2 leaves the previous value.
                int w2= w1;
                int h2= h1+Util.dip2px(mContext, 140f);
                if(w2!=0){
                    mWidth=w1-w2;
                }
                if(h2!=0){
                    mHeight=h1-h2;
                }
                
            }
        });
    }
    
    /**
     * The only view given this listener is the hide text view.
     */
    @Override
    public void onClick(View v) {
        //确定按钮
        hide();
    }
    
    /**
     * tabs must be non-null; each fid found in tabs is removed from mDrags so an item does not
     * show in both grids.
     */
    public void show(View view,List<ModuleFunc> tabs){
        //将mDrags中已包含在tabs里的功能去掉
        if(mDrags!=null&&mDrags.size()>0){
            for (int i = 0; i < tabs.size(); i++) {
                for (int j = 0; j < mDrags.size(); j++) {
                    if(tabs.get(i).getFid().equals(mDrags.get(j).getFid())){
                        mDrags.remove(j);
                    }
                }
            }
        }
    
        // Clearing and refilling keeps the same mTabs instance, which getTabFunctions hands out.
        mTabs.clear();
        mTabs.addAll(tabs);
        mDragsAdapter.notifyDataSetChanged();
        mTabsAdapter.notifyDataSetChanged();
        showAsDropDown(view);
        startAnimation();
    }
    
    public void hide(){
//       判断是否正在运动中
        if (!mIsAnimation) {
            hindeAnimation();
        }
    }
    @SuppressLint("NewApi")
    public void startAnimation() {
        // Set first so that hide() is ignored until the grow animation reaches its maximum height.
        mIsAnimation = true;
        mTabsAdapter.setShake(false);//关闭抖动动画效果
        // mContext must be an Activity; otherwise this cast throws ClassCastException.
        final Window window=((Activity)mContext).getWindow();
        // Only the animated value is used: each frame sets the window alpha, fading it from 1 to
        // 0.5 over 500 ms.
        ObjectAnimator bgAnimator = (ObjectAnimator) ObjectAnimator.ofFloat(mDragGridView, "a",1f,0.5f).setDuration(500);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                backgroundAlpha(window, cVal);
            }
        });
        int Trasheight=Util.dip2px(mContext, 150f);
        // Slides the drag area from 150dp above to 150dp below its parent's top over 1000 ms.
        ObjectAnimator transnimator = (ObjectAnimator) ObjectAnimator.ofFloat(mDragLayout, "y", -Trasheight, Trasheight).setDuration(PUSH_ANIMATION_DURATION);
        ObjectAnimator bgiamgeAnimator = (ObjectAnimator) ObjectAnimator.ofInt(mBgImage, "height", mMinHeight, mMaxHeight).setDuration(PUSH_ANIMATION_DURATION);
        bgiamgeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int cVal = (Integer) animation.getAnimatedValue();
                // An int animator reports its end value on the last frame, so equality with
                // mMaxHeight marks the end of opening; only then are the offsets remeasured and
                // shaking turned on.
                if (cVal ==mMaxHeight) {
                    //打开完成
                    check();
                    mTabsAdapter.setShake(true);//开启抖动动画
                    mIsAnimation = false;
                }
            }
        });
        AnimatorSet animatorSet = new AnimatorSet();
        // All three start together, so the dimming ends at 500 ms while the slide and the growth
        // take the full 1000 ms.
        animatorSet.play(bgAnimator).with(transnimator).with(bgiamgeAnimator);
        animatorSet.start();
    }

    @SuppressLint("NewApi")
    private void hindeAnimation() {
        mIsAnimation = true;
        mTabsAdapter.setShake(false);
        final Window window=((Activity)mContext).getWindow();
        // Restores the window alpha from 0.5 to 1 over 300 ms; on the final frame, where the value
        // is exactly 1, the flag is cleared and the popup dismissed.
        ObjectAnimator bgAnimator = (ObjectAnimator) ObjectAnimator.ofFloat(mDragLayout, "a",0.5f,1f).setDuration(300);
        bgAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                backgroundAlpha(window, cVal);
                if (cVal == 1) {
                  //动画结束
                    mIsAnimation = false;
                    dismiss();
                }
            }
        });
        // With a single value, the animator starts from the current y and ends 150dp above the
        // parent's top.
        ObjectAnimator transnimator = (ObjectAnimator) ObjectAnimator.ofFloat(mDragLayout, "y", -Util.dip2px(mContext, 150f)).setDuration(PUSH_ANIMATION_DURATION);
        ObjectAnimator bgiamgeAnimator = (ObjectAnimator) ObjectAnimator.ofInt(mBgImage, "height", mMaxHeight, mMinHeight).setDuration(PUSH_ANIMATION_DURATION);
        AnimatorSet animatorSet = new AnimatorSet();
        // Slide and shrink run together for 1000 ms and the alpha fade starts only after them, so
        // dismissal comes about 1300 ms after hide().
        animatorSet.play(transnimator).with(bgiamgeAnimator).before(bgAnimator);
        animatorSet.start();
    }
    
    /**
     * 
     * <p style="width: 120px;"> 设置添加屏幕的背景透明度 </p>
     *
     * <p style="width: 120px;"> @param bgAlpha 屏幕透明度0.0-1.0 1表示完全不透明 </p>
     */
    public void backgroundAlpha(Window window,float bgAlpha)
    {
        // Reads the window's layout params, changes only alpha and writes them back so the change
        // takes effect.
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = bgAlpha;
        window.setAttributes(lp);
    };
    /**
     * 将dp转换为与之相等的px
     */
    public static int dip2px(Context context, float dipValue){
        // TypedValue scales dp by the display density and the cast truncates the result; at
        // density 2.0, 150dp becomes 300 px.
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dipValue,m);
    }
    

}
