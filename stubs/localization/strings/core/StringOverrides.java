/*
 * Keeps per-locale replacement strings in a static map; a wrapped context swaps in a Resources
 * subclass whose getText and getString return the override for a string resource's entry name
 * under the default locale, falling back to the packaged text.
 */
package localization.strings.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for a runtime string-override library: keeps replacement texts per locale, and a
 * wrapped context returns them from getString/getText in place of the packaged resources.
 */
public class StringOverrides {

    private static final HashMap<Locale, HashMap<String, String>> strings = new HashMap<>();

    public static synchronized void putStrings(Locale locale, Map<String, String> values) {
        HashMap<String, String> current = strings.get(locale);

        if (current == null) {
            strings.put(locale, current = new HashMap<>());
        }

        if (values != null) {
            current.putAll(values);
        }
    }

    static synchronized String get(Locale locale, String name) {
        HashMap<String, String> values = strings.get(locale);
        return values != null ? values.get(name) : null;
    }

    public static Context wrap(Context base) {
        return new ContextWrapper(base) {
            private Resources resources;

            @Override
            public Resources getResources() {
                if (resources == null) {
                    Resources base = super.getResources();
                    resources = base instanceof OverrideResources ? base : new OverrideResources(base);
                }

                return resources;
            }
        };
    }

    static class OverrideResources extends Resources {

        OverrideResources(Resources base) {
            super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());

            // drawables and views named in XML load through the base's class loader, not the system's
            try {
                Field loader = Resources.class.getDeclaredField("mClassLoader");
                loader.setAccessible(true);
                loader.set(this, loader.get(base));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // keeps the system class loader
            }
        }

        @Override
        public CharSequence getText(int id) throws NotFoundException {
            String value = getResourceTypeName(id).equals("string") ? get(Locale.getDefault(), getResourceEntryName(id)) : null;
            return value != null ? value : super.getText(id);
        }

        @Override
        public String getString(int id) throws NotFoundException {
            return getText(id).toString();
        }
    }
}
