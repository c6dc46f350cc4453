/*
 * A key-value store of plugin properties with raw put and get plus typed reads. Each typed read
 * comes as a nullable getter, a defaulted getter and an expect form that throws BuildPluginProblem
 * when the key holds nothing.
 */
package dorriria.api.plugin;

public interface IPropertyMap {

    Iterable<String> listKeys();

    /**
     * stores this property for later retrieval
     */
    void put(String key, Object value);

    Object get(String key);

    Boolean getBool(String key);

    boolean getBool(String key, boolean defaultValue);

    boolean expectBool(String key) throws BuildPluginProblem;

    String getString(String key);

    String getString(String key, String defaultValue);

    String expectString(String key) throws BuildPluginProblem;

    <E extends Enum> E getEnum(Class<E> enumClass, String key) throws BuildPluginProblem;

    <E extends Enum> E getEnum(Class<E> enumClass, String key, E defaultValue) throws BuildPluginProblem;

    <E extends Enum> E expectEnum(Class<E> enumClass, String key) throws BuildPluginProblem;
}
