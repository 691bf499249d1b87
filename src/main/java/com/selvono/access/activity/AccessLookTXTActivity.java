/*
 * Shows a text file: the title extra goes into the header, and the file named by the path extra is
 * read whole and shown as UTF-8 text.
 */
package com.selvono.access.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.panda.safe.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 查看文本文件：标题为文件名，内容为文件的文字（UTF-8）
 */
public class AccessLookTXTActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_look_txt);
		((TextView) findViewById(R.id.look_txt_title)).setText(getIntent().getStringExtra("title"));
		findViewById(R.id.look_txt_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView contentTxt = (TextView) findViewById(R.id.look_txt_content);
		// Any failure, including a missing path extra or an unreadable file, shows a not-found
		// message instead of closing the screen.
		try {
			contentTxt.setText(readText(getIntent().getStringExtra("path")));
		} catch (Exception e) {
			e.printStackTrace();
			contentTxt.setText(R.string.txt_file_not_exit);
		}
	}

	private static String readText(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 at end of file, which ends the loop. The whole file is buffered
			// before decoding, so multi-byte characters split across reads stay intact.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
