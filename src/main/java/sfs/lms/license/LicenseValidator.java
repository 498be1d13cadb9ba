/*
 * Loads, decodes and checks the license data held in a LicenseContext, and answers queries about
 * its fields. loadLicense reads the file bytes, strips and XOR-unmasks them in xorDecode,
 * decompresses and deserializes them with the serializer that registerSerializer installs, stores
 * the result through setParams, then runs verifyChecksum and a client tag comparison. The read*
 * helpers and the checks on addresses and payloads all read that stored data, so they depend on a
 * successful load. Failures surface as LicenseException or LicenseViolationException, rethrown
 * unchecked through sneakyThrow.
 */
package sfs.lms.license;

import com.smartfoxserver.entities.data.ISFSObject;
import com.smartfoxserver.protocol.binary.DefaultPacketCompressor;
import com.smartfoxserver.protocol.serialization.LegacySFSDataSerializer;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

import scala.Array$;
import scala.MatchError;
import scala.Option;
import scala.Predef$;
import scala.Tuple2;
import scala.Tuple2$mcII$sp;
import scala.Tuple3;
import scala.Tuple4;
import scala.reflect.ClassTag$;
import scala.runtime.AbstractFunction1;
import scala.runtime.AbstractFunction1$mcVI$sp;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;
import scala.runtime.IntRef;
import scala.runtime.NonLocalReturnControl;
import scala.runtime.RichInt$;

import sfs.lms.client.ClientInfo;
import sfs.lms.exception.LicenseException;
import sfs.lms.exception.LicenseViolationException;
import sfs.lms.logging.Log;
import sfs.lms.util.KeyParser;
import sfs.lms.util.Reflection;

/**
 * Performs validation, parsing and file loading of the license data.
 * Works exclusively with the LicenseContext object.
 */
public abstract class LicenseValidator {

    /**
     * Builds its key from the caller's class name plus method name, taken from stack frame 1
     * because frame 0 is this method. The input is walked from its last char backwards in pairs:
     * the later char of each pair is XORed with the key char and 93 ((5 << 4) ^ 13), the earlier
     * one with the same key char and 73 ((4 << 4) ^ 9). The key index then steps back one char and
     * wraps to the key's end. The output therefore depends on which method calls this; moving a
     * call elsewhere changes its result. An empty input returns an empty string.
     */
    public static String decodeString(Object obj) {
        int lowBase = 4;
        int highBase = 5;

        // the key is the calling class name followed by the calling method name
        StackTraceElement[] stackTrace = new LinkageError().getStackTrace();
        String callerMethodName = new StringBuffer(stackTrace[1]
                .getClassName()).append(stackTrace[1].getMethodName()).toString();
        int lastIndex = callerMethodName.length() - 1;

        String str = (String) obj;
        int keyIndex = lastIndex;
        int keyReset = lastIndex;
        int lowShift = lowBase;
        char[] chars = new char[str.length()];
        int position = str.length() - 1;
        while (position >= 0) {
            int current = position;
            position--;
            chars[current] = (char) ((highBase << 4) ^ ((str.charAt(current) ^ callerMethodName.charAt(keyIndex)) ^ ((3 << 2) ^ 1)));
            if (position < 0) {
                break;
            }
            int next = position;
            position--;
            chars[next] = (char) ((lowShift << 4) ^ ((str.charAt(next) ^ callerMethodName.charAt(keyIndex)) ^ ((2 << 2) ^ 1)));
            keyIndex--;
            if (keyIndex < 0) {
                keyIndex = keyReset;
            }
        }
        return new String(chars);
    }


    /**
     * Requires registerSerializer to have run, since decodeLicensePacket reads the context
     * serializer.
     */
    public static final void loadLicense(LicenseContext licenseContext)  {
        try {
            Path licensePath = licenseContext.getStoragePath();
            // Only the presence of a storage path is checked here; the bytes are read from a path
            // built from LicenseSettings basePath.
            if (licensePath == null) {
                throw new LicenseException(ErrorMessages.fileNotFound().toString());
            }

            // The Paths and Files methods are invoked through Reflection, with their names given
            // by decoded strings.
            Path licenseFilePath = (Path) Reflection.invoke(Paths.class, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{LicenseSettings.instance.basePath(), (Object[]) new String[]{""}}));
            byte[] theFileAsBytes = (byte[]) Reflection.invoke(Files.class, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{licenseFilePath}));

