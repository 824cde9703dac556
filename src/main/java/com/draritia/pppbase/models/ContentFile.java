/*
 * Extends the shared file metadata with the file's extracted text. The map constructor leaves that
 * text null, and a caller fills it in afterwards through the setter.
 */
package com.draritia.pppbase.models;

import java.util.Map;

/**
 * A content file, with its extracted text.
 */
public class ContentFile extends BaseFile
{
    private String extractedText;

    public ContentFile()
    {
    }

    public ContentFile(Map<String, Object> dict)
    {
        super(dict);
    }

    public void setExtractedText(String extractedText)
    {
        this.extractedText = extractedText;
    }

    public String getExtractedText()
    {
        return extractedText;
    }
}
