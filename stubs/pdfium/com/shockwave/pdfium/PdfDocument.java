// Stand-in for com.shockwave.pdfium.PdfDocument (PdfiumAndroid): holds what PdfiumCore.newDocument read.
package com.shockwave.pdfium;

public class PdfDocument
{
    final int pageCount;

    PdfDocument(int pageCount)
    {
        this.pageCount = pageCount;
    }
}
