/*
 * Builds typed string, boolean and enum reads on top of the subclass's raw get(key), so a subclass
 * only supplies storage. Each type comes in three forms: a getter that returns null when the key
 * is missing, one that returns a default instead, and an expect form that throws
 * BuildPluginProblem. Booleans and enums are parsed from the string form, so any stored object
 * first goes through toString.
 */
package dorriria.api.plugin;

public abstract class AbstractPropertyMap implements IPropertyMap {

    @Override
    public String getString(String key) {
        Object o = get(key);
        if (o == null) return null;
        return o.toString();
    }

    @Override
    public String getString(String key, String defaultValue) {
        String r = getString(key);
        if (r == null) return defaultValue;
        return r;
    }

    @Override
    public String expectString(String key) throws BuildPluginProblem {
        String r = getString(key);
        if (r == null) throw new BuildPluginProblem("Expected string property '" + key + "'");
        return r;
    }

    @Override
    public Boolean getBool(String key) {
        String s = getString(key);
        if (s == null) return null;
        // parseBoolean gives true only for "true" in any case; any other text, such as "yes" or
        // "1", gives false, never null.
        return Boolean.parseBoolean(s);
    }

    @Override
    public boolean getBool(String key, boolean defaultValue) {
        Boolean r = getBool(key);
        if (r == null) return defaultValue;
        return r;
    }

    @Override
    public boolean expectBool(String key) throws BuildPluginProblem {
        Boolean r = getBool(key);
        if (r == null) throw new BuildPluginProblem("Expected bool property '" + key + "'");
        return r;
    }

    @Override
    public <E extends Enum> E getEnum(Class<E> enumClass, String key) throws BuildPluginProblem {
        String v = getString(key);
        if (v == null) return null;
        for (E e : enumClass.getEnumConstants()) {
            // Matching is exact and case sensitive, and a value that matches no constant throws,
            // so a default passed to the other getEnum applies only to a missing key.
            if (v.equals(e.name())) {
                return e;
            }
        }
        throw new BuildPluginProblem("Expected one of '" + join(",", enumClass.getEnumConstants()) + "', got '" + v + "' for property '" + key + "'");
    }

    @Override
    public <E extends Enum> E getEnum(Class<E> enumClass, String key, E defaultValue) throws BuildPluginProblem {
        E r = getEnum(enumClass, key);
        if (r == null) return defaultValue;
        return r;
    }

    @Override
    public <E extends Enum> E expectEnum(Class<E> enumClass, String key) throws BuildPluginProblem {
        E r = getEnum(enumClass, key);
        if (r == null) throw new BuildPluginProblem("Expected one of '" + join(",", enumClass.getEnumConstants()) + "' property '" + key + "'");
        return r;
    }

    public static String join(String separator, Object... os) {
        int l = 0;
        for (Object o : os) {
            String s = o == null ? null : o.toString();
            // Sizes the buffer as each element's length plus one, counting 4 for "null"; a longer
            // separator only makes the buffer grow.
            l += (s == null ? 4 : s.length()) + 1;
        }
        StringBuffer r = new StringBuffer(l);
        for (Object o : os) {
            String s = o == null ? null : o.toString();
            // The separator depends on buffer length, so a leading empty element gets none after
            // it: join(",", "", "a") gives "a".
            if (r.length() > 0) r.append(separator);
            r.append(s == null ? "null" : s);
        }
        return r.toString();
    }
}
