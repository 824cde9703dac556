/*
 * Marks a file entry as an icon; it adds nothing to the shared file metadata and parses the same
 * map keys.
 */
package com.draritia.pppbase.models;

import java.util.Map;

/**
 * An icon file.
 */
public class IconFile extends BaseFile
{
    public IconFile()
    {
    }

    public IconFile(Map<String, Object> dict)
    {
        super(dict);
    }
}
