/*
 * Stand-in for the photoselector library's screen (com.photoselector.ui.PhotoSelectorActivity),
 * which no registry serves. Small working replacement: lists the images on storage (MediaStore),
 * newest first, lets the user pick up to a given count and returns them.
 */
package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.panda.safe.R;
import com.photoselector.model.PhotoModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the images in a grid; a tap picks or drops one. "Done" returns RESULT_OK with the extras
 * "photos" (ArrayList of PhotoModel, in the order picked) and "isOriginal" (send the originals
 * unscaled). The most that may be picked comes from the int extra "key_max", 9 when absent.
 */
public class PhotoSelectorActivity extends Activity {

    /** Int extra: the most images that may be picked. */
    public static final String KEY_MAX = "key_max";

    private static final int DEFAULT_MAX = 9;

    private final List<PhotoModel> mPhotos = new ArrayList<PhotoModel>();
    private final ArrayList<PhotoModel> mPicked = new ArrayList<PhotoModel>();
    private final ExecutorService mLoader = Executors.newSingleThreadExecutor();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> mThumbs = new LruCache<String, Bitmap>(60);
    private int mMax;
    private int mThumbSize;
    private TextView mDone;
    private CheckBox mOriginal;
    private PhotoAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_activity_selector);
        mMax = getIntent().getIntExtra(KEY_MAX, DEFAULT_MAX);
        mThumbSize = getResources().getDisplayMetrics().widthPixels / 3;
        mDone = (TextView) findViewById(R.id.ps_done);
        mOriginal = (CheckBox) findViewById(R.id.ps_original);
        GridView grid = (GridView) findViewById(R.id.ps_grid);
        findViewById(R.id.ps_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPicked();
            }
        });
        mPhotos.addAll(queryImages());
        mAdapter = new PhotoAdapter();
        grid.setAdapter(mAdapter);
        grid.setEmptyView(findViewById(R.id.ps_empty));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(mPhotos.get(position));
            }
        });
        updateDone();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLoader.shutdownNow();
    }

    /** The image files MediaStore knows, newest first; files no longer on disk are left out. */
    private List<PhotoModel> queryImages() {
        List<PhotoModel> list = new ArrayList<PhotoModel>();
        Cursor c = null;
        try {
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media.DATA }, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && new File(path).isFile()) {
                    list.add(new PhotoModel(path));
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, R.string.ps_no_permission, Toast.LENGTH_SHORT).show();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private void toggle(PhotoModel photo) {
        if (photo.isChecked()) {
            photo.setChecked(false);
            mPicked.remove(photo);
        } else if (mPicked.size() >= mMax) {
            Toast.makeText(this, getString(R.string.ps_at_most, mMax), Toast.LENGTH_SHORT).show();
            return;
        } else {
            photo.setChecked(true);
            mPicked.add(photo);
        }
        mAdapter.notifyDataSetChanged();
        updateDone();
    }

    private void updateDone() {
        mDone.setText(getString(R.string.ps_done, mPicked.size(), mMax));
        mDone.setEnabled(!mPicked.isEmpty());
    }

    private void finishWithPicked() {
        Intent data = new Intent();
        Bundle extras = new Bundle();
        extras.putSerializable("photos", new ArrayList<PhotoModel>(mPicked));
        extras.putBoolean("isOriginal", mOriginal.isChecked());
        data.putExtras(extras);
        setResult(RESULT_OK, data);
        finish();
    }

    /** Decodes a small copy of the image off the main thread and shows it if the cell still wants it. */
    private void loadThumb(final String path, final ImageView view) {
        Bitmap cached = mThumbs.get(path);
        view.setTag(path);
        view.setImageBitmap(cached);
        if (cached != null) {
            return;
        }
        mLoader.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                decode(path, o);
                int sample = 1;
                while (o.outWidth / (sample * 2) >= mThumbSize && o.outHeight / (sample * 2) >= mThumbSize) {
                    sample *= 2;
                }
                o = new BitmapFactory.Options();
                o.inSampleSize = sample;
                final Bitmap bitmap = decode(path, o);
                if (bitmap == null) {
                    return;
                }
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        mThumbs.put(path, bitmap);
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String path, BitmapFactory.Options o) {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                return BitmapFactory.decodeStream(in, null, o);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.ps_item_photo, parent, false);
            PhotoModel photo = mPhotos.get(position);
            loadThumb(photo.getOriginalPath(), (ImageView) v.findViewById(R.id.ps_item_image));
            ((CheckBox) v.findViewById(R.id.ps_item_check)).setChecked(photo.isChecked());
            return v;
        }
    }
}
