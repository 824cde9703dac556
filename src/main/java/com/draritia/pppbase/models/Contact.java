/*
 * Holds one contact parsed from a map and tied to the id of the set meta it was read for. Unlike a
 * file entry, a contact cannot be built without a name.
 */
package com.draritia.pppbase.models;

import java.util.Map;

/**
 * A contact listed by a set.
 */
public class Contact
{
    private String name;
    private String phone;
    private boolean flagged;
    private boolean special;
    private int setMetaId;

    public Contact()
    {
    }

    /**
     * Throws IllegalArgumentException when name is absent or not a String, so a caller parsing a
     * list must handle that entry. A missing or non-String phone becomes null.
     */
    public Contact(Map<String, Object> dict, int setMetaId)
    {
        Object nameValue = dict.get("name");
        if (!(nameValue instanceof String))
            throw new IllegalArgumentException("Contact has no name");
        name = (String) nameValue;
        Object phoneValue = dict.get("phone");
        phone = phoneValue instanceof String ? (String) phoneValue : null;
        // A flag is true only for Boolean.TRUE, so the string "true" or a missing key both give
        // false.
        flagged = Boolean.TRUE.equals(dict.get("flagged"));
        special = Boolean.TRUE.equals(dict.get("special"));
        this.setMetaId = setMetaId;
    }

    public String getName()
    {
        return name;
    }

    public String getPhone()
    {
        return phone;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    public boolean isSpecial()
    {
        return special;
    }
}
