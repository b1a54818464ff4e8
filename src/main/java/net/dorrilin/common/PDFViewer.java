/*
 * Builds a full-screen PDFView with a centered spinner and starts downloading the url extra
 * without a progress dialog. When PLActivity reports completion, it hides the spinner and renders
 * the cached file from page 0, or shows an error toast.
 */
package net.dorrilin.common;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

/**
 * Downloads the PDF at the extra "url" and shows it.
 */
public class PDFViewer extends PLActivity
{
    private PDFView pdfView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        pdfView = new PDFView(this, null);
        root.addView(pdfView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ProgressBar progress = new ProgressBar(this);
        // Given the id loading_overlay so that PLActivity.showLoading(false) finds and hides this
        // spinner.
        progress.setId(R.id.loading_overlay);
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        downloadUrl(getIntent().getStringExtra("url"), false);
    }

    @Override
    public void onDownloadUrlComplete(String url, boolean success)
    {
        showLoading(false);
        if (success)
        {
            pdfView.fromFile(PLUtil.getCachedFile(url))
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .scrollHandle(new DefaultScrollHandle(this))
                .enableDoubletap(true)
                .enableSwipe(true)
                .load();
        }
        else
        {
            showError(getString(R.string.Could_not_open_file));
        }
        // The PLActivity version is empty, so calling it last changes nothing here.
        super.onDownloadUrlComplete(url, success);
    }
}
