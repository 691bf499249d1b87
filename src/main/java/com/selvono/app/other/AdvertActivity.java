/*
 * Shows a full-screen advert image with a countdown view, then hands off to WebViewActivity
 * showing the home page from the locally unzipped package. Three paths lead to that page: the
 * countdown listener firing when the reported progress equals countTime, a tap on the countdown
 * view, and onRestart when the user comes back from the advert page. A tap on the image, when
 * PubConstant.isOpenUrl is set, opens the advert target instead and leaves this activity alive, so
 * onRestart finishes the hand-off later. The static loadIntoUseFitWidth is a separate helper that
 * sets an ImageView's height to keep a loaded image's aspect ratio.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.selvono.AppContext;
import com.selvono.net.FilePathUtils;
import com.selvono.utils.AppManager;
import com.selvono.utils.PubConstant;
import com.selvono.utils.Util;
import com.panda.safe.R;

/**
 * 类名：欢迎页
 */
public class AdvertActivity extends Activity {
    ImageView adImage;
    CountDownProgressView countDownProgressView;
    /**
     * Progress value at which the countdown listener opens the home page; each click path sets it
     * to 0, so a later progress report of 100 no longer matches.
     */
    private int countTime =100;  //倒计时时间
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);
        Util.setTranslucentStatus(this);
        adImage = (ImageView) findViewById(R.id.ad_image);
        countDownProgressView = (CountDownProgressView) findViewById(R.id.countdownProgressView);
        // The image URL is the configured host joined with PubConstant.imageAddress; the original
        // download is cached on disk, and welcome_bg is shown if loading fails.
        Glide.with(this)
                .load(AppContext.getInstance().getXwebHost()+PubConstant.imageAddress)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.drawable.welcome_bg)
                .into(adImage);

        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PubConstant.isOpenUrl) {
                    // Zeroed before leaving so the countdown no longer matches at 100 while the
                    // advert page is open; the home page is opened later by onRestart.
                    countTime =0;
                    startWebActivity(PubConstant.adVerUrl);
                    PubConstant.isShowAD = true;
                }
            }
        });

        countDownProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMainActivity();
                countTime =0;
            }
        });

        countDownProgressView.setProgressType(CountDownProgressView.ProgressType.COUNT);//设置为减计时
        countDownProgressView.start();
        countDownProgressView.setProgressListener(new CountDownProgressView.OnProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (countTime ==progress) {
                    startMainActivity();
                    countTime =0;
                }
            }
        });
    }

    /**
     * 加载首页
     */
    private void startMainActivity() {
        Intent mainIntent = new Intent(AdvertActivity.this, WebViewActivity.class);
        String htmlPath = "file://" + FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/home/index.html";
        mainIntent.putExtra("htmlPath", htmlPath);
        AppManager.getAppManager().startActivity(AdvertActivity.this, mainIntent);
        // Finishing removes the splash from the back stack, so Back from the home page does not
        // return here.
        finish();
    }

    /**
     * 调起某个页面
     */
    private void startWebActivity(String url) {
        String htmlPath;
        // Any URL starting with http (https included) is opened as is; anything else is treated as
        // a route in the local page, e.g. "news/list" becomes
        // .../package/home/index.html#/news/list.
        if (url.startsWith("http")) {
            htmlPath = url;
        } else {
            htmlPath = "file://" + FilePathUtils.getInstance().getDefaultUnzipFile() + "/package/home/index.html#/" + url;
        }
        Intent intent = new Intent(AdvertActivity.this, com.selvono.app.other.WebViewActivity.class);
        intent.putExtra("htmlPath", htmlPath);
        intent.putExtra("showBack", "0");
        // This activity is not finished here; it stays stopped underneath, and onRestart sends the
        // user to the home page when they come back.
        AppManager.getAppManager().startActivity(AdvertActivity.this, intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        startMainActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /*
	 * 加载图片到控件中以适应图片宽度的方式
	 */
    public static void loadIntoUseFitWidth(Context context,String imageUrl,int errorImageId,final ImageView imageView) {
        Glide.with(context)
                .load(imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        // Returning false here and in onResourceReady lets Glide do its usual
                        // work, showing errorImageId on failure and setting the drawable on
                        // success.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if(imageView!=null){
                            if(imageView.getScaleType()!= ImageView.ScaleType.FIT_XY){
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                            ViewGroup.LayoutParams params = imageView.getLayoutParams();
                            int vw = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
                            // Height follows the view's content width: a 1080 px wide view with no
                            // padding and a 540x960 image gives scale 2.0 and height 1920. The
                            // view must already be laid out, since getWidth() is 0 before that.
                            float scale = (float) vw / (float) resource.getIntrinsicWidth();
                            int vh = Math.round(resource.getIntrinsicHeight() * scale);
                            params.height = vh + imageView.getPaddingTop() + imageView.getPaddingBottom();
                            imageView.setLayoutParams(params);
                        }
                        return false;
                    }
                })
                .placeholder(errorImageId)
                .error(errorImageId)
                .into(imageView);
    }
}
