/*
 * Lists the entries of a zip archive in a simple list, with the archive's file name as the title.
 * Directories show only their name, and files add a human-readable size. If opening or reading
 * fails, an unreadable message is added to the list.
 */
package com.selvono.access.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 查看压缩包：列出其中的文件（名称和大小）。只能读取 zip 格式（含 jar）。
 */
public class AccessLookZipActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_look_zip);
		String path = getIntent().getStringExtra("path");
		((TextView) findViewById(R.id.look_zip_title)).setText(new File(path).getName());
		findViewById(R.id.look_zip_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		List<String> items = new ArrayList<String>();
		try {
			ZipFile zip = new ZipFile(path);
			try {
				Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					// Entries appear in the order the archive returns them.
					items.add(entry.isDirectory() ? entry.getName()
							: entry.getName() + "  (" + Formatter.formatFileSize(this, entry.getSize()) + ")");
				}
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure, entries already read stay in the list and the message is appended after
			// them.
			items.add(getString(R.string.look_zip_unreadable));
		}
		ListView listView = (ListView) findViewById(R.id.look_zip_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}
}
