/*
 * Stand-in for MuPDF's local PDF viewer screen (com.artifex.mupdfdemo.YNDMuPDFActivity), which no
 * registry serves. A renderer, plain stand-in: opens the file given as the intent's data (a bare
 * path, file: or content: URI) and shows its name and page count (android.graphics.pdf.PdfRenderer,
 * where that runs); pages are not drawn.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.graphics.pdf.PdfRenderer;
import android.view.View;
import android.widget.TextView;

import com.panda.safe.R;

import java.io.File;

/** Shows the PDF's file name and how many pages it has. */
public class YNDMuPDFActivity extends Activity {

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
        Uri uri = getIntent().getData();
        if (uri == null) {
            info.setText(R.string.mupdf_no_file);
            return;
        }
        name.setText(uri.getLastPathSegment());
        ParcelFileDescriptor fd = null;
        try {
            if ("content".equals(uri.getScheme())) {
                fd = getContentResolver().openFileDescriptor(uri, "r");
            } else {
                File file = new File(uri.getPath());
                if (!file.isFile()) {
                    info.setText(R.string.mupdf_no_file);
                    return;
                }
                fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            PdfRenderer renderer = new PdfRenderer(fd);
            int pages = renderer.getPageCount();
            renderer.close();
            info.setText(getString(R.string.mupdf_page_count, pages));
        } catch (Throwable e) {
            // not a PDF, or no PDF renderer on this host
            info.setText(R.string.mupdf_pages_unknown);
        } finally {
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception ignored) {
                    // already closed by the renderer
                }
            }
        }
    }
}
