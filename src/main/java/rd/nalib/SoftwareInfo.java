/*
 * Gives the software label: the prefix NA followed by the version constant.
 */
package rd.nalib;

public class SoftwareInfo {
    private static final String VERSION = "0.0.57";

    public String getSofwareInfo() {
        return "NA " + VERSION;
    }
}