                    try {
                        // Any error while unmasking, decompressing or deserializing is logged and
                        // replaced by a parseFailed LicenseException, so callers see one failure
                        // type for a malformed file.
                        licenseContext.setParams(decodeLicensePacket(licenseContext, theFileAsBytes));
                    } catch (Throwable error) {
                        Log.logException(error);
                        throw new LicenseException(ErrorMessages.parseFailed().toString());
                    }
                    // Runs after setParams because the checksum fields come from the freshly
                    // stored data.
                    verifyChecksum(licenseContext);
                    String readClientTag = readClientTag(licenseContext);
                    String currentTag = ClientInfo.clientId();
                    // The check passes when both tags are null or both are equal; every other
                    // combination falls through to clientMismatch.
                    if (readClientTag == null) {
                        if (currentTag == null) {
                            return;
                        }
                    } else if (readClientTag.equals(currentTag)) {
                        return;
                    }
                    throw new LicenseException(ErrorMessages.clientMismatch().toString());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
}

    /**
     * Shifts a signed byte left by four as an int, so the sign is kept. Example: 0x0F gives 240,
     * (byte) -1 gives -16 and 0 gives 0. checkPayloadRanges relies on this to keep only positive
     * bytes.
     */
    public static int toHighNibble(LicenseContext licenseContext, byte value) {
        return value << 4;
    }

    public static final String readSessionId(LicenseContext licenseContext) {
        return licenseContext.getData().getString(LicenseKeys.instance.sessionId().toString());
    }

    /**
     * Returns null when the bit mask is zero; otherwise a pair of (mask - (from - to), mask).
     * Example: mask 5, from 3, to 1 gives (3, 5). The mask is re-read from the data on each call.
     */
    public static final Tuple2 computeRange(LicenseContext licenseContext, int from, int to) {
        return readBitCount(licenseContext) == 0 ? null : new Tuple2$mcII$sp(readBitCount(licenseContext) - (from - to), readBitCount(licenseContext));
    }

    public static final String readLicenseKey(LicenseContext licenseContext) {
        return licenseContext.getData().getString(LicenseKeys.instance.licenseKey().toString());
    }

    public static final void enforceAllowedAddress(LicenseContext licenseContext, String address) {
        try {
            // Only restricted licenses are checked, and those accept only the loopback or private
            // ranges that isLocalAddress recognizes.
            if (licenseContext.isAddressRestricted() && !isLocalAddress(licenseContext, address)) {
                throw new LicenseViolationException(ErrorMessages.addressNotAllowed().toString());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static final String readVersionTag(LicenseContext licenseContext) {
        return licenseContext.getData().getString(LicenseKeys.instance.versionTag().toString());
    }

    public static final boolean hasLicenseName(LicenseContext licenseContext) {
        return licenseContext.getData().containsKey(LicenseKeys.instance.name().toString());
    }

    public static final String readOptionalName(LicenseContext licenseContext) {
        String str;
        if (licenseContext.getData().containsKey(LicenseKeys.instance.name().toString())) {
            str = licenseContext.getData().getString(LicenseKeys.instance.name().toString());
        } else {
            // An empty string stands for an absent name, so callers that must tell absence apart
            // use hasLicenseName.
            str = "";
        }
        return str;
    }

    private static String readClientTag(LicenseContext licenseContext) {
        return licenseContext.getData().getString(LicenseKeys.instance.clientTag().toString());
    }

    public static final long readTimestamp(LicenseContext licenseContext) {
        return Predef$.MODULE$.Long2long(licenseContext.getData().getLong(LicenseKeys.instance.timestamp().toString()));
    }

    /**
     * The options create the file if needed and truncate an existing one, so the new bytes replace
     * the whole file. Any failure is logged and reported as a writeFailed LicenseException.
     */
    public static final void writeLicenseFile(LicenseContext licenseContext, byte[] data) {
        try {
            try {
                Path path = (Path) Reflection.invoke(Paths.class, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{LicenseSettings.instance.basePath(), (Object[]) new String[]{""}}));

                    Reflection.invoke(Files.class, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{path, data, (Object[]) new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE}}));

            } catch (Throwable error) {
                Log.logException(error);
                throw new LicenseException(ErrorMessages.writeFailed().toString());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String readHostName(LicenseContext licenseContext) {
        return licenseContext.getData().getString(LicenseKeys.instance.hostName().toString());
    }

    /**
     * Returns the bit mask built by countSetBits from the stored byte array.
     */
    private static int readBitCount(LicenseContext licenseContext) {
        return countSetBits(licenseContext, licenseContext.getData().getByteArray(LicenseKeys.instance.bitField().toString()));
    }

    public static final boolean isEnabledFlag(LicenseContext licenseContext) {
        // True only when the stored int equals 1; any other value reads as disabled.
        return BoxesRunTime.equalsNumObject(licenseContext.getData().getInt(LicenseKeys.instance.enabled().toString()), BoxesRunTime.boxToInteger(1));
    }

    /**
     * Returns the path only when two reflective Files checks, both made without following symbolic
     * links, succeed; otherwise it returns null.
     */
    public static final Path resolveLicenseFile(LicenseContext licenseContext) {
        Path path = (Path) Reflection.invoke(Paths.class, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{LicenseSettings.instance.basePath(), (Object[]) new String[]{""}}));
        boolean firstCheck = BoxesRunTime.unboxToBoolean(Reflection.invoke(Files.class, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{path, (Object[]) new LinkOption[]{LinkOption.NOFOLLOW_LINKS}})));
        boolean secondCheck = BoxesRunTime.unboxToBoolean(Reflection.invoke(Files.class, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{path, (Object[]) new LinkOption[]{LinkOption.NOFOLLOW_LINKS}})));
        return firstCheck && secondCheck ? path : null;
    }

    /**
     * Must run before loadLicense, which deserializes with this serializer.
     */
    public static void registerSerializer(LicenseContext licenseContext) {
        licenseContext.setSerializer(new LegacySFSDataSerializer());
    }

    private static ISFSObject decodeLicensePacket(LicenseContext licenseContext, byte[] data) {
        // Order matters: the mask is removed first, then the bytes are decompressed, then they are
        // turned into an ISFSObject.
        return licenseContext.getSerializer().binary2object(new DefaultPacketCompressor().uncompress(xorDecode(licenseContext, data)));
    }

    private static boolean isLocalAddress(LicenseContext licenseContext, String address) {
        boolean local;
        Option<Tuple4<Object, Object, Object, Object>> parseQuad = KeyParser.parseQuad(address);
        if (!parseQuad.isEmpty()) {
            if (127 == BoxesRunTime.unboxToInt(((Tuple4) parseQuad.get())._1()) && 0 == BoxesRunTime.unboxToInt(((Tuple4) parseQuad.get())._2()) && 0 == BoxesRunTime.unboxToInt(((Tuple4) parseQuad.get())._3()) && 1 == BoxesRunTime.unboxToInt(((Tuple4) parseQuad.get())._4())) {
                return true;
            }
        }
        Option<Tuple4<Object, Object, Object, Object>> parseQuad2 = KeyParser.parseQuad(address);
        if (!parseQuad2.isEmpty() && 10 == BoxesRunTime.unboxToInt(((Tuple4) parseQuad2.get())._1())) {
            local = true;
        } else {
            Option<Tuple4<Object, Object, Object, Object>> parseQuad3 = KeyParser.parseQuad(address);
            if (!parseQuad3.isEmpty() && 192 == BoxesRunTime.unboxToInt(((Tuple4) parseQuad3.get())._1()) && 168 == BoxesRunTime.unboxToInt(((Tuple4) parseQuad3.get())._2())) {
                return true;
            }
            Option<Tuple4<Object, Object, Object, Object>> parseQuad4 = KeyParser.parseQuad(address);
            local = !parseQuad4.isEmpty() && 172 == BoxesRunTime.unboxToInt(((Tuple4) parseQuad4.get())._1()) && 16 <= BoxesRunTime.unboxToInt(((Tuple4) parseQuad4.get())._2()) && 31 >= BoxesRunTime.unboxToInt(((Tuple4) parseQuad4.get())._2());
        }
        return local;
    }

    /**
     * Splits the content on a decoded separator and returns the text after the prefix on the first
     * line whose trimmed form starts with it. Example: prefix "Host:" and line "  Host:abc " give
     * "abc". A line equal to the prefix yields the prefix itself. Empty content or no matching
     * line gives null.
     */
    public static final String findLineValue(LicenseContext licenseContext, final String prefix) {
        final Object returnKey = new Object();
        try {
            String content = licenseContext.getContent();
            if ("".equals(content)) {
                return null;
            }
            Predef$.MODULE$.refArrayOps((Object[]) content.split(decodeString(""))).foreach(new AbstractFunction1<Object, BoxedUnit>() {
                private void check(String line) {
                    String trim = line.trim();
                    if (!trim.startsWith(prefix)) {
                        return;
                    }
                    if (trim.equals(prefix)) {
                        // The match leaves the foreach through a NonLocalReturnControl carrying
                        // returnKey; the catch below turns it into the return value.
                        throw sneakyThrow(new NonLocalReturnControl(returnKey, prefix));
                    }
                    String substring = trim.substring(prefix.length());
                    throw sneakyThrow(new NonLocalReturnControl(returnKey, substring));
                }

                public final BoxedUnit apply(Object line) {
                    check((String) line);
                    return BoxedUnit.UNIT;
                }
            });
            return null;
        } catch (Throwable e) {
            // Only the exception carrying this call's own key is treated as a result; any other
            // throwable is rethrown.
            if (e instanceof NonLocalReturnControl && ((NonLocalReturnControl) e).key() == returnKey) {
                return (String) ((NonLocalReturnControl) e).value();
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds a bit mask rather than a count: for each index i it tests bit (i % 8) of byte i and,
     * if set, sets bit i of the result. Example: {0x01, 0x00, 0x04} sets bits 0 and 2, giving 5.
     * Since 1 << i uses i mod 32, index 32 maps back onto bit 0.
     */
    private static int countSetBits(LicenseContext licenseContext, final byte[] data) {
        final IntRef result = IntRef.create(0);
        Predef$.MODULE$.byteArrayOps(data).indices().foreach$mVc$sp(new AbstractFunction1$mcVI$sp() {
            final byte[] bytes;
            private final IntRef mask;

            {
                this.bytes = data;
                this.mask = result;
            }

            public void apply$mcVI$sp(int i) {
                boolean isSet = !((this.bytes[i] & (1 << (i % 8))) == 0);
                if (isSet) {
                    this.mask.elem |= 1 << i;
                }
            }

            public final void apply(int i) {
                apply$mcVI$sp(i);
            }

            public final BoxedUnit apply(Object obj) {
                apply(BoxesRunTime.unboxToInt(obj));
                return BoxedUnit.UNIT;
            }
        });
        return result.elem;
    }

    /**
     * Drops the first five bytes and XORs each remaining byte with the byte at index 3. Example:
     * an 8-byte input yields 3 bytes. An input shorter than five bytes makes the array size
     * negative, which throws NegativeArraySizeException.
     */
    private static byte[] xorDecode(LicenseContext licenseContext, final byte[] data) {
        final int offset = 5;
        final int keyIndex = 3;
        final byte[] decoded = new byte[data.length - offset];
        RichInt$.MODULE$.until$extension0(Predef$.MODULE$.intWrapper(offset), data.length).foreach$mVc$sp(new AbstractFunction1$mcVI$sp() {
            final byte[] source;
            final byte[] target;
            final int start;
            final int keyPosition;

            {
                this.source = data;
                this.target = decoded;
                this.start = offset;
                this.keyPosition = keyIndex;
            }

            public void apply$mcVI$sp(int i) {
                this.target[i - this.start] = (byte) (this.source[i] ^ this.source[this.keyPosition]);
            }

            public final void apply(int i) {
                apply$mcVI$sp(i);
            }

            public final BoxedUnit apply(Object obj) {
                apply(BoxesRunTime.unboxToInt(obj));
                return BoxedUnit.UNIT;
            }
        });
        return decoded;
    }

    /**
     * Hashes the host name, bit mask, restriction flag and either the name or both credentials,
     * each followed by a decoded separator. It then compares 16 digest bytes, starting at offset
     * 19, with the stored checksum. The field order must match the data that produced the stored
     * value, since any change alters the digest.
     */
    private static void verifyChecksum(final LicenseContext licenseContext) {
        try {
            String separator = decodeString("");
            StringBuilder sb = new StringBuilder();
            sb.append(readHostName(licenseContext)).append(separator);
            sb.append(readBitCount(licenseContext)).append(separator);
            sb.append(licenseContext.isAddressRestricted()).append(separator);
            Tuple2 namePair = licenseContext.getCredentials();
            if (namePair == null) {
                sb.append(licenseContext.getName()).append(separator);
            } else {
                sb.append((String) namePair._1()).append(separator);
                sb.append((String) namePair._2()).append(separator);
            }

            // The algorithm name, method name and charset used below are all decoded strings
            // passed through Reflection.
            MessageDigest messageDigest = (MessageDigest) Reflection.invoke(MessageDigest.class, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{decodeString("")}));

            byte[] digest = (byte[]) Reflection.invoke(messageDigest, decodeString(""), Predef$.MODULE$.wrapRefArray(new Object[]{sb.toString().getBytes(decodeString(""))}));
            final byte[] computed = new byte[16];
            // Needs a digest of at least 35 bytes, since 16 bytes are copied from offset 19.
            Array$.MODULE$.copy(digest, 19, computed, 0, 16);
            final byte[] stored = licenseContext.getData().getByteArray(LicenseKeys.instance.checksum().toString());
            RichInt$.MODULE$.until$extension0(Predef$.MODULE$.intWrapper(0), 16).foreach$mVc$sp(new AbstractFunction1$mcVI$sp() {
                final byte[] digestSlice;
                final byte[] storedChecksum;

                {
                    this.digestSlice = computed;
                    this.storedChecksum = stored;
                }

                public void apply$mcVI$sp(int i) {
                    try {
                        if (this.storedChecksum[i] != this.digestSlice[i]) {
                            // Clears the stored data before throwing, so a failed checksum leaves
                            // no parameters for the read* helpers to use.
                            licenseContext.setParams((ISFSObject) null);
                            throw new LicenseException(ErrorMessages.checksumMismatch().toString());
                        }
                    } catch (Throwable thrown) {
                        throw sneakyThrow(thrown);
                    }
                }

                public final void apply(int i) {
                    apply$mcVI$sp(i);
                }

                public final BoxedUnit apply(Object obj) {
                    apply(BoxesRunTime.unboxToInt(obj));
                    return BoxedUnit.UNIT;
                }
            });
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Both tuples must be non-null; a null one raises MatchError. The payload comes back unchanged
     * unless a check throws. Example: mask 5, second 10, third 2 gives balance 5 - (10 - 2) = -3,
     * and a positive mask then triggers invalidPayload.
     */
    public static final byte[] checkPayloadRanges(final LicenseContext licenseContext, byte[] payload, Tuple2<?, ?> bytePair, Tuple3<?, ?, ?> intTriple) {
        try {
            if (intTriple != null) {
                int first = BoxesRunTime.unboxToInt(intTriple._1());
                int second = BoxesRunTime.unboxToInt(intTriple._2());
                int third = BoxesRunTime.unboxToInt(intTriple._3());
                // The terms are added as ints before widening to long, so the negative check sees
                // the int sum.
                long total = second + readBitCount(licenseContext) + first;
                if (bytePair != null) {
                    boolean hasBits = readBitCount(licenseContext) * 2 > 0;
                    int balance = readBitCount(licenseContext) + (second - third) * -1;
                    if (total < 0) {
                        throw new IllegalArgumentException(new StringBuilder().append(decodeString("")).append(BoxesRunTime.boxToLong(total)).toString());
                    }
                    // second - second is always 0, so rejection needs a positive mask and a
                    // balance of zero or less.
                    boolean rejected = hasBits && balance <= second - second;
                    Predef$.MODULE$.byteArrayOps((byte[]) Predef$.MODULE$.byteArrayOps(payload).filter(new AbstractFunction1<Object, Object>() {
                        private boolean keep(byte b) {
                            return toHighNibble(licenseContext, b) > 0;
                        }

                        public final Object apply(Object obj) {
                            return BoxesRunTime.boxToBoolean(keep(BoxesRunTime.unboxToByte(obj)));
                        }
                    })).map(new AbstractFunction1<Object, Object>() {
                        private int negate(byte b) {
                            return b * -1;
                        }

                        public final Object apply(Object obj) {
                            return BoxesRunTime.boxToInteger(negate(BoxesRunTime.unboxToByte(obj)));
                        }
                    }, Array$.MODULE$.canBuildFrom(ClassTag$.MODULE$.Int()));
                    if (rejected) {
                        throw new LicenseViolationException(ErrorMessages.invalidPayload().toString());
                    }
                    return payload;
                }
                throw new MatchError(bytePair);
            }
            throw new MatchError(intTriple);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
