/*
 * Describes one published version of a set, filled mostly by Moshi from JSON and partly by
 * setters. Two fields take their values from differently named JSON keys. The nested adapter
 * converts the publication level between its int code and the enum; without it, Moshi's built-in
 * enum handling reads constant names, not numbers. The id also gives the set's folder name.
 */
package com.draritia.pppbase.models;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.Json;
import com.squareup.moshi.ToJson;

/**
 * A published version of a set of documents.
 */
public class DocumentSet
{
    private int id;
    /**
     * Read from the JSON key setMeta, which holds the owning set meta's id.
     */
    @Json(name = "setMeta")
    private int setMetaId;
    /**
     * Read from the JSON key size.
     */
    @Json(name = "size")
    private int totalSize;
    private String shortName;
    private String longName;
    private String majorVersion;
    private String minorVersion;
    private String revisionVersion;
    /**
     * Boxed, so an absent value stays null and is not confused with 0.
     */
    private Integer acknowledgmentSetId;
    private PubLevel pubLevel;
    private String date;
    private String publishedDate;
    private String receiptAckText;

    /**
     * Each level carries the int code that the JSON adapter reads and writes.
     */
    public enum PubLevel
    {
        DRAFT(0), PUBLISHED(1);

        int value;

        PubLevel(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Searches the constants in order; an unknown code such as 2 returns null rather than
         * throwing, so pubLevel can end up null.
         */
        public static PubLevel fromValue(int value)
        {
            for (PubLevel level : values())
            {
                if (level.value == value)
                    return level;
            }
            return null;
        }
    }

    /**
     * Register this with the Moshi builder. It writes a level as its int code and reads it back
     * through fromValue, so an unknown number deserializes to null.
     */
    public static class PubLevelJsonAdapter
    {
        @ToJson
        public int toJson(PubLevel level)
        {
            return level.getValue();
        }

        @FromJson
        public PubLevel fromJson(int value)
        {
            return PubLevel.fromValue(value);
        }
    }

    public DocumentSet()
    {
    }

    /**
     * Sets only the two ids; every other field keeps its default until a setter is called.
     */
    public DocumentSet(int setMetaId, int id)
    {
        this.setMetaId = setMetaId;
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public int getSetMetaId()
    {
        return setMetaId;
    }

    public int getTotalSize()
    {
        return totalSize;
    }

    public void setTotalSize(int totalSize)
    {
        this.totalSize = totalSize;
    }

    public String getShortName()
    {
        return shortName;
    }

    public String getLongName()
    {
        return longName;
    }

    /**
     * The folder is the id in decimal: id 20260101 gives "20260101", the name the tests look for
     * under sets/ and tmp/.
     */
    public String getFolderName()
    {
        return String.valueOf(id);
    }

    public void setMajorVersion(String majorVersion)
    {
        this.majorVersion = majorVersion;
    }

    public String getMajorVersion()
    {
        return majorVersion;
    }

    public void setMinorVersion(String minorVersion)
    {
        this.minorVersion = minorVersion;
    }

    public void setRevisionVersion(String revisionVersion)
    {
        this.revisionVersion = revisionVersion;
    }

    public void setAcknowledgmentSetId(Integer acknowledgmentSetId)
    {
        this.acknowledgmentSetId = acknowledgmentSetId;
    }

    public PubLevel getPubLevel()
    {
        return pubLevel;
    }

    public void setPubLevel(PubLevel pubLevel)
    {
        this.pubLevel = pubLevel;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getDate()
    {
        return date;
    }

    public void setPublishedDate(String publishedDate)
    {
        this.publishedDate = publishedDate;
    }

    public String getPublishedDate()
    {
        return publishedDate;
    }

    public String getReceiptAckText()
    {
        return receiptAckText;
    }

    public void setReceiptAckText(String receiptAckText)
    {
        this.receiptAckText = receiptAckText;
    }
}
