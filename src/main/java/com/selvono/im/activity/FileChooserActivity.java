/*
 * Implements a file picker that starts at a list of storage roots and lets the user browse into
 * directories. Tapping a file marks it with a check, shows its size and remembers its path, and
 * the send button returns that path as a file Uri via setResult. Each descent pushes the parent
 * path and scroll position onto listPos, and goBack or the back key pops it to rebuild and
 * rescroll the list. Every level change builds a new FileAdapter, so the check and choosePath
 * reset together.
 */
package com.selvono.im.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvono.im.other.IMBaseActivity;
import com.selvono.im.util.FilePathUtils;
import com.selvono.widget.ActionBar;
import com.panda.safe.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooserActivity extends IMBaseActivity {

	/**
	 * Acts as a sentinel: the adapter lists FilePathUtils.getExtSDCardPaths() for this path
	 * instead of the folder's contents, and goBack uses it to hide the left button again.
	 */
	public final static String DEFAULT_PATH = "/storage";

	public Context mContext;

	private ActionBar bar;

	private FileAdapter adapter;

	/**
	 * Stack of levels to return to, with the most recent at index 0; empty means the root list is
	 * showing.
	 */
	private List<ItemPos> listPos;
	private String curPath;

	private ListView lvFile;

	private TextView tvSize;

	private Button btnSend;

	/**
	 * Null means no file is checked, and then the send button does nothing.
	 */
	private String choosePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kim_activity_file_chooser);
		mContext = this;
		listPos = new ArrayList<ItemPos>();
		bar = (ActionBar) findViewById(R.id.im_actionbar);
		bar.setTitle(getResources().getString(R.string.txt_sd_card));
		bar.setLeftGongOrVisibility(View.GONE);
		bar.setLeftListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		bar.setRightTxt("取消");
		bar.setRightListenner(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvSize = (TextView) findViewById(R.id.tv_size);
		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (choosePath != null) {
					Uri data = Uri.fromFile(new File(choosePath));
					Intent it = new Intent();
					it.setData(data);
					setResult(RESULT_OK, it);
					finish();
				}
			}
		});

		curPath = DEFAULT_PATH;
		lvFile = (ListView) findViewById(R.id.list_file);
		adapter = new FileAdapter(curPath);
		lvFile.setAdapter(adapter);
		lvFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FileAdapter.FileItem item = (FileAdapter.FileItem) adapter.getItem(position);
				if (item != null) {
					File file = new File(item.path);
					if (file.isDirectory()) {
						bar.setLeftGongOrVisibility(View.VISIBLE);
						bar.setTitle(file.getName());
						ItemPos ip = new ItemPos();
						ip.path = curPath;
						ip.pos = position;
						// Offset of the tapped row inside the list, later passed to
						// setSelectionFromTop so the row reappears at the same height.
						ip.y = view.getY();
						listPos.add(0, ip);
						curPath = item.path;
						// Each directory gets a fresh adapter, so any check mark from the previous
						// level is dropped, and with it the chosen file.
						choosePath = null;
						tvSize.setText("");
						adapter = new FileAdapter(curPath);
						lvFile.setAdapter(adapter);
					} else {
						tvSize.setText(getResources().getString(R.string.txt_select)
								+ formatFileLen(file.length()));
						tvSize.setVisibility(View.VISIBLE);
						adapter.setCheck(position);
						choosePath = item.path;
					}
				}
			}
		});

	}

	/**
	 * Thresholds use > for MB and KB but >= for GB, so 1024 prints "1024B", 1536 prints "1.5K" and
	 * 1048576 prints "1024.0K"; String.format uses the default locale for the decimal mark.
	 */
	public static String formatFileLen(long length) {
		if (length >= 1073741824) {
			return String.format("%.1fG", length * 1.0 / (1024 * 1024 * 1024));
		} else if (length > 1048576) {
			return String.format("%.1fM", length * 1.0 / (1024 * 1024));
		} else if (length > 1024) {
			return String.format("%.1fK", length * 1.0 / 1024);
		} else {
			return length + "B";
		}
	}

	private void goBack() {
		// With nothing left to pop, going back closes the screen without a result.
		if (listPos.size() == 0) {
			finish();
		} else {
			ItemPos item = listPos.remove(0);
			File file = new File(item.path);
			// Only the root level restores the SD card title and hides the left button; deeper
			// levels are titled by their folder name.
			if (DEFAULT_PATH.equals(file.getPath())) {
				bar.setLeftGongOrVisibility(View.GONE);
				bar.setTitle(getResources().getString(R.string.txt_sd_card));
			} else {
				bar.setTitle(file.getName());
			}
			curPath = file.getPath();
			choosePath = null;
			tvSize.setText("");
			adapter = new FileAdapter(curPath);
			lvFile.setAdapter(adapter);
			// Restores the scroll position saved when this level was left, so the tapped folder
			// returns to where it was.
			lvFile.setSelectionFromTop(item.pos, (int) item.y);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			// Back is routed to goBack instead of super.onKeyDown, so it climbs one level at a
			// time and only finishes at the root.
			res = false;
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		return res;
	}

	/**
	 * One saved level: the parent path, the tapped row index and that row's vertical offset.
	 */
	class ItemPos {
		String path;
		int pos;
		float y;
	}

	class FileAdapter extends BaseAdapter {

		List<FileItem> listFiles = new ArrayList<FileItem>();

		/**
		 * Reads exactly the first two entries of path, so the array must hold at least two or an
		 * index exception is thrown.
		 */
		public FileAdapter(String[] path) {
			if (path != null) {
				for (int i = 0; i < 2; i++) {
					String p = path[i];
					FileItem item = new FileItem();
					item.path = p;
					item.check = false;
					listFiles.add(item);
				}
			}
		}

		public FileAdapter(String path) {
			if (path != null) {

				if (DEFAULT_PATH.equals(path)) {
					List<String> list = FilePathUtils.getExtSDCardPaths();
					for (String f : list) {
						FileItem item = new FileItem();
						item.path = f;
						item.check = false;
						listFiles.add(item);
					}
				} else {
					File cur = new File(path);
					File[] files = cur.listFiles();
					// listFiles returns null when the path is not a readable directory; the
					// adapter then stays empty and the sort is skipped.
					if (files == null) {
						return;
					}
					for (File f : files) {
						FileItem item = new FileItem();
						item.path = f.getPath();
						item.check = false;
						listFiles.add(item);
					}
				}
				// Sorting uses FileItem.compareTo, so positions passed to getItem and setCheck
				// refer to this sorted order.
				Collections.sort(listFiles);
			}

		}

		@Override
		public int getCount() {
			return listFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return listFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				// Rows are inflated once and reused through the Holder tag to avoid repeated
				// findViewById calls.
				convertView = LayoutInflater.from(mContext).inflate(R.layout.kim_item_file_chooser, null);
				holder = new Holder();
				convertView.setTag(holder);
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.file_icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.file_name);
				holder.ivFlag = (ImageView) convertView.findViewById(R.id.file_flag_icon);
				holder.vTop = convertView.findViewById(R.id.top_div);
				holder.vBottom = convertView.findViewById(R.id.bottom_div);
			} else {
				holder = (Holder) convertView.getTag();
			}
			FileItem item = (FileItem) getItem(position);
			if (holder != null) {
				// The top divider is hidden on the first row and the bottom divider is shown only
				// on the last, so a one-item list shows just the bottom one.
				if (position == 0) {
					holder.vTop.setVisibility(View.GONE);
				} else {
					holder.vTop.setVisibility(View.VISIBLE);
				}
				if ((getCount() - 1) == position) {
					holder.vBottom.setVisibility(View.VISIBLE);
				} else {
					holder.vBottom.setVisibility(View.GONE);
				}
				if (item != null) {
					File file = new File(item.path);
					// Directories always show the go arrow and never a check mark, since selecting
					// them navigates instead.
					if (file.isDirectory()) {
						holder.ivIcon.setImageResource(R.drawable.ic_list_file_type);
						holder.tvName.setText(file.getName());
						holder.ivFlag.setImageResource(R.drawable.ic_list_go);
					} else {
						holder.ivIcon.setImageResource(FilePathUtils.getFileIcon(file.getName()));
						holder.tvName.setText(file.getName());
						if (item.check) {
							holder.ivFlag.setImageResource(R.drawable.ic_list_checked);
						} else {
							holder.ivFlag.setImageResource(R.drawable.ic_list_unchecked);
						}
					}
				}
			}
			return convertView;
		}

		/**
		 * Keeps a single selection: every item but pos is cleared, and a pos outside the list
		 * clears them all before the list redraws.
		 */
		public void setCheck(int pos) {
			for (int i = 0; i < listFiles.size(); i++) {
				FileItem item = listFiles.get(i);
				item.check = i == pos ? true : false;
			}
			notifyDataSetChanged();
		}

		class Holder {
			ImageView ivIcon;
			ImageView ivFlag;
			TextView tvName;
			View vTop;
			View vBottom;
		}

		class FileItem implements Comparable<FileItem> {
			String path;
			boolean check;

			// Directories sort before files, then by name
			@Override
			public int compareTo(FileItem another) {
				File fileCur = new File(path);
				File fileP = new File(another.path);
				// A directory against a file gives -1 and a file against a directory gives 1;
				// otherwise names compare with case-sensitive String.compareTo, so "B.txt" sorts
				// before "a.txt".
				return fileCur.isDirectory() ? (fileP.isFile() ? -1 : fileCur.getName().compareTo(
						fileP.getName())) : fileP.isDirectory() ? 1 : fileCur.getName().compareTo(
						fileP.getName());
			}
		}

	}

}
