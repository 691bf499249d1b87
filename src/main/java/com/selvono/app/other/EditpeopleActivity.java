/*
 * Shows the signed-in user's profile (avatar, name, phone, mail, post, department, superior) and
 * lets the user change the avatar, phone and mail. indata fills the views from the locally stored
 * User and from AppContext. Phone and mail taps open EditpeopleActivity_next, and onActivityResult
 * copies the returned text into the matching field. An avatar change passes through several
 * activity results: a camera shot (code 1) or a picked image (101, 102 or 3) goes to
 * startPhotoZoom, and its crop result (code 2) is shown and uploaded by modicon, which then calls
 * changpwd_icn_crm.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.access.util.BitmapUtil;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.net.FilePathUtils;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.utils.CamearBitmapUtil;
import com.selvono.widget.CircleImageView;
import com.selvono.widget.SelectPicDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.panda.safe.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditpeopleActivity extends BaseActivity implements View.OnClickListener{
    private Context mContext;
    private CircleImageView edit_icon;
    private TextView imback;
    private Bitmap mBitmap;  //相机读取的图片
    private File newFile;   // 相机中的图片源文件
    private SelectPicDialog mSelectPicDialog;
    /**
     * Request codes for a picked image: 102 on KitKat and later, 101 before, so each result can be
     * resolved to a file path with its own CamearBitmapUtil method.
     */
    private static final int IMAGE_REQUEST_CODE =101 ;
    private static final int SELECT_PIC_KITKAT =102 ;
    private TextView edit_name;
    private TextView edit_phone;
    private TextView edit_emil;
    private TextView edit_post;
    private TextView edit_dept;
    private TextView edit_superior;
    private String iconUrl;
    private String iconUrl_crm;
    /**
     * Current user id from AppContext, set in indata; it is passed to the editor and sent as the
     * id parameter of the avatar upload.
     */
    private String id;
    private User mUser;
    /**
     * Request codes for the phone and mail editors; the editor answers with its own
     * RESULT_CODE_PHONE or RESULT_CODE_EMALL, which onActivityResult checks against these.
     */
    private int REQUEST_CODE_PHONE = 11;
    private int REQUEST_CODE_EMALL = 22;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_edit_people);
        // intview has to run first, because indata writes into the views that intview looks up.
        intview();
        indata();
    }

    private void indata() {
            id = AppContext.getInstance().getUserId_2();
            mUser = UserManager.getInstance(mContext).getUserById(id);
            String phone = mUser.phone;
            String mail = mUser.mail;
            String imgPath = mUser.imgUrl;
            // An empty stored imgUrl falls back to the icon path kept in AppContext, when one is
            // set.
            if (mUser.imgUrl.equals("")) {
                iconUrl = AppContext.getInstance().getUserIconImage();
                if (iconUrl != null) {
                    imgPath = iconUrl;
                }
            }
        // An absolute http or https URL is used as stored. Otherwise the stored value is a path
        // appended to the server base. The "?t=" timestamp makes each display URL unique so the
        // image loader cannot serve an older cached picture. The _crm copy keeps the URL without the timestamp
        // for the staff service.
        if(imgPath.startsWith("http")){
            iconUrl=imgPath;
            iconUrl_crm =imgPath;
        }else{
            iconUrl="https://www.service-host.example/mxm"+imgPath+"?t="+System.currentTimeMillis();
            iconUrl_crm ="https://www.service-host.example/mxm"+imgPath;
        }
            // If imgPath was empty, iconUrl_crm is only the server base (e.g. "" gives exactly the
            // base), so the default drawable is shown instead of loading a URL with no image path.
            if("https://www.service-host.example/mxm".equalsIgnoreCase(iconUrl_crm)){
                edit_icon.setImageResource(R.drawable.ic_home_left_user_default);
            }else {
                ImageLoader.getInstance().displayImage(iconUrl, edit_icon, AppContext.getInstance().getOptions(R.drawable.ic_home_left_user_default));
            }
        edit_name.setText(mUser.getName());
        edit_emil.setText(mail);
        edit_phone.setText(phone);
        edit_post.setText(AppContext.getInstance().getUserCRM_post());
        edit_dept.setText(AppContext.getInstance().getUserCRM_dept());
        edit_superior.setText(AppContext.getInstance().getUserCRM_superior());
    }

    private void intview() {
        initTopBarLeftAndTitle(R.id.edit_me_actionbar,getString(R.string.user_info_title));
        edit_icon = (CircleImageView) findViewById(R.id.edit_icon);
        // The drawing cache is enabled so modicon can read what edit_icon currently draws as a
        // Bitmap.
        edit_icon.setDrawingCacheEnabled(true);
        edit_name = (TextView) findViewById(R.id.edit_name_crm);
        edit_phone = (TextView) findViewById(R.id.edit_phone_crm);
        edit_emil = (TextView) findViewById(R.id.edit_emil_crm);
        edit_post = (TextView) findViewById(R.id.edit_post_crm);
        edit_dept = (TextView) findViewById(R.id.edit_dept_crm);
        edit_superior = (TextView) findViewById(R.id.edit_superior_crm);
        findViewById(R.id.layout_edit_icon).setOnClickListener(this);
        findViewById(R.id.layout_edit_phone).setOnClickListener(this);
        findViewById(R.id.layout_edit_email).setOnClickListener(this);
        // The capture file has a fixed name, so every camera shot reuses new.png in the app's
        // default image folder.
        newFile = new File(FilePathUtils.getInstance().getDefaultImagePath(),"new.png");
    }

    @Override
    public void onClick(View v) {
        if(R.id.layout_edit_icon==v.getId()){
            // The dialog gets the listener below, which starts the camera or the picker and then
            // dismisses the dialog.
            mSelectPicDialog = new SelectPicDialog(mContext,listener);
            mSelectPicDialog.show();
        }else if(R.id.layout_edit_phone==v.getId()){
            String id=mUser.id;
             Intent intent=new Intent(mContext,EditpeopleActivity_next.class);
             // The editor gets the user id, the current text to prefill and a title; the editor
             // compares the title with the same string resources to choose between a phone update
             // and an email update.
             intent.putExtra("id",this.id);
             intent.putExtra("edit_data",edit_phone.getText().toString());
             intent.putExtra("title",getString(R.string.info_phone));
            startActivityForResult(intent,REQUEST_CODE_PHONE);
        }else if(R.id.layout_edit_email==v.getId()){
            Intent intent=new Intent(mContext,EditpeopleActivity_next.class);
            intent.putExtra("id",this.id);
            intent.putExtra("edit_data",edit_emil.getText().toString());
            intent.putExtra("title",getString(R.string.info_email));
            startActivityForResult(intent,REQUEST_CODE_EMALL);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_CODE_PHONE){
            if(resultCode==EditpeopleActivity_next.RESULT_CODE_PHONE){
                // The "data" extra is read only when the editor answered with its matching result
                // code, which it sets together with that extra.
                String data_ok=data.getExtras().getString("data");
                edit_phone.setText(data_ok);
            }
        }else if(requestCode == REQUEST_CODE_EMALL){
            if(resultCode==EditpeopleActivity_next.RESULT_CODE_EMALL){
                String data_ok=data.getExtras().getString("data");
                edit_emil.setText(data_ok);
            }
        }else if(requestCode==IMAGE_REQUEST_CODE){
        if (resultCode == Activity.RESULT_OK) {
            // The picked URI is resolved to a file path, and that file is cropped to a 150 by 150
            // square.
            String imgPath = CamearBitmapUtil.getRealPathFromURI(mContext,data.getData());
            startPhotoZoom(Uri.fromFile(new File(imgPath)), 150);
        }
        }else if(requestCode==SELECT_PIC_KITKAT){
            if (resultCode == Activity.RESULT_OK) {
                String imgPath = CamearBitmapUtil.getPath(mContext,data.getData());
                startPhotoZoom(Uri.fromFile(new File(imgPath)), 150);
            }
        }else{
            // The remaining codes are the camera (1), the crop (2) and code 3; each is handled
            // only on RESULT_OK.
            Log.d("ee",requestCode+"");
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {
                case 1:
                    try{
                    // The camera wrote its picture to newFile through EXTRA_OUTPUT, so the crop
                    // starts from that file instead of from the returned Intent.
                    startPhotoZoom(Uri.fromFile(newFile), 150);
                }catch (Exception e){
                    e.printStackTrace();
                }
                    break;
                case 2:
                    if(data!=null){
                        Bundle bundle = data.getExtras();
                        if(bundle != null){
                            // startPhotoZoom sets return-data, so the cropped image arrives inline
                            // as the "data" parcelable in the extras.
                            mBitmap =  (Bitmap) bundle.getParcelable("data");
                            edit_icon.setImageBitmap(mBitmap);
                            // The bitmap is set on edit_icon first, because modicon uploads what
                            // edit_icon draws, not mBitmap itself.
                            modicon();
                        }
                    }
                    break;
                case 3:
                    Uri uri = data.getData();
                    try{
                    if (uri != null) {
                        // A content URI is resolved to a file path through the MediaStore DATA
                        // column; without a URI, a fixed file on external storage is cropped
                        // instead.
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = getContentResolver().query(uri, proj, null,null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String inmageUrl = cursor.getString(column_index);
                        cursor.close();
                        startPhotoZoom(Uri.fromFile(new File(inmageUrl)),150);
                        break;
                    }
                    String ImagePath= Environment.getExternalStorageDirectory().getPath()+"/rjbank.jpg";
                    startPhotoZoom(Uri.fromFile(new File(ImagePath)), 150);
                    break;
                }catch (Exception e){
                        e.printStackTrace();
                    }
            }
        }
        }
    }
        /**
         * Asks the system crop activity for a square size by size image returned in the result
         * Intent; request code 2 routes that result to the display and upload step.
         */
        private void startPhotoZoom(Uri data,int size){
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(data, "image/*");
            //可裁剪
            intent.putExtra("crop", "true");// 设置裁剪框

            intent.putExtra("aspectX", 1);// aspectX,aspectY 是宽高的比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", size);//宽高设置
            intent.putExtra("outputY", size);

            intent.putExtra("return-data", true);//设置为true
            startActivityForResult(intent, 2);

        }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /**
     * Handles the two choices of SelectPicDialog; both lead back to onActivityResult with a
     * different request code.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
        // 打开相机选择照片
                case R.id.pop_choose_carme_txt:
                    try {
                        // The capture file is deleted and created again empty, so no earlier photo
                        // is left in it before the camera writes.
                        if (newFile.exists()) {
                            newFile.delete();
                        }
                        newFile.createNewFile();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra("autofocus", true);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(newFile));
                    startActivityForResult(intent, 1);
                    break;
        //　照相库选择照片
                case R.id.pop_choose_library_txt:
                    Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
                    getImage.addCategory(Intent.CATEGORY_OPENABLE);
                    getImage.setType("image/jpeg");
                    // Results before and after KitKat get different request codes so
                    // onActivityResult can resolve the URI with getPath or getRealPathFromURI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        startActivityForResult(getImage, SELECT_PIC_KITKAT);
                    } else {
                        startActivityForResult(getImage, IMAGE_REQUEST_CODE);
                    }
                    break;
                default:  //按空白处 消失掉
                    break;
            }
            // The dialog is closed after every tap, including taps that match neither choice.
            if(mSelectPicDialog!=null&&mSelectPicDialog.isShowing()){
               mSelectPicDialog.dismiss();
            }

        }
    };
    /**
     * Uploads the avatar currently drawn by edit_icon, saves the path the server returns, reloads
     * the image and then updates the staff service.
     */
    private void modicon(){
        Bitmap sbmp = null;
        // The loop takes the first non-null drawing cache it sees, checking at most three times.
        for(int i=0;i<3;i++){
            if(edit_icon.getDrawingCache()!=null){
                sbmp =Bitmap.createBitmap(edit_icon.getDrawingCache());
                break;
            }
        }
        // If there is still no drawing cache, a bundled placeholder image is uploaded instead.
        if(edit_icon.getDrawingCache()==null){
            sbmp =BitmapFactory.decodeResource(getResources(), R.drawable.ic_list_man);
        }
        Map<String, String> postData = new HashMap<>();
        postData.put(RequestConfig.UpdateEmpInfo.id.toString(), id);
        // The image is turned into a string by BitmapUtil.bitmapToString with argument 100 and
        // posted with the user id.
        postData.put(RequestConfig.UpdateEmpInfo.imageAddress.toString(), BitmapUtil.bitmapToString(sbmp,100));
        // The cache is released once encoded, so the next read builds it again from the new
        // drawing.
        edit_icon.destroyDrawingCache();
        OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(RequestConfig.UpdateEmpInfo.url.getValue());
        request.setParams(postData);
        request.setShowLoading(true);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.e("修改头像", jsonObject.toString());
                if(jsonObject!=null){
                    try {
                        // Only a response with "detail" changes state: the path goes to AppContext
                        // and the saved User, both URLs are rebuilt as in indata, and result 1002
                        // is set for the caller.
                        if(jsonObject.has("detail")){
                           String path =""+ jsonObject.getString("detail");
                            Log.e("修改头像",path);
                            AppContext.getInstance().setUserIconImage(path);
                            iconUrl="https://www.service-host.example/mxm"+path+"?t="+System.currentTimeMillis();
                            iconUrl_crm="https://www.service-host.example/mxm"+path;
                            mUser.imgUrl=path;
                            UserManager.getInstance(mContext).saveUser(mUser);
                            EditpeopleActivity.this.setResult(1002);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The loader entries for iconUrl are removed before display so the image is
                // fetched again; this and the staff update run on every response.
                MemoryCacheUtils.removeFromCache(iconUrl,ImageLoader.getInstance().getMemoryCache());
                DiskCacheUtils.removeFromCache(iconUrl, ImageLoader.getInstance().getDiskCache());
                ImageLoader.getInstance().displayImage(iconUrl, edit_icon, AppContext.getInstance().getOptions(R.drawable.ic_home_left_user_default));
                changpwd_icn_crm();
            }
            @Override
            public void onError(String errorMessage) {
                Log.e("修改头像", errorMessage);
            }
        });
    }
    /**
     * Sends {"headPhotoUrl": iconUrl_crm} as a JSON string to the staffs resource for the CRM id
     * in AppContext; the reply and any error are only logged.
     */
    public void changpwd_icn_crm(){
        JSONObject badyObject=new JSONObject();
        try {
            badyObject.put("headPhotoUrl",iconUrl_crm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> hardData=new HashMap<>();
        hardData.put("content-Type","application/json");
        String url="https://www.service-host.example/xweb/v1/staffs/" + AppContext.getInstance().getUserCRM_id();
        OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.postString);
        request.setUrl(url);
        request.setHeaders(hardData);
        request.setContent(badyObject.toString());
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.e("修改头像_crm", jsonObject.toString());
            }
            @Override
            public void onError(String errorMessage) {
                Log.e("修改头像_crm", errorMessage);
            }
        });
    }
}
