/*
 * Keeps string settings in a map created on first use, giving a caller-supplied default from
 * getString and parsing integers in getInt.
 */
package com.zalmemex.lookietalkie.lsmp.client.old;

import java.util.HashMap;
import java.util.Map;

public final class SettingsStore
{
    /**
     * Raw map, null until put or getString first runs; getString casts each stored value to
     * String.
     */
    private Map values;

    /**
     * Returns 55 when the key is missing, empty or not a valid int, and prints the stack trace of
     * a parse failure. Example: "12" gives 12, "abc" gives 55.
     */
    public final int getInt(String key)
    {
        String str = getString(key, "");
        if (str.length() > 0)
        {
            try
            {
                return Integer.parseInt(str);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return 55;
    }

    /**
     * Empties the map but keeps the same instance for later calls.
     */
    public final void clear()
    {
        if (values != null)
        {
            values.clear();
        }
    }

    public final void put(String key, String value)
    {
        if (values == null)
        {
            values = new HashMap();
        }
        values.put(key, value);
    }

    public final String getString(String key, String defaultValue)
    {
        if (values == null)
        {
            values = new HashMap();
        }
        String result = (String) values.get(key);
        if (result == null)
        {
            return defaultValue;
        }
        else
        {
            return result;
        }
    }
}
