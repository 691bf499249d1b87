/*
 * Shows one employee's profile by the "id" extra. It first draws the head image from the
 * UserManager cache, then fetches fresh details from the server, saves them and fills the text
 * fields. If the id is the logged-in HTTP user, the edit button appears and the SMS, call and mail
 * actions are hidden. Otherwise those actions are shown, and the phone and mail text already on
 * screen drive them.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.AppContext;
import com.selvono.RequestConfig;
import com.selvono.app.other.BaseActivity;
import com.selvono.app.other.EditpeopleActivity;
import com.selvono.app.other.PictureActivity;
import com.selvono.im.entity.User;
import com.selvono.im.manager.IMMsgCenter;
import com.selvono.im.manager.UserManager;
import com.selvono.im.util.ImageUtil;
import com.selvono.im.util.Util;
import com.selvono.msgsync.MsgSyncCenter;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.selvono.widget.ActionBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 用户信息页面
 */
public class EmpInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Drives which actions are visible; it is fixed in initview by comparing the id with the HTTP
     * user.
     */
    private boolean isMe=false;
    private ImageView ivHead;
    private TextView tvPhone,tvMail,tvPhoneSMS,tvPhoneCall,tvPosts,tvDept, tvName;
    private EditText etPosts,etPhone;
    private User mUser;
    private TextView call_phone_tv, send_message_tv;
    private TextView emp_send_msg;
    private TextView imback, edit;
    private String iconUrl;
    private TextView tvSuperName;
    ActionBar mActionBar;
    private TextView tvName_crm;
    /**
     * Stored from the intent when present; nothing in this class reads it afterwards.
     */
    private String crmId=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_emp_info);
        if (getIntent()!=null&&getIntent().hasExtra("crmId")){
            crmId=getIntent().getStringExtra("crmId");
        }
        // initview must run before loadData because loadData builds its URL from mUser, which
        // initview loads.
        initview();
        loadData();
    }

    private void initview() {
        imback = (TextView) findViewById(R.id.back_people);
        edit = (TextView) findViewById(R.id.edit_people);
        String id=getIntent().getStringExtra("id");
        if(id.equals(MsgSyncCenter.getInstance(ct).getHttpUser())){
            isMe=true;
        }

        mUser = UserManager.getInstance(ct).getUserById(id);
        if (isMe) {
            edit.setVisibility(View.VISIBLE);
        } else {
            edit.setVisibility(View.GONE);
        }
        imback.setVisibility(View.VISIBLE);
        ivHead = (ImageView) findViewById(R.id.emp_iv_head);
        tvName=(TextView)findViewById(R.id.emp_tv_name);
        tvName_crm=(TextView)findViewById(R.id.emp_tv_name_crm);
        tvDept=(TextView)findViewById(R.id.emp_tv_dept);
        tvPhone=(TextView)findViewById(R.id.emp_tv_phone);
        etPhone=(EditText)findViewById(R.id.emp_et_phone);
        tvMail=(TextView)findViewById(R.id.emp_tv_mail);
        tvPosts=(TextView)findViewById(R.id.emp_tv_post);
        tvSuperName=(TextView)findViewById(R.id.emp_tv_superior);
        tvPhone.setVisibility(View.VISIBLE);
        etPhone.setVisibility(View.GONE);
        tvPhoneSMS=(TextView)findViewById(R.id.emp_tv_phone_sms);
        tvPhoneCall=(TextView)findViewById(R.id.emp_tv_phone_call);
        ivHead.setOnClickListener(this);
        imback.setOnClickListener(this);
        edit.setOnClickListener(this);
        tvPhoneSMS.setOnClickListener(this);
        tvPhoneCall.setOnClickListener(this);
        call_phone_tv = (TextView) findViewById(R.id.call_phone_tv);
        send_message_tv = (TextView) findViewById(R.id.send_message_tv);
        call_phone_tv.setOnClickListener(this);
        send_message_tv.setOnClickListener(this);

        emp_send_msg = (TextView) findViewById(R.id.emp_send_msg);
        emp_send_msg.setOnClickListener(this);

        View vSendMsg=findViewById(R.id.emp_layout_send_msg_rl);
        if(!isMe){
            vSendMsg.setVisibility(View.VISIBLE);
            vSendMsg.setOnClickListener(this);
        }else{
            vSendMsg.setVisibility(View.GONE);
        }

        // Relative image paths get the IMMsgCenter prefix. An empty imgUrl gives exactly that
        // prefix, and the check below then shows the default head instead of loading a URL.
        if(!mUser.imgUrl.startsWith("http")){
            iconUrl = IMMsgCenter.empImgAddrPath + mUser.imgUrl;
        }else{
            iconUrl =mUser.imgUrl;
        }
        if(IMMsgCenter.empImgAddrPath.equalsIgnoreCase(iconUrl)){
            ivHead.setImageResource(R.drawable.ic_list_man);
        }else{
            ImageLoader.getInstance().displayImage(iconUrl,ivHead, AppContext.getInstance().getOptions(R.drawable.ic_list_man));

        }
    }

    /**
     * Copies mUser into the views; both name views show the same name.
     */
    private void fillData(){
        tvName.setText(mUser.getName());
        tvName_crm.setText(mUser.getName());
        tvPhone.setText(mUser.phone);
        tvMail.setText(mUser.mail);
        tvDept.setText(mUser.orgName);
        tvPosts.setText(mUser.title);
        tvSuperName.setText(mUser.superName);
    }

    /**
     * Reads the phone TextView, so it must run after fillData. Another user's SMS and call icons
     * show only when the trimmed phone text is not blank.
     */
    private void initIcon() {
        if (isMe) {
            tvPhoneSMS.setVisibility(View.GONE);
            tvPhoneCall.setVisibility(View.GONE);
        }
        else{
            if (tvPhone.getText().toString().trim().length() > 0) {
                tvPhoneSMS.setVisibility(View.VISIBLE);
                tvPhoneCall.setVisibility(View.VISIBLE);
            } else {
                tvPhoneSMS.setVisibility(View.GONE);
                tvPhoneCall.setVisibility(View.GONE);
            }

            if(tvMail.getText().toString().trim().length() > 0){
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The icon and the text button of each pair share one handler and both use the displayed
        // phone number.
        if (R.id.emp_tv_phone_sms == v.getId() || R.id.send_message_tv == v.getId()) {
            Util.opneMsg(ct, tvPhone.getText().toString().trim());
        } else if (R.id.emp_tv_phone_call == v.getId() || R.id.call_phone_tv == v.getId()) {
            Util.openPhone(ct, tvPhone.getText().toString().trim());
        } else if (R.id.back_people == v.getId()) {
            finish();
        } else if (R.id.edit_people == v.getId()) {
            Intent intent = new Intent(ct, EditpeopleActivity.class);
            intent.putExtra("iconUrl",iconUrl);
            intent.putExtra("mail",mUser.mail);
            intent.putExtra("name",mUser.getName());
            intent.putExtra("phone",mUser.phone);
            startActivity(intent);
        } else if (R.id.emp_iv_head == v.getId()) {
            Intent intent = new Intent(ct, PictureActivity.class);
            intent.putExtra("filepath",iconUrl);
            intent.putExtra("isture",false);
            startActivity(intent);
        }
        else if (R.id.emp_send_msg == v.getId()) {
            Intent intent = new Intent(ct,ChatActivity.class);
            intent.putExtra("id",mUser.id);
            // Opens a chat with this user by id, passing type 0, unlike the group types used in
            // DiscussionGroupListActivity.
            intent.putExtra("type", 0);
            intent.putExtra("title",mUser.getName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if(R.id.emp_layout_send_msg_rl==v.getId()){
            String email= tvMail.getText().toString().trim();
            // With no mail shown, tapping the row does nothing; otherwise a mailto chooser lets
            // the user pick a mail app.
            if (!TextUtils.isEmpty(email)){
                Uri uri = Uri.parse("mailto:"+email);
                Intent emai_Intent=new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(Intent.createChooser(emai_Intent,getResources().getString(R.string.select_mail_app)));
            }


        }
    }

    private void loadData(){
        // The user id is appended straight onto the configured URL to form the GET request.
        String url= RequestConfig.LoadEmpInfo2.url.getValue()+mUser.id;
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.get)
                .setUrl(url)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                            JSONObject emp = jsonObject.optJSONObject("data");

                            if(emp != null){
                                String id = emp.optString("id");
                                // Updates the cached user for the id in the response, then saves
                                // it, so later screens see the fresh fields.
                                User user = UserManager.getInstance(ct).getUserById(id);
                                user.setName(emp.optString("userName", "").trim());
                                user.mail = emp.optString("email");
                                user.imgUrl = emp.optString("imageAddress");
                                user.phone = emp.optString("phone");
                                user.telPhone = emp.optString("telephone");
                                user.orgName=emp.optString("orgName");
                                user.superName=emp.optString("superName");
                                user.title=emp.optString("title");
                                UserManager.getInstance(ct).saveUser(user);
                                // The image URL is built from the old mUser before the swap, so
                                // the stale cached head image is the one evicted.
                                String imgUrl = mUser.imgUrl.startsWith("http") ? mUser.imgUrl
                                        : IMMsgCenter.empImgAddrPath + mUser.imgUrl;
                                ImageUtil.remove(ct, imgUrl, ImageUtil.IMAGE_TYPE.ME_HEAD);
                                // Replacing mUser before fillData makes the views show the server
                                // values.
                                mUser=user;
                                fillData();
                                initIcon();
                            }

                    }

                    // On failure the cached user is shown.
                    @Override
                    public void onError(String errorMessage) {
                        fillData();
                        initIcon();
                    }
                });
    }

    /**
     * Posts the edited phone number with the user id. On success the edit field is swapped back to
     * the text view, which shows the trimmed value; on error both views stay as they are.
     */
    private void modifyPhone(){
        Map<String, String> postData = new HashMap<String, String>();
        postData.put(RequestConfig.UpdateEmpInfo.id.toString(), mUser.id);
        postData.put(RequestConfig.UpdateEmpInfo.phone.toString(), etPhone.getText().toString());
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post)
                .setUrl(RequestConfig.UpdateEmpInfo.url.getValue())
                .setParams(postData)
                .setShowLoading(true)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        tvPhone.setVisibility(View.VISIBLE);
                        tvPhone.setText(etPhone.getText().toString().trim());
                        etPhone.setVisibility(View.GONE);

                    }

                    @Override
                    public void onError(String errorMessage) {

                    }
                });
    }
}
