/*
 * Holds the metadata of one downloadable file, set either through setters or from a loosely typed
 * map. The map constructor keeps each value only when it has the expected type.
 */
package com.draritia.pppbase.models;

import java.util.Map;

/**
 * A downloadable file of a document set.
 */
public class BaseFile
{
    private String fileName;
    private String url;
    private int size;
    private String checksum;
    private String identifier;

    public BaseFile()
    {
    }

    /**
     * Each key is read on its own, so a missing key or a value of the wrong type leaves that field
     * null, or 0 for size, instead of failing. For example, a size of 866L or 866.0 both become
     * 866.
     */
    public BaseFile(Map<String, Object> dict)
    {
        fileName = stringValue(dict.get("fileName"));
        url = stringValue(dict.get("url"));
        Object sizeValue = dict.get("size");
        size = sizeValue instanceof Number ? ((Number) sizeValue).intValue() : 0;
        checksum = stringValue(dict.get("checksum"));
        identifier = stringValue(dict.get("identifier"));
    }

    /**
     * Anything that is not a String, null included, maps to null.
     */
    private static String stringValue(Object value)
    {
        return value instanceof String ? (String) value : null;
    }

    public String fileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String url()
    {
        return url;
    }

    public int size()
    {
        return size;
    }

    public String checksum()
    {
        return checksum;
    }

    public String identifier()
    {
        return identifier;
    }
}
