/*
 * Stores, reads and clears string values in private SharedPreferences files named by the caller,
 * always through the application context from TataApp.
 */
package com.dalrenor.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrenor.TataApp;

import java.util.HashMap;
import java.util.Map;

public class LocalDBUtility {
    public static void saveOnSharedPreference(HashMap<String, String> map, String namePreference){
        SharedPreferences sharedPreferences = TataApp.getApplication().getSharedPreferences(namePreference,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (String key: map.keySet()){
            editor.putString(key, map.get(key));
        }
        // apply writes asynchronously; clearPreference below uses commit, which blocks until the
        // write is done.
        editor.apply();
    }
    public static HashMap<String, String> getDataOnSharedPreference(String[] keys, String namePreference){
        HashMap<String, String> valueReturn = new HashMap<>();
        SharedPreferences sharedPreferences = TataApp.getApplication().getSharedPreferences(namePreference,Context.MODE_PRIVATE);
        Map<String, ?> preferences = sharedPreferences.getAll();
        // Returns null when the file holds no entries at all; otherwise every requested key is
        // present, mapped to null if it has no stored value.
        if(preferences!=null && preferences.isEmpty()) return null;
        for(int i=0;i<keys.length; i++) {
            String value = sharedPreferences.getString(keys[i], null);
            valueReturn.put(keys[i], value);
        }
        return valueReturn;
    }
    public static void clearPreference(String namePreference){
        SharedPreferences sharedPreferences = TataApp.getApplication().getSharedPreferences(namePreference,Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }
}
