// Stand-in for AndroidPdfViewer's PDFView: counts the pages of a PDF file by its "/Type /Page" objects,
// reports the load and the opening page, and draws a plain page with its number.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View
{
    /**
     * Pages are counted by matching page objects in the raw file text, unlike the library, which
     * parses the PDF with Pdfium.
     */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(48);
    }

    public Configurator fromFile(File file)
    {
        return new Configurator(file);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Draws a grey backdrop, a white sheet and "page / count" instead of the rendered page.
        canvas.drawColor(Color.LTGRAY);
        if (pageCount > 0)
        {
            int margin = getWidth() / 20;
            paint.setColor(Color.WHITE);
            canvas.drawRect(margin, margin, getWidth() - margin, getHeight() - margin, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText((currentPage + 1) + " / " + pageCount, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    public class Configurator
    {
        private final File file;
        private int defaultPage;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;

        private Configurator(File file)
        {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage)
        {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener)
        {
            onPageChangeListener = listener;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener)
        {
            onLoadCompleteListener = listener;
            return this;
        }

        /**
         * These four settings are ignored here, while the library applies them.
         */
        public Configurator enableAnnotationRendering(boolean enable)
        {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle)
        {
            return this;
        }

        public Configurator enableDoubletap(boolean enable)
        {
            return this;
        }

        public Configurator enableSwipe(boolean enable)
        {
            return this;
        }

        public void load()
        {
            String content;
            try
            {
                // Reads and counts on the calling thread, unlike the library, which decodes in a
                // background task before calling onLoad.
                content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            }
            catch (IOException e)
            {
                Log.e("PDFView", "load pdf error", e);
                return;
            }
            int pages = 0;
            Matcher matcher = PAGE_OBJECT.matcher(content);
            while (matcher.find())
            {
                pages++;
            }
            pageCount = pages;
            currentPage = Math.max(0, Math.min(defaultPage, pages - 1));
            if (onLoadCompleteListener != null)
            {
                onLoadCompleteListener.loadComplete(pageCount);
            }
            if (onPageChangeListener != null)
            {
                onPageChangeListener.onPageChanged(currentPage, pageCount);
            }
            invalidate();
        }
    }
}
