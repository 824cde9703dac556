/*
 * Sorts contacts by name with case ignored, so "anna" comes before "Bob".
 */
package com.draritia.pppbase;

import com.draritia.pppbase.models.Contact;

import java.util.Comparator;

/**
 * Orders contacts by name, ignoring case.
 */
public class ContactComparator implements Comparator<Contact>
{
    @Override
    public int compare(Contact first, Contact second)
    {
        return String.CASE_INSENSITIVE_ORDER.compare(first.getName(), second.getName());
    }
}
