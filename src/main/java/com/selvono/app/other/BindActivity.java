/*
 * Shows the phone number saved under save_name with its middle digits masked, and opens
 * ChangeMobileActivity from the change button; the header's back action closes the screen.
 */
package com.selvono.app.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvono.data.PreferenceUtils;
import com.selvono.utils.ImmersiveModeUtil;
import com.selvono.widget.HeaderView;
import com.panda.safe.R;

public class BindActivity extends Activity {

    private TextView txPhone;
    private Button btnChange;
    private HeaderView titleBar;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        ImmersiveModeUtil.restorePreviousSystemUiVisibility(this);
        txPhone = (TextView) findViewById(R.id.tx_phone);

        //加载存在本地的电话号码
        txPhone.setText(settingphone(PreferenceUtils.getInstance().getString("save_name","")));
        btnChange = (Button) findViewById(R.id.chang_phone);
        titleBar = (HeaderView) findViewById(R.id.bind_actionbar);
        titleBar.setTitile("绑定手机号码");
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BindActivity.this,ChangeMobileActivity.class);
                startActivity(intent);
            }
        });
        titleBar.setOnLeftClickListenner(new HeaderView.OnLeftClickListenner() {
            @Override
            public void onClick() {
                BindActivity.this.finish();
            }
        });

    }

    /**
     * Masks the middle four of a run of eleven digits: "13812345678" becomes "138****5678".
     * replaceAll is not anchored, so every such run in the string is masked, a longer run is
     * masked in its first eleven digits, and shorter input comes back unchanged.
     */
    public static String settingphone(String phone){
        String phone_s = phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        return phone_s;
    }

}
