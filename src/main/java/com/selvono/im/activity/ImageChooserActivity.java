/*
 * Shows the device's photo albums as a list and returns the pictures the user picks in one of
 * them. The album buckets are loaded through PhotoUpAlbumHelper, whose callback fills both
 * dataList and the adapter. Tapping a bucket opens ImageGridActivity with that bucket and the
 * caller's maxCount. The paths that come back are forwarded with setResult and also handed to the
 * native image callback from AccessInstance. If the activity is destroyed while listPhotos is
 * still empty, the callback's error method is called instead.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvono.PhotoUpAlbum.PhotoUpAlbumHelper;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.access.AccessInstance;
import com.selvono.im.adapter.ImageChooserAdapter2;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天附件图片选取主界面（相册选取）
 */
public class ImageChooserActivity extends IMBaseActivity {

    /** 相册列表 */
    private ListView buckt_list;
    /** 相册作用容器类 */
    private List<PhotoUpImageBucket> dataList;
    /** 图片接口回调 */
    AccessInstance.NativeImgCallBack imgCallBack;
    /** 相册列表适配器 */
    private ImageChooserAdapter2 adapter;
    /** 相册帮助类 */
    private PhotoUpAlbumHelper photoUpAlbumHelper;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_image_chooser);
        initData();
        initView();
        // The callback may be null, so each use below is guarded by a null check.
        imgCallBack = AccessInstance.getInstance(ct).getImgCallBack();
    }

    /**
     *   获取相册信息集合
     */
    private void initData() {
        dataList = new ArrayList<PhotoUpImageBucket>();
        loadData();
    }

    /**
     *  加载相册信息集合
     */
    private void loadData() {
        photoUpAlbumHelper = PhotoUpAlbumHelper.getHelper();
        photoUpAlbumHelper.init(ImageChooserActivity.this);
        photoUpAlbumHelper.setGetAlbumList(new PhotoUpAlbumHelper.GetAlbumList() {
            @Override
            public void getAlbumList(List<PhotoUpImageBucket> datas) {
                // dataList and the adapter get the same buckets in the same order, so the click
                // position used on dataList names the row that was tapped.
                dataList.clear();
                dataList.addAll(datas);
                adapter.setArrayList(datas);
                adapter.notifyDataSetChanged();
            }
        });
        photoUpAlbumHelper.execute(false);
    }

    private void initView() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.im_actionbar);
        actionBar.setTitle(""+ct.getResources().getString(R.string.photo_str));
        actionBar.setRightTxt("取消");
        actionBar.setRightListenner(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageChooserActivity.this.finish();
            }
        });
        buckt_list = (ListView) findViewById(R.id.buckt_list);
        buckt_list.setDivider(null);
        adapter = new ImageChooserAdapter2(ct);
        buckt_list.setAdapter(adapter);

        buckt_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ct, ImageGridActivity.class);
                PhotoUpImageBucket pBucket =  dataList.get(position);
                intent.putExtra("PhotoUpImageBucket", pBucket);
                // A missing "maxCount" extra defaults to 1, which puts the grid into single-pick
                // mode.
                intent.putExtra("maxCount", getIntent().getIntExtra("maxCount", 1));
                intent.putExtra("BucketName", pBucket.getBucketName());
                intent.putExtra("path", pBucket.getBucketName());
                // Request code 1 is not checked in onActivityResult; only the result code decides
                // what happens.
                startActivityForResult(intent, 1);
            }
        });
    }



    /**
     * Starts empty and is replaced only by a successful grid result, so onDestroy can use its
     * emptiness to tell that nothing was chosen.
     */
    List<String> listPhotos = new ArrayList<>();
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the grid's intent is passed on unchanged to this activity's caller. The
        // "states" flag, true when the original images were kept, defaults to false. Result code 1
        // is what the grid's cancel button sets, so cancelling there also closes this screen.
        if (RESULT_OK == resultCode) {
            setResult(RESULT_OK,data);
            listPhotos = data.getStringArrayListExtra("path");
            if (imgCallBack != null && !listPhotos.isEmpty()) {
                imgCallBack.resultImgCall(listPhotos,data.getBooleanExtra("states",false));
            }
            this.finish();
        } else if (1 == resultCode) {
            this.finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    protected void onDestroy() {
        // Covers the cancel button, the back key and a grid cancel. Each ends here with no paths,
        // so the callback receives an empty error message.
        if (imgCallBack != null && listPhotos.isEmpty()) {
            imgCallBack.error("");
        }
        super.onDestroy();
    }
}
