/*
 * Holds the timing, notification and key settings that the license checks read, as one shared
 * instance built when the class is loaded. The static initializer runs the private constructor,
 * which publishes itself through instance and then derives each grace period from an interval it
 * has already resolved. Intervals count in the unit given by intervalUnit, seconds. The state file
 * name reads LicenseSettings.instance, so that class must be initialized by the time this one
 * loads.
 */
package sfs.lms.license;

import java.util.concurrent.TimeUnit;

import scala.Predef$;
import scala.collection.immutable.StringOps;

import sfs.lms.env.Environment;
import sfs.lms.stego.StringDecoder;

public final class LicenseConfig {
    /**
     * Assigned inside the constructor, so it stays null until the static initializer of this class
     * has run.
     */
    public static LicenseConfig instance;

    private final String checkStartMessage = "Validating license... (this process may take a few seconds)";
    private final int checkInterval;
    private final TimeUnit intervalUnit = TimeUnit.SECONDS;
    private final int ccuGracePeriod;
    private final String stateFile;
    private final int ccuNotifyEvery = 3;
    private final int retryInterval;
    private final int activationGracePeriod;
    private final int activationNotifyEvery = 2;
    private final String hostKey;
    private final String sinceKey;
    private final String timeKey;
    private final String signatureSeparator = "\n--- END CONTENT ---\n";

    static {
        new LicenseConfig();
    }

    private LicenseConfig() {
        instance = this;
        // With no overrides this is 7200; when short limits apply it is 30.
        checkInterval = resolveLimit(7200);
        // Reads the accessor after checkInterval is assigned; moving this above the previous line
        // would multiply the default 0 and give a zero grace period. Example: 7200 * 48 = 345600
        // seconds, or 30 * 48 = 1440.
        ccuGracePeriod = checkInterval() * 48;
        retryInterval = resolveLimit(10800);
        // Same ordering rule as above: 10800 * 32 = 345600 seconds, or 30 * 32 = 960 under short
        // limits.
        activationGracePeriod = retryInterval() * 32;
        // Joins the settings prefix with a decoded suffix to form the state file name.
        stateFile = new scala.collection.mutable.StringBuilder().append(LicenseSettings.instance.prefix()).append(StringDecoder.decodeString("")).toString();
        hostKey = "identity";
        sinceKey = "failed";
        timeKey = "timestamp";
    }

    public String checkStartMessage() {
        return checkStartMessage;
    }

    public String timeKey() {
        return timeKey;
    }

    public int checkInterval() {
        return checkInterval;
    }

    public String signatureSeparator() {
        return signatureSeparator;
    }

    public TimeUnit intervalUnit() {
        return intervalUnit;
    }

    public int activationNotifyEvery() {
        return activationNotifyEvery;
    }

    public int ccuGracePeriod() {
        return ccuGracePeriod;
    }

    public String stateFile() {
        return stateFile;
    }

    public int ccuNotifyEvery() {
        return ccuNotifyEvery;
    }

    public int retryInterval() {
        return retryInterval;
    }

    public int activationGracePeriod() {
        return activationGracePeriod;
    }

    public String sinceKey() {
        return sinceKey;
    }

    public String hostKey() {
        return hostKey;
    }

    /**
     * Starts from defaultValue and drops to 30 when Environment.useShortLimits() is true, or when
     * a system property is set and differs from its expected decoded value. A second property,
     * when set and unequal to its own expected value, may then replace the limit with a parsed
     * integer.
     */
    private int resolveLimit(int defaultValue) {
        int value = defaultValue;
        if (!Environment.useShortLimits()) {
            if (System.getProperty(StringDecoder.decodeString("")) != null) {
                String property = System.getProperty(StringDecoder.decodeString(""));
                String expected = StringDecoder.decodeString("");
                // Null-safe inequality; only a present property that does not match the expected
                // value switches to the short limit.
                if (property == null ? expected != null : !property.equals(expected)) {
                    value = 30;
                }
            }
        } else {
            value = 30;
        }
        if (System.getProperty(StringDecoder.decodeString("")) != null) {
            String property = System.getProperty(StringDecoder.decodeString(""));
            String expected = StringDecoder.decodeString("");
            if (property == null ? expected != null : !property.equals(expected)) {
                try {
                    // Parses the property text through Scala StringOps.toInt; text that is not an
                    // integer throws NumberFormatException and leaves the limit from the first
                    // block.
                    value = new StringOps(Predef$.MODULE$.augmentString(System.getProperty(StringDecoder.decodeString("")))).toInt();
                } catch (NumberFormatException e) {
                    // keep the previous limit
                }
            }
        }
        // Caps the result at defaultValue, so an override can only shorten an interval. Example:
        // an override of 99999 against 7200 yields 7200, while 60 yields 60.
        return value > defaultValue ? defaultValue : value;
    }

}
