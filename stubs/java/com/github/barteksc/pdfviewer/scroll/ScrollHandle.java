// Stand-in for AndroidPdfViewer's ScrollHandle (the stand-in PDFView shows no handle).
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle
{
}
