/*
 * Shows a text description fetched from the server under the soft-info title. onCreate sets up the
 * text view and the top bar, then LoadSoftInfo posts the configured key and writes the reply's
 * detail field into mTextView.
 */
package com.selvono.app.other;

import android.os.Bundle;
import android.widget.TextView;

import com.selvono.RequestConfig;
import com.selvono.net.NetCallbckListenner;
import com.selvono.net.OkHttpManager;
import com.panda.safe.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SoftInfoActivity extends BaseActivity {

    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soft_info);
        mTextView = (TextView) findViewById(R.id.des_text);
        initTopBarLeftAndTitle(R.id.soft_info_actionbar, getString(R.string.setting_func_title03));
        LoadSoftInfo();
    }

    /**
     * 软件信息请求
     */
    private void LoadSoftInfo(){
        // The form holds one entry: the LoadSoftInfo key's toString() as the name and getValue()
        // as the value.
        final Map<String,String> postData = new HashMap<String,String>();
        postData.put(RequestConfig.LoadSoftInfo.key.toString(), RequestConfig.LoadSoftInfo.key.getValue());
        final String url = RequestConfig.LoadSoftInfo.url.getValue();
        OkHttpManager.request(ct, OkHttpManager.REQUEST_TYPE.post)
                .setUrl(url)
                .setParams(postData)
                .execute(new NetCallbckListenner() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        final String ORBITKEY_DETAIL = "detail";
                        // A missing detail field gives an empty string, which clears the text.
                        String value = jsonObject.optString(ORBITKEY_DETAIL);
                        // Turns the two-character sequences backslash-n and backslash-t into real
                        // line breaks and tabs, so a detail of a\nb shows on two lines.
                        value = value.replace("\\n","\n");
                        value = value.replace("\\t","\t");
                        mTextView.setText(value);
                    }

                    // Errors are ignored, so the text view keeps whatever text the layout gave it.
                    @Override
                    public void onError(String error) {
                    }
        });
    }
}
