/*
 * Two modes, each carrying a one-letter code string.
 */
package dorriria.core.impl;

public enum DorriRiaMode {
    workspace("W"),
    library("L");

    public final String code;

    DorriRiaMode(String code) {
        this.code = code;
    }
}
