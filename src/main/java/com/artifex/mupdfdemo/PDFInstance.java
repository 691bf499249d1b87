package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.panda.safe.R;

import java.io.File;

public class PDFInstance {
    /**
     * 打开线上的pdf
     */
    public static void oPenLinePdf(Context context, String url) {
        Intent intent = new Intent(context, YNDLineMuPDFActivity.class);
        intent.putExtra("webview_url", url);
        context.startActivity(intent);
    }

    /**
     * 打开本地的pdf
     */
    public static void openLocationPdf(Context context, String path,int id) {
        // A null or missing path only shows a toast and returns, so the viewer activity is never
        // started without a file on disk.
        if (path == null || !new File(path).exists()) {
            Toast.makeText(context, context.getResources().getString(R.string.txt_file_not_exit), Toast.LENGTH_SHORT).show();
            return;
        }
        final Uri uri = Uri.parse(path);
        Intent intent = new Intent(context, YNDMuPDFActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        // The caller's id travels to the viewer as the "type" extra.
        intent.putExtra("type", id);
        context.startActivity(intent);
    }

}
