/*
 * Collects user feedback through five checkboxes whose labels are pasted into the content field, a
 * contact field and a submit button that posts both to the feedback endpoint. onCreate wires the
 * checkboxes, then initViews binds the content field that setedit writes into, and each checkbox
 * change rebuilds the content text from scratch. Submitting with empty content only shows a toast.
 * Otherwise saveCustomerContent sends a JSON payload as a form parameter along with the session
 * cookie. showAlertDialog then reports the outcome, and the screen closes only after a successful
 * submit.
 */
package com.selvono.app.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.AppContext;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OpinionFeedbackActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;

    private EditText customerContent;//填写内容
    private TextView customerContent_tel;//联系方式
    private Button customerSubmit;//提交

    private boolean isSave;

    private Map<String, String> textmap = new HashMap<String, String>();

    private CheckBox item_one;
    private CheckBox item_two;
    private CheckBox item_three;
    private CheckBox item_four;
    private CheckBox item_five;

    private TextView text_one;
    private TextView text_two;
    private TextView text_three;
    private TextView text_four;
    private TextView text_five;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans the window instead of resizing it, so the focused field stays visible above the
        // soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_opinion_feedback);

        mContext = this;
        //选框

        //第一个
        item_one = (CheckBox) findViewById(R.id.item_one);
        text_one = (TextView) findViewById(R.id.text_one);
        // All five boxes share this listener body: any toggle, on or off, rebuilds the content
        // text from all five boxes, so the order of clicks does not matter.
        item_one.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setedit();
            }
        });

        //第二个
        item_two = (CheckBox) findViewById(R.id.item_two);
        text_two = (TextView) findViewById(R.id.text_two);
        item_two.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setedit();
            }
        });

        //第三个
        item_three = (CheckBox) findViewById(R.id.item_three);
        text_three = (TextView) findViewById(R.id.text_three);
        item_three.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setedit();
            }
        });

        //第四个
        item_four = (CheckBox) findViewById(R.id.item_four);
        text_four = (TextView) findViewById(R.id.text_four);
        item_four.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setedit();
            }
        });

        //第五个
        item_five = (CheckBox) findViewById(R.id.item_five);
        text_five = (TextView) findViewById(R.id.text_five);
        item_five.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setedit();
            }
        });

        // This must run before any box can be toggled, because setedit writes into
        // customerContent, which is assigned here; no box is toggled inside onCreate itself.
        initViews();
    }

    private void initViews() {
        initTopBarLeftAndTitle(R.id.opinion_actionbar, mContext.getResources().getString(R.string.setting_func_title06_crm));
        customerContent = (EditText) findViewById(R.id.customerContent);
        customerContent_tel = ((TextView) findViewById(R.id.customerContent_tel));
        customerSubmit = (Button) findViewById(R.id.customerSubmit);
        customerSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customerSubmit:
                // Only the exact empty string is rejected; text made only of spaces, or only the
                // commas left by setedit, passes and is sent.
                if (customerContent.getText().toString().equals("")) {
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.feed_back_content), Toast.LENGTH_SHORT).show();
                    return;
                }
                saveCustomerContent();
                break;
        }
    }

    /**
     * 保存客户反馈
     */
    public void saveCustomerContent() {
        // The whole payload travels as a single form parameter, jsonparm, that holds the JSON
        // text.
        Map<String, String> postData = new HashMap<String, String>();
        // The "phone" field is the typed contact, and "linkPerop" the AppContext user name.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appId", "YOUR_APP_ID");
            jsonObject.put("fromSys", "android");
            jsonObject.put("linkPerop", AppContext.getInstance().getUserName());
            jsonObject.put("phone", customerContent_tel.getText().toString());
            jsonObject.put("content", customerContent.getText().toString());
            jsonObject.put("packageName", mContext.getPackageName());
            postData.put("jsonparm", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String url = "https://www.backend.example/mxm/api/v1/feedback";
        Map<String, String> hardData = new HashMap<String, String>();
        hardData.put("content-Type", "application/json");
        // The session cookie is read at submit time, so the request carries whatever session is
        // current at that moment.
        String session = OkHttpManager.getXWebLonginSession();
        hardData.put("Cookie", session);
        OkHttpManager
                .request(mContext, OkHttpManager.REQUEST_TYPE.post)
                .setParams(postData)
                .setUrl(url)
                .setHeaders(hardData)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // On success, the OK button of the dialog closes the screen.
                        showAlertDialog(mContext.getResources().getString(R.string.submit_success), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A null listener makes OK only dismiss the dialog, which leaves the typed
                        // feedback in place for another attempt.
                        showAlertDialog(mContext.getResources().getString(R.string.submit_error), null);
                    }
                });

    }

    private void showAlertDialog(String message, DialogInterface.OnClickListener onClickListener) {
        // The network callback can arrive after the user has left, and showing a dialog on a
        // finishing activity fails for lack of a valid window, so the result is dropped instead.
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.exit_prompt_title));
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok,
                onClickListener);
        builder.create().show();
    }


    /**
     * 把勾选的选项拼接到反馈内容中
     */
    private void setedit() {
        // The text is rebuilt from an empty string on each call, so anything typed by hand is
        // replaced. Example: with boxes one and three checked and labels A and C, the result is
        // "A,C," with a trailing comma.
        String r = "";
        if (item_one.isChecked()) {
            r += text_one.getText() + ",";
        }
        if (item_two.isChecked()) {
            r += text_two.getText() + ",";
        }
        if (item_three.isChecked()) {
            r += text_three.getText() + ",";
        }
        if (item_four.isChecked()) {
            r += text_four.getText() + ",";
        }
        if (item_five.isChecked()) {
            r += text_five.getText() + ",";
        }
        customerContent.setText(r);
        // Moves the cursor after the generated text, so typing continues after the last comma.
        customerContent.setSelection(customerContent.getText().length());
    }


}
