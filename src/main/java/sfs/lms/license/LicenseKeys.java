/*
 * Supplies the fixed string keys that name each license data field, each accessor returning its
 * own constant literal through one shared instance.
 */
package sfs.lms.license;

/**
 * The field names of the license data.
 */
public final class LicenseKeys {
    /**
     * Shared instance; any other instance returns the same strings, since no state is held.
     */
    public static final LicenseKeys instance = new LicenseKeys();

    public String sessionId() {
        return "sessionId";
    }

    public String licenseKey() {
        return "licenseKey";
    }

    public String versionTag() {
        return "versionTag";
    }

    public String name() {
        return "name";
    }

    public String clientTag() {
        return "clientTag";
    }

    public String timestamp() {
        return "timestamp";
    }

    public String hostName() {
        return "hostName";
    }

    public String bitField() {
        return "bitField";
    }

    public String enabled() {
        return "enabled";
    }

    /**
     * Returns the checksum field's key.
     */
    public String checksum() {
        return "checksum";
    }
}
