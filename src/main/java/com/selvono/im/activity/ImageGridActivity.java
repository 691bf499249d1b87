/*
 * Shows the images of one album bucket in a grid and returns the chosen file paths under "path".
 * When maxCount is 1 or less, a single tap returns that image straight away. Otherwise taps toggle
 * a selection of up to maxCount images, tracked together by count, listSelect and each item's
 * isSelected flag, and the submit button sends the selection back. With the original-image box
 * checked the paths are returned as they are, with "states" true. Without it, each image is first
 * scaled and saved again as a PNG on a background task, and the new paths are returned with
 * "states" false.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.PhotoUpAlbum.bean.PhotoUpImageBucket;
import com.selvono.PhotoUpAlbum.bean.PhotoUpImageItem;
import com.selvono.im.adapter.ImageChooserGridAdapter;
import com.selvono.im.other.IMBaseActivity;
import com.selvono.im.util.DateUtil;
import com.selvono.im.util.FilePathUtils;
import com.selvono.im.util.ImageUtil;
import com.selvono.utils.AsyncTask;
import com.selvono.widget.ActionBar;
import com.selvono.widget.ProgressDialog;
import com.panda.safe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天附件图片选取子界面
 */

public class ImageGridActivity extends IMBaseActivity implements View.OnClickListener{

    /** 图片Gridview */
    private GridView gridView;
    /** 选择按钮 */
    private Button submit_btn;
    /** 选择图片数量 */
    private int count = 0;
    /** 数据集合 */
    private List<ImageChooserGridAdapter.ImageItem> dataList;
    /** 适配器 */
    private ImageChooserGridAdapter adapter;
    /** count角标 */
    private TextView subCountView;
    /** 最多可选择 */
    private int maxCount;
    /** 发送原图的开关 */
    private CheckBox mapCheckBox;
    /** 记录原图的开关是否开启 */
    private boolean checkedState=false;//默认为否（发送原图的开关是否被选中）

