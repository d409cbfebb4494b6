/*
 * Stores, checks, removes and reads single string entries in a named private SharedPreferences
 * file. Each method opens that file by name from the given Context, and writes go through commit,
 * which saves synchronously.
 */
package com.torromex.unity.socialcore.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesHelper {
  private static final String TAG = "SharedPreferencesHelper";

  private SharedPreferencesHelper() {
    new AssertionError("Don't create SharedPreferencesHelper object");
  }

  /**
   * The result only shows that the preferences object was obtained; the boolean that commit
   * returns is not consulted.
   */
  public static boolean putString(String key, String value, Context context, String prefName) {
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    boolean isSave = false;

    settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (settings != null) {
      editor = settings.edit();
      editor.putString(key, value);
      // commit writes before returning, so a later getString call sees the new value at once.
      editor.commit();
      isSave = true;
    }
    return isSave;
  }

  public static boolean containsValue(String key, Context context, String prefName) {
    SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    boolean contains = false;
    if (settings != null) {
      contains = settings.contains(key);
    }
    return contains;
  }

  public static void removeValue(String key, Context context, String prefName) {
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (settings != null) {
      editor = settings.edit();
      editor.remove(key);
      editor.commit();

    }
  }

  /**
   * Returns defValue when the key is absent; the result stays null only if the preferences object
   * could not be obtained.
   */
  public static String getString(String key, String defValue, Context context, String prefName) {
    SharedPreferences settings;
    String stringValue = null;

    settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    if (settings != null) {
      stringValue = settings.getString(key, defValue);

    }

    return stringValue;
  }
}
