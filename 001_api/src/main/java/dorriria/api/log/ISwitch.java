/*
 * An on/off flag that callers check by calling isOn.
 */
package dorriria.api.log;

public interface ISwitch {

    boolean isOn();
}
