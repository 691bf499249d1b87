/*
 * Edits one text value of the current user, phone or email, chosen by comparing the "title" extra
 * with the localized title strings. intview sets up the header, whose right button runs
 * modifyPhone or modifyEmall, and prefills the field from "edit_data". Each modify method posts to
 * UpdateEmpInfo; on a response it stores the value in the local User, returns it to the caller
 * under "data" with a result code, starts the matching staff service update and closes.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.im.entity.User;
import com.selvono.im.manager.UserManager;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.net.OkRequest;
import com.selvono.widget.CircleImageView;
import com.selvono.widget.HeaderView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditpeopleActivity_next extends BaseActivity{
    private Context mContext;
    private CircleImageView edit_icon_next;
    private EditText editle_data;
    /**
     * Result codes that EditpeopleActivity checks to know which field came back; each is set
     * together with a "data" extra.
     */
    public static final int RESULT_CODE_PHONE=1;
    public static final int RESULT_CODE_EMALL=2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        setContentView(R.layout.activity_edit_people_next);
        intview();
    }
    private void indata() {
        String iconUrl = getIntent().getStringExtra("iconUrl");
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.getInstance().displayImage(iconUrl, edit_icon_next, AppContext.getInstance().getOptions(R.drawable.ic_list_man));
        }
    }
    private void intview() {
        String title=getResources().getString(R.string.okay);
        initTopBarAll(R.id.edit_me_actionbar, getIntent().getStringExtra("title"), title, new HeaderView.OnRightClickListenner() {
            @Override
            public void onClick() {
                // A title that matches neither string leaves the right button with no action.
                if(getIntent().getStringExtra("title").equals(getString(R.string.info_phone))){
                    modifyPhone();
                }else if(getIntent().getStringExtra("title").equals(getString(R.string.info_email))){
                    modifyEmall();
                }
            }
        });

        edit_icon_next = (CircleImageView) findViewById(R.id.edit_icon_next);
        editle_data = (EditText) findViewById(R.id.editle_title);
        // Only phone gets a special input type; email keeps the layout's own.
        if(getIntent().getStringExtra("title").equals(getString(R.string.info_phone))){
            editle_data.setInputType(InputType.TYPE_CLASS_PHONE);
        }
        String data=getIntent().getStringExtra("edit_data");
        // A null extra leaves the field empty; otherwise the cursor is placed after the prefilled
        // text, e.g. after the 11th character for an 11-character number.
        if(data!=null){
            editle_data.setText(data);
            editle_data.setSelection(data.length());
        }else{
            editle_data.setText("");
        }
    }
    /**
     * Posts the id and new phone to UpdateEmpInfo. On a response the cached User is updated and saved,
     * the value is returned, the staff service is updated and the screen closes. On error a toast
     * is shown and the screen stays open for another try.
     */
    private void modifyPhone(){
        Map<String, String> postData = new HashMap<>();
        postData.put(RequestConfig.UpdateEmpInfo.id.toString(), getIntent().getStringExtra("id"));
        postData.put(RequestConfig.UpdateEmpInfo.phone.toString(), editle_data.getText().toString());
        OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(RequestConfig.UpdateEmpInfo.url.getValue());
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The User is looked up again by the id extra, so the caller's copy is not touched
                // here; the caller shows the new value from the returned "data" extra.
                User user = UserManager.getInstance(mContext).getUserById(getIntent().getStringExtra("id"));
                user.phone = editle_data.getText().toString();
                UserManager.getInstance(mContext).saveUser(user);
                Intent intent = new Intent();
                intent.putExtra("data", editle_data.getText().toString());
                EditpeopleActivity_next.this.setResult(RESULT_CODE_PHONE, intent);
                // The staff update reads the field and builds its body at call time, before finish
                // runs, so it sends the same text that was saved.
                changpwd_phone_crm();
                finish();
            }
            @Override
            public void onError(String errorMessage) {
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Same flow as modifyPhone, but with the email parameter, User.mail, RESULT_CODE_EMALL and the
     * email staff update.
     */
    private void modifyEmall(){
        Map<String, String> postData = new HashMap<>();
        postData.put(RequestConfig.UpdateEmpInfo.id.toString(), getIntent().getStringExtra("id"));
        postData.put(RequestConfig.UpdateEmpInfo.email.toString(), editle_data.getText().toString());
        OkRequest request = OkHttpManager.request(mContext, OkHttpManager.REQUEST_TYPE.post);
        request.setUrl(RequestConfig.UpdateEmpInfo.url.getValue());
        request.setParams(postData);
        request.execute(new NetCallbckListenner() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                // The field is read at response time, so the saved and returned value is the text
                // present when the reply arrives.
                User user = UserManager.getInstance(mContext).getUserById(getIntent().getStringExtra("id"));
                user.mail = editle_data.getText().toString();
                UserManager.getInstance(mContext).saveUser(user);
                Intent intent = new Intent();
                intent.putExtra("data", editle_data.getText().toString());
                EditpeopleActivity_next.this.setResult(RESULT_CODE_EMALL, intent);
                changpwd_email_crm();
                finish();
            }
            @Override
            public void onError(String errorMessage) {
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Sends {"mobile": text} as a JSON string to the staffs resource for the CRM id in AppContext;
     * the reply and any error are only logged.
     */
    public void changpwd_phone_crm(){
        JSONObject badyObject=new JSONObject();
        try {
            badyObject.put("mobile",editle_data.getText().toString());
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
                Log.e("修改手机_crm", jsonObject.toString());
            }
            @Override
            public void onError(String errorMessage) {
                Log.e("修改手机号_crm", errorMessage);
            }
        });
    }
    /**
     * Sends {"email": text} to the same staffs resource as the phone update; only the body key
     * differs.
     */
    public void changpwd_email_crm(){
        JSONObject badyObject=new JSONObject();
        try {
            badyObject.put("email",editle_data.getText().toString());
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
                Log.e("修改手机_crm", jsonObject.toString());
            }
            @Override
            public void onError(String errorMessage) {
                Log.e("修改手机号_crm", errorMessage);
            }
        });
    }
}
