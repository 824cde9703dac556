/*
 * Copies one file or a whole folder tree on disk, creating destination folders as needed.
 * copyDirectory walks each folder recursively and hands every non-folder entry to copyFile.
 */
package fileio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files and folder trees.
 */
public class FileCopier
{
    public static void copyFile(File from, File to) throws IOException
    {
        // Missing parent folders are created first because Files.copy fails when the target's
        // folder is absent. REPLACE_EXISTING then overwrites any file already at the target.
        File parent = to.getParentFile();
        if (parent != null)
            Files.createDirectories(parent.toPath());
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyDirectory(File from, File to) throws IOException
    {
        // listFiles returns null when from is not a folder or cannot be read, and that case is
        // turned into an IOException. Children copied before a later failure are left in place.
        File[] children = from.listFiles();
        if (children == null)
            throw new IOException("Folder not found: " + from);
        Files.createDirectories(to.toPath());
        for (File child : children)
        {
            // Each child keeps its name under the target folder, so the tree's layout is
            // reproduced.
            File target = new File(to, child.getName());
            if (child.isDirectory())
                copyDirectory(child, target);
            else
                copyFile(child, target);
        }
    }
}
