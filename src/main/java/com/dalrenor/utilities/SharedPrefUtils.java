/*
 * Saves and reads string values in the private "TATA" preferences file, so a saved value can be
 * read back only by passing the same key.
 */
package com.dalrenor.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

    public void saveValue(Context context,String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("TATA", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
        editor.commit();
    }

    public String getValue(Context context,String key) {
        SharedPreferences sharedPref = context.getSharedPreferences("TATA", Context.MODE_PRIVATE);
        // Returns null for a key that was never saved.
        return sharedPref.getString(key, null);
    }
}
