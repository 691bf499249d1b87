/*
 * Single-line text input screen that returns the entered text under "result" with RESULT_OK. The
 * "hint", "data" and "title" extras set the prompt, the starting text and the title. The title
 * also chooses the rule on submit: the group-name title allows at most 15 characters, and any
 * other title allows a notice of at most 50. Empty input is refused in both cases with a centred
 * toast.
 */
package com.selvono.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selvono.im.other.IMBaseActivity;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

public class InputActivity extends IMBaseActivity {
    private EditText et;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kim_activity_input);
        ActionBar bar = (ActionBar)findViewById(R.id.im_actionbar);
        et = (EditText)findViewById(R.id.input_et);

        Intent it = getIntent();
        // Without these extras, the hint and text from the layout are left unchanged.
        if (it.hasExtra("hint")) {
            et.setHint(it.getStringExtra("hint"));
        }
        if (it.hasExtra("data")) {
            et.setText(it.getStringExtra("data"));
        }
        bar.setTitle(it.getStringExtra("title"));
        bar.setRightTxt("提交");
        // The title is matched literally; any other title, including a missing one, falls through
        // to the notice branch.
        if ("修改群组名称".equals(it.getStringExtra("title"))) {
            bar.setRightListenner(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = et.getText().toString();
                    // Accepted names are 1 to 15 characters long, counted in Java string length;
                    // 16 or more is refused.
                    if (name.length() > 15) {
                        Toast toast = Toast.makeText(InputActivity.this,"修改的名称不能超过15个字",Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0, 0);
                        toast.show();
                    } else if (name.length() == 0) {
                        Toast toast = Toast.makeText(InputActivity.this,"请输入修改名称",Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        // The result intent carries only the text; the caller must know from its
                        // own request whether it asked for a name or a notice.
                        Intent it = new Intent();
                        it.putExtra("result", name);
                        setResult(RESULT_OK, it);
                        finish();
                    }
                }
            });
        } else {
            bar.setRightListenner(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same checks as the name branch, with a limit of 50 and notice wording in the
                    // toasts.
                    String name = et.getText().toString();
                    // Accepted notices are 1 to 50 characters long; 51 or more is refused.
                    if (name.length() > 50) {
                        Toast toast = Toast.makeText(InputActivity.this,"修改的公告不能超过50个字",Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else if (name.length() == 0) {
                        Toast toast = Toast.makeText(InputActivity.this,"请输入修改公告",Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        Intent it = new Intent();
                        it.putExtra("result", name);
                        setResult(RESULT_OK, it);
                        finish();
                    }
                }
            });
        }
    }
}
