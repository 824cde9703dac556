/*
 * Represents one entry of a set's tree: its names, flags, optional content and icon files, and its
 * children. Whoever builds the tree fills these in one at a time. isPdf is the only value derived
 * here.
 */
package com.draritia.pppbase.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a document set's tree.
 */
public class Node
{
    private int uid;
    private String longName;
    private String shortName;
    private boolean main;
    private ContentFile content;
    /**
     * hasContent and noContent are stored separately and nothing here keeps them opposite, so both
     * can be true or both false.
     */
    private boolean hasContent;
    private boolean noContent;
    private IconFile icon;
    private boolean restricted;
    private boolean stripped;
    private boolean hidden;
    /**
     * Stays null until setChildren is called, so a leaf may hold null rather than an empty list.
     */
    private List<Node> children;

    public Node()
    {
    }

    public Node(int uid)
    {
        this.uid = uid;
    }

    public int getUid()
    {
        return uid;
    }

    public String getLongName()
    {
        return longName;
    }

    public void setLongName(String longName)
    {
        this.longName = longName;
    }

    public String getShortName()
    {
        return shortName;
    }

    public void setShortName(String shortName)
    {
        this.shortName = shortName;
    }

    public boolean isMain()
    {
        return main;
    }

    public void setMain(boolean main)
    {
        this.main = main;
    }

    public ContentFile getContent()
    {
        return content;
    }

    public void setContent(ContentFile content)
    {
        this.content = content;
    }

    public boolean isHasContent()
    {
        return hasContent;
    }

    public void setHasContent(boolean hasContent)
    {
        this.hasContent = hasContent;
    }

    public boolean isNoContent()
    {
        return noContent;
    }

    public void setNoContent(boolean noContent)
    {
        this.noContent = noContent;
    }

    public IconFile getIcon()
    {
        return icon;
    }

    public void setIcon(IconFile icon)
    {
        this.icon = icon;
    }

    public boolean isRestricted()
    {
        return restricted;
    }

    public void setRestricted(boolean restricted)
    {
        this.restricted = restricted;
    }

    public boolean isStripped()
    {
        return stripped;
    }

    public void setStripped(boolean stripped)
    {
        this.stripped = stripped;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this node's children.
     */
    public List<Node> getChildren()
    {
        return children;
    }

    /**
     * Stores the given list as it is, without a copy.
     */
    public void setChildren(ArrayList<Node> children)
    {
        this.children = children;
    }

    /**
     * True only when content exists and its file name ends in lower-case ".pdf". For example,
     * "a.pdf" counts, but "A.PDF" and a null name do not. The file's bytes are never checked.
     */
    public boolean isPdf()
    {
        return content != null && content.fileName() != null && content.fileName().endsWith(".pdf");
    }
}
