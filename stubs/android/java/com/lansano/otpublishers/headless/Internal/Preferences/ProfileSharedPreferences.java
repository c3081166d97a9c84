// Stand-in for the consent SDK (outside code that cannot be had): only the members its callers use.
package com.lansano.otpublishers.headless.Internal.Preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/** The preferences of one profile; without a profile id, the default user's. */
public class ProfileSharedPreferences implements SharedPreferences {
    private final SharedPreferences target;

    public ProfileSharedPreferences(Context context, SharedPreferences defaultPreferences, String profileId) {
        target = profileId == null || profileId.isEmpty() ? defaultPreferences
            : new PreferenceProvider(context, "OTT_PROFILE_" + profileId).getPreferences();
    }

    @Override public Map<String, ?> getAll() { return target.getAll(); }
    @Override public String getString(String key, String defValue) { return target.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return target.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return target.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return target.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return target.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return target.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return target.contains(key); }
    @Override public Editor edit() { return target.edit(); }
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { target.registerOnSharedPreferenceChangeListener(listener); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { target.unregisterOnSharedPreferenceChangeListener(listener); }
}
