// Stand-in for com.shockwave.pdfium.PdfiumCore (PdfiumAndroid), whose native renderer cannot load on the JVM.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfiumCore
{
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    public PdfiumCore(Context ctx)
    {
    }

    /** Reads the whole file through the descriptor (left open, as the real library does until close). */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException
    {
        byte[] bytes = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-"))
        {
            throw new IOException("File is not a PDF");
        }
        // Counts raw /Type /Page markers, missing pages in compressed object streams, unlike
        // PdfiumAndroid, which reads the page tree.
        int pages = 0;
        Matcher matcher = PAGE_OBJECT.matcher(text);
        while (matcher.find())
        {
            pages++;
        }
        return new PdfDocument(pages);
    }

    public int getPageCount(PdfDocument doc)
    {
        return doc.pageCount;
    }

    /** Returns a stand-in page handle, as the real method returns the native page pointer. */
    public long openPage(PdfDocument doc, int pageIndex)
    {
        if (pageIndex < 0 || pageIndex >= doc.pageCount)
        {
            throw new IndexOutOfBoundsException("Page " + pageIndex + " of " + doc.pageCount);
        }
        return pageIndex + 1L;
    }

    /** Draws nothing: leaves a blank white page of the bitmap's size. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
            int drawSizeX, int drawSizeY)
    {
        bitmap.eraseColor(Color.WHITE);
    }

    public void closeDocument(PdfDocument doc)
    {
    }
}
