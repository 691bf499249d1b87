/*
 * Shows a chooser with two rows, each of which sends the user straight to LoginActivity with a
 * fixed demo user name, a password extra and isauto set to true. The rows differ only in the user
 * name passed. Each tap finishes this screen and plays a slide-in animation.
 */
package com.selvono.app.other;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvono.app.login.view.LoginActivity;
import com.panda.safe.R;

public class ExperienceActivity_chose extends BaseActivity {
    private RelativeLayout chose_market;
    private RelativeLayout chose_manage;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experience_chose);
        mContext=this;
        String select_status = this.getResources().getString(R.string.select_status);
        initTopBarLeftAndTitle(R.id.experience_actionbar_chose,select_status );
           chose_market = (RelativeLayout) findViewById(R.id.chose_market);
        chose_manage = (RelativeLayout) findViewById(R.id.chose_manage);
        chose_market.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(ExperienceActivity_chose.this, LoginActivity.class);
                mIntent.putExtra("UserName","demo_user_a" );
                mIntent.putExtra("UserPwd", "PASSWORD_PLACEHOLDER");
                mIntent.putExtra("isauto",true );
                startActivity(mIntent);
                // Finishing removes the chooser from the back stack, so pressing back in the login
                // screen does not return here.
                finish();
                 // Called after startActivity and finish so the given enter and exit animations
                 // replace the default transition.
                 overridePendingTransition(R.anim.activity_right_in,R.anim.activity_right_out);
            }
        });
        chose_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(ExperienceActivity_chose.this, LoginActivity.class);
                mIntent.putExtra("UserName","demo_user_b" );
                mIntent.putExtra("UserPwd", "PASSWORD_PLACEHOLDER");
                mIntent.putExtra("isauto",true );
                startActivity(mIntent);
                finish();
                overridePendingTransition(R.anim.activity_right_in,R.anim.activity_right_out);
            }
        });
    }
}
