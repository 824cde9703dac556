package fileio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files and folder trees.
 */
public class FileCopier
{
    public static void copyFile(File from, File to) throws IOException
    {
        if (!from.exists())
            throw new IOException("File not found: " + from);
        File parent = to.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs())
            throw new IOException("Unable to create folder: " + parent);
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
    }

    public static void copyDirectory(File from, File to) throws IOException
    {
        if (!from.isDirectory())
            throw new IOException("Folder not found: " + from);
        if (!to.exists() && !to.mkdirs())
            throw new IOException("Unable to create folder: " + to);
        File[] children = from.listFiles();
        if (children == null)
            throw new IOException("Unable to list folder: " + from);
        for (File child : children)
        {
            File target = new File(to, child.getName());
            if (child.isDirectory())
                copyDirectory(child, target);
            else
                copyFile(child, target);
        }
    }
}
