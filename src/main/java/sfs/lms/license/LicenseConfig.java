package sfs.lms.license;

import java.util.concurrent.TimeUnit;

import scala.Predef$;
import scala.collection.immutable.StringOps;

import sfs.lms.env.Environment;
import sfs.lms.stego.StringDecoder;

public final class LicenseConfig {
    public static LicenseConfig instance;

    private final String statusMessage = "Validating license... (this process may take a few seconds)";
    private final int timeoutSeconds;
    private final TimeUnit timeUnit = TimeUnit.SECONDS;
    private final int slotCount;
    private final String keyPrefix;
    private final int protocolVersion = 3;
    private final int maxAgeSeconds;
    private final int bufferSize;
    private final int retryCount = 2;
    private final String identityKey;
    private final String failedKey;
    private final String timestampKey;
    private final String footerMarker = "\n--- END CONTENT ---\n";

    static {
        new LicenseConfig();
    }

    private LicenseConfig() {
        instance = this;
        timeoutSeconds = resolveLimit(7200);
        slotCount = getTimeoutSeconds() * 48;
        maxAgeSeconds = resolveLimit(10800);
        bufferSize = getMaxAgeSeconds() * 32;
        keyPrefix = new scala.collection.mutable.StringBuilder().append(LicenseSettings.instance.prefix()).append(StringDecoder.decodeString("")).toString();
        identityKey = "identity";
        failedKey = "failed";
        timestampKey = "timestamp";
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getTimestampKey() {
        return timestampKey;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String getFooterMarker() {
        return footerMarker;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public int getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public String getFailedKey() {
        return failedKey;
    }

    public String getIdentityKey() {
        return identityKey;
    }

    private int resolveLimit(int defaultValue) {
        int value = defaultValue;
        if (!Environment.useShortLimits()) {
            if (System.getProperty(StringDecoder.decodeString("")) != null) {
                String property = System.getProperty(StringDecoder.decodeString(""));
                String expected = StringDecoder.decodeString("");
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
                    value = new StringOps(Predef$.MODULE$.augmentString(System.getProperty(StringDecoder.decodeString("")))).toInt();
                } catch (NumberFormatException e) {
                    // keep the previous limit
                }
            }
        }
        return value > defaultValue ? defaultValue : value;
    }

}
