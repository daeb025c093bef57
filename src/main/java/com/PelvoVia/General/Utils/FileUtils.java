package com.PelvoVia.General.Utils;

/**
 * Helpers for the app's own record file names.
 */
public class FileUtils {

    /**
     * Drops what a file name cannot hold (\ / : * ? " < > | and control characters) and the
     * characters the file-name parsers split on or strip ('_', '[', ']'), so the text can stand as
     * the first bracketed field of a record's file name.
     */
    public static String removeIllegalCVRChar(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}_\\[\\]]", "").trim();
    }
}