    /**
     * Holds the selected paths in the order they were tapped. Its size stays equal to count
     * because every select adds one path and every deselect removes one.
     */
    private ArrayList<String> listSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_image_chooser_grid);
        // The default of 1 means single-pick mode when the caller gives no limit.
        maxCount = getIntent().getIntExtra("maxCount", 1);
        initView();
    }

    private void initView() {
        listSelect = new ArrayList<>();
        gridView = (GridView) findViewById(R.id.gridview);
        submit_btn = (Button) findViewById(R.id.submit_btn);
        submit_btn.setOnClickListener(this);
        mapCheckBox = (CheckBox) findViewById(R.id.mapCheckBox);
        mapCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Only this flag is read on submit; the checkbox view itself is not queried again.
                if (isChecked) {
                    checkedState = true;
                } else {
                    checkedState = false;
                }
            }
        });
        // In single-pick mode a tap returns at once, so the bottom bar with the submit button and
        // the checkbox is not needed.
        if (maxCount <= 1) {
            findViewById(R.id.bottom_linear).setVisibility(View.GONE);
        }

        // If the bucket has no image list, the loop guard below leaves the grid empty.
        PhotoUpImageBucket photoUpImageBucket = (PhotoUpImageBucket) getIntent().getSerializableExtra("PhotoUpImageBucket");
        ActionBar actionBar = (ActionBar) findViewById(R.id.im_actionbar);
        actionBar.setTitle(getIntent().getStringExtra("BucketName"));
        actionBar.setRightTxt("取消");
        actionBar.setRightListenner(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 1 tells ImageChooserActivity to finish as well, instead of showing
                // the album list again.
                setResult(1);
                finish();
            }
        });
        // 设置颜色透明
        gridView.setSelector(new ColorDrawable(0x00000000));

        dataList = new ArrayList<ImageChooserGridAdapter.ImageItem>();
        List<PhotoUpImageItem> imageList = photoUpImageBucket.getImageList();
        for (int i = 0; imageList != null && i < imageList.size(); i++) {
            ImageChooserGridAdapter.ImageItem imageItem = new ImageChooserGridAdapter.ImageItem();

            imageItem.imagePath = imageList.get(i).getImagePath();
            dataList.add(imageItem);
        }

        adapter = new ImageChooserGridAdapter(this, dataList, gridView);

        gridView.setAdapter(adapter);
        subCountView = (TextView) findViewById(R.id.submit_btn_cover);
        subCountView.setVisibility(View.GONE);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ImageChooserGridAdapter.ImageItem item = dataList.get(position);
                Log.e("lx","xuanzhong :"+item.imagePath);
                // Single-pick result: a fresh list holding just this path and no "states" extra,
                // which the chooser then reads as false.
                if (maxCount <= 1) {
                    listSelect = new ArrayList<String>();
                    listSelect.add(item.imagePath);
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("path", listSelect);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Deselecting lowers count. When it reaches 0, the badge and checkbox are
                    // hidden and the submit button turns grey, matching the state on entry.
                    if (item.isSelected) {
                        item.isSelected = false;
                        count--;
                        subCountView.setText(count+"");
                        if (count == 0) {
                            subCountView.setVisibility(View.GONE);
                            mapCheckBox.setVisibility(View.GONE);
                            submit_btn.setBackgroundColor(Color.GRAY);
                        }
                        listSelect.remove(item.imagePath);
                    } else {
                        // New selections are refused once the limit is reached; for example, with
                        // maxCount 9 and 9 already chosen, a tenth tap only shows the toast.
                        if (count < maxCount) {
                            item.isSelected = true;
                            count++;
                            subCountView.setText(count+"");
                            subCountView.setVisibility(View.VISIBLE);
                            mapCheckBox.setVisibility(View.VISIBLE);
                            submit_btn.setBackgroundResource(R.drawable.kim_btn_submit);
                            listSelect.add(item.imagePath);
                        } else {
                            // A duration of 0 is Toast.LENGTH_SHORT.
                            Toast.makeText(ct, "最多选择"+maxCount+"张图片", 0).show();
                        }
                    }
                    // The adapter draws the selection marks from each item's isSelected flag, so
                    // it is refreshed after every toggle.
                    adapter.notifyDataSetChanged();

                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.submit_btn == id) {

            //已选图片数量不为0
            if (count > 0) {
                if(checkedState){//原图上传
                    Intent intent = new Intent();
                    intent.putExtra("states",true);
                    intent.putStringArrayListExtra("path", listSelect);
                    setResult(RESULT_OK, intent);
                    this.finish();
                }else {
                    // Compression path. The progress dialog is shown before the work starts, and
                    // the result is sent back only in onPostExecute, once every image is written.
                    new AsyncTask<ArrayList<String >,Void,ArrayList<String>>(){
                        ProgressDialog dlg;
                        @Override
                        protected void onPreExecute() {
                            dlg = ProgressDialog.createDialog(ct,this,false);
                            dlg.show();
                        }
                        @Override
                        protected ArrayList<String> doInBackground(ArrayList<String>... params) {
                            ArrayList<String> newlist = new ArrayList<>();
                            for (String path : params[0]) {
                                // Each image is decoded within the ImageUtil maximum size and
                                // saved as a PNG in the default image folder, named from the
                                // current time.
                                Bitmap bmp = ImageUtil.getImage(path, ImageUtil.MAX_WIDTH,ImageUtil.MAX_HEIGHT);
                                String newPath = FilePathUtils.getIntance(ct).getDefaultImageFilePath() + "/" + DateUtil.CurTime2Str() +".png";
                                ImageUtil.saveImage(ct, newPath, bmp);
                                newlist.add(newPath);
                            }
                            return newlist;
                        }
                        @Override
                        protected void onPostExecute(ArrayList<String> result) {
                            // The dialog is dismissed before finishing, so it is not left attached
                            // to the closing activity.
                            dlg.dismiss();
                            Intent intent = new Intent();
                            intent.putExtra("states",false);
                            intent.putStringArrayListExtra("path", result);
                            setResult(RESULT_OK, intent);
                            finish();
                            super.onPostExecute(result);
                        }
                    }.execute(listSelect);
                }
            }else {
                Toast.makeText(this,getResources().getString(R.string.txt_please_select_image),Toast.LENGTH_SHORT).show();
            }
        }
    }
}
