/*
 * Wraps one private SharedPreferences file, named at construction. The getters catch any exception
 * and return a fallback, and each single-value setter commits its own editor. putValues, putAll
 * and putAllFromList write NamedBase entries through one editor and one commit. They pick the
 * typed put from each entry's runtime class.
 */
package viet.dev.apps.wpchangerpro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class PrefsStore {
    public final SharedPreferences prefs;

    public PrefsStore(Context context, String name) {
        // getSharedPreferences returns shared preferences per name, so stores built with the same
        // name see the same values.
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Gives -1 both for a missing key and on failure, such as a stored non-long value, where
     * SharedPreferences throws ClassCastException.
     */
    public long getLong(String key) {
        try {
            return prefs.getLong(key, -1L);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return -1L;
        }
    }

    public long getLongOrDefault(String key, long defaultValue) {
        try {
            return prefs.getLong(key, defaultValue);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * A missing key gives an empty string but a failure gives null, so callers must handle both.
     */
    public String getString(String key) {
        try {
            return prefs.getString(key, "");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    public String getStringOrDefault(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return defaultValue;
        }
    }

    /**
     * Reads under key.key with the same empty/null split; a null PrefKey throws inside the try and
     * returns null.
     */
    public String getStringByKey(PrefKey key) {
        try {
            return prefs.getString(key.key, "");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return null;
        }
    }

    /**
     * Gives false both when the key is missing and when the read fails.
     */
    public boolean getBoolean(String key) {
        try {
            return prefs.getBoolean(key, false);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return defaultValue;
        }
    }

    public boolean getBooleanByKey(PrefKey key) {
        try {
            return prefs.getBoolean(key.key, false);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
    }

    /**
     * Gives 0 both when the key is missing and when the read fails.
     */
    public int getInt(String key) {
        try {
            return prefs.getInt(key, 0);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return 0;
        }
    }

    /**
     * Example: the key holds the string "5", so getInt throws ClassCastException and defaultValue
     * is returned.
     */
    public int getIntOrDefault(String key, int defaultValue) {
        int result;
        try {
            result = prefs.getInt(key, defaultValue);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            result = defaultValue;
        }
        return result;
    }

    public int getIntByKeyOrDefault(PrefKey key, int defaultValue) {
        int result;
        try {
            result = prefs.getInt(key.key, defaultValue);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            result = defaultValue;
        }
        return result;
    }

    public void putString(String key, String value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously; its boolean result is ignored, and exceptions are only
            // printed.
            editor.commit();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void putLong(String key, long value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void putBoolean(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public void putInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * All entries are written in one commit. The instanceof chain decides the type, so the first
     * matching class wins, and null or unmatched entries are skipped without notice. An exception
     * before commit writes nothing.
     */
    public void putValues(NamedBase... values) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (NamedBase namedBase : values) {
                if (namedBase instanceof BooleanPref) editor.putBoolean(namedBase.key, ((BooleanPref) namedBase).value);
                else if (namedBase instanceof IntPrefEntry) editor.putInt(namedBase.key, ((IntPrefEntry) namedBase).value);
                else if (namedBase instanceof LongEntry) editor.putLong(namedBase.key, ((LongEntry) namedBase).value);
                else if (namedBase instanceof FloatPrefEntry) editor.putFloat(namedBase.key, ((FloatPrefEntry) namedBase).value);
                else if (namedBase instanceof NamedEntry) editor.putString(namedBase.key, ((NamedEntry) namedBase).value);
            }
            editor.commit();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Same dispatch as putValues, for an explicit array; a null array throws inside the try and is
     * only printed.
     */
    public void putAll(NamedBase[] entries) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (NamedBase namedBase : entries) {
                if (namedBase instanceof BooleanPref) editor.putBoolean(namedBase.key, ((BooleanPref) namedBase).value);
                else if (namedBase instanceof IntPrefEntry) editor.putInt(namedBase.key, ((IntPrefEntry) namedBase).value);
                else if (namedBase instanceof LongEntry) editor.putLong(namedBase.key, ((LongEntry) namedBase).value);
                else if (namedBase instanceof FloatPrefEntry) editor.putFloat(namedBase.key, ((FloatPrefEntry) namedBase).value);
                else if (namedBase instanceof NamedEntry) editor.putString(namedBase.key, ((NamedEntry) namedBase).value);
            }
            editor.commit();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Same dispatch as putValues, for a List.
     */
    public void putAllFromList(List<NamedBase> entries) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (NamedBase namedBase : entries) {
                if (namedBase instanceof BooleanPref) editor.putBoolean(namedBase.key, ((BooleanPref) namedBase).value);
                else if (namedBase instanceof IntPrefEntry) editor.putInt(namedBase.key, ((IntPrefEntry) namedBase).value);
                else if (namedBase instanceof LongEntry) editor.putLong(namedBase.key, ((LongEntry) namedBase).value);
                else if (namedBase instanceof FloatPrefEntry) editor.putFloat(namedBase.key, ((FloatPrefEntry) namedBase).value);
                else if (namedBase instanceof NamedEntry) editor.putString(namedBase.key, ((NamedEntry) namedBase).value);
            }
            editor.commit();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
