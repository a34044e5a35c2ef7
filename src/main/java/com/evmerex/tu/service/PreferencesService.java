/*
 * Fills the user preferences node for TinyApp's package from config.properties at construction.
 * ${token} placeholders are first filled from values under an old node, then from system
 * properties, then from other config entries. Getters convert the stored string to the type of the
 * given default, and each setter writes and flushes at once.
 */
package com.evmerex.tu.service;

import com.evmerex.tu.TinyApp;
import com.evmerex.util.StringUtil;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PreferencesService {
    private static final PreferencesService _instance = new PreferencesService();
    private Preferences preferences;
    private static final String CONFIG_PROPERTIES = "/config.properties";

    public static PreferencesService getInstance() {
        return _instance;
    }

    /**
     * Keys from the old "com/evmerex" node are lower-cased. So only lower-case ${token} names in
     * config.properties can pick up those old values.
     */
    private PreferencesService() {
        try {
            preferences = Preferences.userNodeForPackage(TinyApp.class);
            Properties oldProperties = new Properties();
            if (Preferences.userRoot().nodeExists("com/evmerex")) {
                Preferences prefs = Preferences.userRoot().node("com/evmerex");
                for (String key : prefs.keys()) {
                    oldProperties.put(key.toLowerCase(), prefs.get(key, ""));
                }
            }

            Properties properties = new Properties();
            try (InputStream config = PreferencesService.class.getResourceAsStream(CONFIG_PROPERTIES)) {
                properties.load(config);
            }
            // Order matters: e.g. a=${user.home}/tu and b=${a}/cache become a=/home/u/tu after the
            // system pass and b=/home/u/tu/cache after the self pass.
            filter(properties, oldProperties);
            filter(properties, System.getProperties());
            filter(properties, properties);
            // Each config key is written, overwriting any value stored earlier under the same key.
            properties.keySet().stream().map(String::valueOf).forEach(key -> preferences.put(key, properties.getProperty(key)));
            flush();
        } catch (Exception e) {
            System.err.printf("Could not load config properties %s", StringUtil.getStackTrace(e));
        }
    }

    private void filter(Properties properties, Properties replacement) {
        // Only tokens the replacement defines are filled in; others stay as they are and don't
        // keep the loop running.
        Set<String> keys = replacement.keySet().stream().map(String::valueOf).collect(Collectors.toCollection(TreeSet::new));
        Set<String> propkeys = properties.keySet().stream().map(String::valueOf).collect(Collectors.toCollection(TreeSet::new));
        Pattern tokenMatch = Pattern.compile("\\$\\{([\\w.]+)\\}");
        boolean unresolved = true;
        // Repeats while any value still holds a token the replacement can fill, so a substituted
        // value that brings in further tokens is resolved too.
        while (unresolved) {
            unresolved = false;
            for (String k : propkeys) {
                String v = properties.getProperty(k);
                Matcher matcher = tokenMatch.matcher(v);
                for (int start = 0; matcher.find(start); start = matcher.end()) {
                    String token = matcher.group(1);
                    if (keys.contains(token)) {
                        v = v.replace("${" + token + "}", replacement.getProperty(token));
                        properties.put(k, v);
                    }
                }
            }
            List<String> values = properties.values().stream().map(String::valueOf).collect(Collectors.toCollection(ArrayList::new));
            for (String v : values) {
                Matcher matcher = tokenMatch.matcher(v);
                for (int start = 0; matcher.find(start); start = matcher.end()) {
                    String token = matcher.group(1);
                    if (keys.contains(token)) {
                        unresolved = true;
                        break;
                    }
                }
            }
        }
    }

    public String getString(String key){
        return get(key,"");
    }

    /**
     * Uses the raw stored string as a MessageFormat pattern, e.g. "{0}.plist" with 1234 gives
     * "1234.plist"; a missing key formats "".
     */
    public String getFormat(String key,Object... args){
        String format = preferences.get(key,"");
        return MessageFormat.format(format,args);
    }

    /**
     * A missing key returns the default; otherwise the string is converted to the default's type,
     * e.g. stored "12" with default 0 gives 12.
     */
    public <T> T get(String key, T defaultValue) {
        return preferences.get(key, null) != null ? resolve(preferences.get(key, null), defaultValue) : defaultValue;
    }

    public void set(String key, boolean value) {
        preferences.putBoolean(key, value);
        flush();
    }

    public void set(String key, String value) {
        preferences.put(key, value);
        flush();
    }

    public void set(String key, int value) {
        preferences.putInt(key, value);
        flush();
    }

    public void set(String key, long value) {
        preferences.putLong(key, value);
        flush();
    }

    public void set(String key, byte[] value) {
        preferences.putByteArray(key, value);
        flush();
    }

    public void set(String key, float value) {
        preferences.putFloat(key, value);
        flush();
    }

    public void set(String key, double value) {
        preferences.putDouble(key, value);
        flush();
    }

    /**
     * Boolean is true for true, yes, on or 1 in any case. A non-numeric string for a numeric
     * default throws NumberFormatException, and unlisted types return the default unchanged.
     */
    private <T> T resolve(String o, T defaultValue) {
        if (o == null && defaultValue == null) {
            return null;
        }
        if (o == null) {
            return defaultValue;
        }
        Class<T> cls = (Class<T>) defaultValue.getClass();
        if (defaultValue instanceof String) {
            return cls.cast(String.valueOf(o));
        } else if (defaultValue instanceof Integer) {
            return cls.cast(new Integer(o));
        } else if (defaultValue instanceof Long) {
            return cls.cast(new Long(o));
        } else if (defaultValue instanceof Float) {
            return cls.cast(new Float(o));
        } else if (defaultValue instanceof Double) {
            return cls.cast(new Double(o));
        } else if (defaultValue instanceof Boolean) {
            return cls.cast(o.toLowerCase().matches("true|yes|on|1"));
        }
        return defaultValue;
    }

    /**
     * Syncs, then flushes; failures are printed, not thrown, so setters never fail.
     */
    private void flush() {
        try {
            preferences.sync();
            preferences.flush();
        } catch (Exception e) {
            System.err.printf("Could not write preferences %s", StringUtil.getStackTrace(e));
        }
    }

}
