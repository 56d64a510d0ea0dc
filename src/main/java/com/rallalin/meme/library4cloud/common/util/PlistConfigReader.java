/*
 * Reads settings from a property list bundled on the classpath, loaded lazily on the first lookup
 * and kept in a static dictionary. getValue takes a dot-separated path, walks nested dictionaries
 * one segment at a time and returns the leaf as text, or an empty string when the key is empty or
 * any segment is missing.
 */
package com.rallalin.meme.library4cloud.common.util;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.rallalin.meme.library4cloud.common.CommonLogger;

import java.io.InputStream;

/**
 * plistを読み取るクラス.
 * 
 */
public final class PlistConfigReader {

    private static NSDictionary plist = null;

    private PlistConfigReader() {
    }

    private static void loadPlist() {

        InputStream is = null;
        try {
            is = PlistConfigReader.class.getResourceAsStream("/Library4CloudConf.plist");
            plist = (NSDictionary) PropertyListParser.parse(is);
        } catch (Exception e) {
            CommonLogger.error(e.getMessage(), e);
            // Falling back to an empty dictionary leaves plist non-null, so a failed load is not
            // retried and every later lookup returns an empty string.
            plist = new NSDictionary();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                CommonLogger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * キー値からplistのデータを取得する.
     * 
     * @param key キー値
     * @return 取得されたデータ
     */
    public static String getValue(final String key) {
        String ret = "";

        if (key == null || key.isEmpty()) {
            return ret;
        }

        if (plist == null) {
            loadPlist();
        }

        String[] keys = key.split("\\.");
        int keyCount = keys.length;
        // A key with no dot is looked up whole; since split drops trailing empty parts, "a." also
        // lands here and is looked up literally as "a.".
        if (keyCount == 1) {
            if (plist.containsKey(key)) {
                ret = plist.get(key).toString();
            }
            return ret;
        }

        NSDictionary dic = null;
        String searchKey = keys[0];
        if (plist.containsKey(searchKey)) {
            dic = (NSDictionary) plist.get(searchKey);
        } else {
            return ret;
        }

        // For "a.b.c", "a" is entered above, then "b" is entered and "c" is read; each
        // intermediate value must be a dictionary or the cast throws ClassCastException.
        for (int i = 1; i < keyCount; i++) {
            searchKey = keys[i];
            if (dic.containsKey(searchKey)) {
                if (i == keyCount - 1) {
                    ret = dic.get(searchKey).toString();
                    break;
                } else {
                    dic = (NSDictionary) dic.get(searchKey);
                }
            } else {
                break;
            }
        }
        return ret;
    }
}
