/*
 * Checks DIDL-Lite properties and attributes by name. Names containing "date" must parse with
 * ItemObject.DATE_FORMAT, names containing "duration" must parse as a clock time, and "restricted"
 * or "searchable" must be "0" or "1". isValidContentProperty rejects the whole property when its
 * own name or value fails, but an invalid attribute is only removed from the property in place.
 */
package com.samsung.android.allshare.stack.mediaserver.upnp.object;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ValueValidator {

    public static boolean isValidAttribute(String attName, String attValue) {

        if (attName == null || attName.isEmpty())
            return false;
        if (attValue == null || attValue.isEmpty())
            return false;

        if (attName.contains("date") && isValidDate(attValue) == false)
            return false;
        if (attName.contains("duration") && isValidTime(attValue) == false)
            return false;
        if (attName.equals("restricted") && isValidBoolean(attValue) == false)
            return false;
        if (attName.equals("searchable") && isValidBoolean(attValue) == false)
            return false;

        /* valid all */
        return true;
    }

    public static boolean isValidContentProperty(Property contentProperty) {

        if (contentProperty == null)
            return false;
        if (contentProperty.getName().length() == 0)
            return false;
        // A property that has attributes may have an empty value; one with neither is rejected.
        if (contentProperty.hasAttributes() == false && contentProperty.getValue().isEmpty())
            return false;
        if (contentProperty.getName().contains("date")
                && isValidDate(contentProperty.getValue()) == false)
            return false;
        if (contentProperty.getName().contains("duration")
                && isValidTime(contentProperty.getValue()) == false)
            return false;
        // Any name containing upnp:storageMedium is rejected outright, whatever its value.
        if (contentProperty.getName().contains("upnp:storageMedium"))
            return false;

        // Iterates over a copy, so removing attributes from the property does not disturb the
        // loop; the property is still accepted after removals.
        CopyOnWriteArrayList<Map.Entry<String, String>> atts = new CopyOnWriteArrayList<Map.Entry<String, String>>(
                contentProperty.getAttributes());
        /* Remove attributes if not valid */
        for (Map.Entry<String, String> att : atts) {
            if (isValidAttribute(att.getKey(), att.getValue()) == false) {
                contentProperty.removeAttribute(att.getKey());
            }
        }
        return true;
    }

    private static boolean isValidDate(String date) {

        // Dates are ISO 8601 (yyyy-MM-dd), as DIDL-Lite writes them. parse(String) may stop
        // before the end, so trailing text such as a time part is ignored.
        DateFormat df = new SimpleDateFormat(ItemObject.DATE_FORMAT);
        try {
            df.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean isValidTime(String duration) {

        String formatPatern = "hh:mm:ss";
        // Picks the pattern by length: "01:02:03" (8 characters) uses hh:mm:ss, "01:02:03.456"
        // (12) uses hh:mm:ss.SSS, and anything longer than 12 is rejected before parsing.
        if (duration.length() > 12)
            return false;
        if (duration.length() > 9)
            formatPatern = "hh:mm:ss.SSS";
        SimpleDateFormat sdf = new SimpleDateFormat(formatPatern);
        try {
            sdf.parse(duration);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean isValidBoolean(String booleanString) {

        if (booleanString == null)
            return false;
        // Only the exact strings "0" and "1" pass, so "true" or "false" fail.
        if (booleanString.equals("0") || booleanString.equals("1"))
            return true;
        return false;
    }
}
