/*
 * Sorts a file type string into a view category, ignoring case. getType combines the two checks
 * into a code: 0 for null, empty or unknown, 1 for "note", and 2 for the six Google document
 * types.
 */
package com.vallemex.tablet.fr.viewer;

import com.vallemex.common.util.StringUtil;

/**
 * 表示タイプをチェックするクラス
 *
 */
public class ViewTypeChecker
{
    /**
     * EvernoteNoteタイプか
     */
    public static boolean isEvernoteType(String type)
    {
        if (StringUtil.isEmpty(type))
        {
            return false;
        }
        // Lower-casing first lets "Note" and "NOTE" match too.
        return "note".equals(type.toLowerCase());
    }

    /**
     * GoogleDocタイプか
     */
    public static boolean isGoogleDocType(String type)
    {
        if (StringUtil.isEmpty(type))
        {
            return false;
        }
        String lowerType = type.toLowerCase();
        // Six types match, for example "GXLSX" becomes "gxlsx" and returns true, while "docx"
        // returns false.
        return "gdoc".equals(lowerType) ||
               "gxls".equals(lowerType) ||
               "gppt".equals(lowerType) ||
               "gdocx".equals(lowerType) ||
               "gxlsx".equals(lowerType) ||
               "gpptx".equals(lowerType);
    }

    /**
     * タイプ取得（0:デフォルト, 1:Evernote, 2:GoogleDoc）
     */
    public static int getType(String type)
    {
        int viewType = 0;
        if (StringUtil.isEmpty(type))
        {
            // Null or empty input returns 0 before either check runs.
            return viewType;
        }
        // The two sets share no value, so checking Evernote first does not change any result.
        if (ViewTypeChecker.isEvernoteType(type))
        {
            viewType = 1;
        }
        else if (ViewTypeChecker.isGoogleDocType(type))
        {
            viewType = 2;
        }
        return viewType;
    }
}
