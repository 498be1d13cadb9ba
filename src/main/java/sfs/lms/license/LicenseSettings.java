package sfs.lms.license;

/**
 * Where the license data is kept: the license file, and the start of the state file's path.
 */
public final class LicenseSettings {
    public static final LicenseSettings instance = new LicenseSettings();

    private final String prefix = "license-";
    private final String basePath = "license.dat";

    public String prefix() {
        return prefix;
    }

    public String basePath() {
        return basePath;
    }
}
