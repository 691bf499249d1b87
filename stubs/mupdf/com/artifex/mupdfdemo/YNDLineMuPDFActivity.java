/*
 * Stand-in for MuPDF's online PDF viewer screen (com.artifex.mupdfdemo.YNDLineMuPDFActivity),
 * which no registry serves. A renderer, plain stand-in: shows the name and address of the PDF
 * given in the "webview_url" extra; it neither downloads nor draws it.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.panda.safe.R;

/** Shows the online PDF's file name and its address. */
public class YNDLineMuPDFActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mupdf_viewer);
        findViewById(R.id.mupdf_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView name = (TextView) findViewById(R.id.mupdf_name);
        TextView info = (TextView) findViewById(R.id.mupdf_info);
        String url = getIntent().getStringExtra("webview_url");
        if (TextUtils.isEmpty(url)) {
            info.setText(R.string.mupdf_no_file);
            return;
        }
        name.setText(Uri.parse(url).getLastPathSegment());
        info.setText(url);
    }
}
