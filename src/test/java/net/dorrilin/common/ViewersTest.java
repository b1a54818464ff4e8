/*
 * Opens CustomLink and PDFViewer with a "url" extra that points at files the local server serves
 * under /files/. The PDF tests wait until the loading overlay is gone, which marks the end of
 * loading whether the download worked or failed, and then tell the two cases apart.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CustomLink and PDFViewer opened from their intents.
 */
public class ViewersTest extends ServerTestBase
{
    /**
     * Built from the port the server got when this test started, so the URL differs between tests.
     */
    private String fileUrl(String name)
    {
        return "http://127.0.0.1:" + server.port() + "/files/" + name;
    }

    private static Intent intent(Class<?> screen, String url)
    {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url);
    }

    @Test
    public void customLinkShowsTheUrlUnderTheTitle()
    {
        String url = fileUrl("handbook.pdf");
        CustomLink link = Robolectric.buildActivity(CustomLink.class, intent(CustomLink.class, url).putExtra("title", "Handbook")).setup().get();
        assertEquals("Handbook", link.getTitle().toString());
        // The WebView is the first child of R.id.root, and its shadow records the URL it was asked
        // to load.
        WebView web = (WebView) ((ViewGroup) link.findViewById(R.id.root)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pdfViewerDownloadsThePdfAndShowsItsPages() throws Exception
    {
        final String url = fileUrl("flyer.pdf");
        final PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class, intent(PDFViewer.class, url)).setup().get();
        waitFor(() -> viewer.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        // The downloaded file is kept in the app's cache under its URL.
        assertTrue(PLUtil.getCachedFile(url).exists());
        // No toast means no error was reported.
        assertNull(ShadowToast.getLatestToast());
        ViewGroup root = (ViewGroup) viewer.findViewById(R.id.loading_overlay).getParent();
        // pageCount is a private field of PDFView, read by reflection; the served flyer must show
        // one page.
        Field pageCount = PDFView.class.getDeclaredField("pageCount");
        pageCount.setAccessible(true);
        assertEquals(1, pageCount.getInt(root.getChildAt(0)));
    }

    @Test
    public void pdfViewerSaysWhenThePdfCannotBeHad() throws Exception
    {
        final PDFViewer viewer = Robolectric.buildActivity(PDFViewer.class, intent(PDFViewer.class, fileUrl("missing.pdf"))).setup().get();
        waitFor(() -> viewer.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        // A file the server does not have ends in the Could_not_open_file toast.
        assertEquals(viewer.getString(R.string.Could_not_open_file), ShadowToast.getTextOfLatestToast());
    }
}
