/*
 * Static factory that hands out filters behind the FileFilter interface, so callers never name the
 * concrete classes. Each call builds a new instance; nothing is cached or shared between calls.
 */
package com.vallemex.android.lib.file.filter;

import java.io.FileFilter;

public class FileFilterFactory {

    public static FileFilter directoryFileFilter(){ return new DirectoryFileFilter(); }
    public static FileFilter fileFileFilter(){ return new FileFileFilter(); }
    /**
     * With hiddenOnly true only hidden files pass; with false only files that are not hidden pass.
     */
    public static FileFilter hiddenFileFilter(boolean hiddenOnly){ return new HiddenFileFilter(hiddenOnly); }
    public static FileFilter prefixFileFilter(String str){ return new PrefixFileFilter(str); }
    public static FileFilter suffixFileFilter(String str){ return new SuffixFileFilter(str); }
    public static FileFilter wildcardFileFilter(String str){ return new WildCardFileFilter(str); }

}
