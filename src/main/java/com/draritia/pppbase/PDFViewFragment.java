/*
 * Renders each page of the PDF file of the node named by the "protocol" argument into a bitmap,
 * and stacks the bitmaps in a vertical scroll view. The file lies in the active set's folder.
 * Rendering happens inside onCreateView, so all pages are drawn before the screen appears.
 */
package com.draritia.pppbase;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.draritia.pppbase.models.Node;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of the "protocol" argument's PDF, one image a page.
 */
public class PDFViewFragment extends BaseFragment
{
    /**
     * Each page is drawn into a 612 by 792 pixel bitmap regardless of the page's own size. In
     * ARGB_8888 that is 612 × 792 × 4 = 1,938,816 bytes per page.
     */
    private static final int PAGE_WIDTH = 612;
    private static final int PAGE_HEIGHT = 792;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout pages = new LinearLayout(getContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(pages);
        SetManager set = DataManager.getActiveSetManager();
        Node node = set.findNode(getArguments().getInt("protocol"));
        File file = new File(set.getSetFile(), node.getContent().fileName());
        PdfiumCore pdfiumCore = new PdfiumCore(getContext());
        // try-with-resources closes the descriptor even when reading fails.
        try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        {
            PdfDocument document = pdfiumCore.newDocument(fileDescriptor);
            for (int i = 0; i < pdfiumCore.getPageCount(document); i++)
            {
                // A page is opened before renderPageBitmap draws it.
                pdfiumCore.openPage(document, i);
                Bitmap bitmap = Bitmap.createBitmap(PAGE_WIDTH, PAGE_HEIGHT, Bitmap.Config.ARGB_8888);
                pdfiumCore.renderPageBitmap(document, bitmap, i, 0, 0, PAGE_WIDTH, PAGE_HEIGHT);
                ImageView page = new ImageView(getContext());
                page.setImageBitmap(bitmap);
                pages.addView(page);
            }
            pdfiumCore.closeDocument(document);
        }
        catch (IOException e)
        {
            // An unreadable file is reported under the removed-set title with the exception's
            // message. The scroll view is still returned, holding any pages added before the
            // failure.
            Util.ShowAlert(R.string.docset_removed_title, e.getMessage(), null, false, false, false, false);
        }
        return scrollView;
    }
}
