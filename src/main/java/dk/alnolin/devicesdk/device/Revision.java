package dk.alnolin.devicesdk.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds a four-part version as plain ints. In its byte form each part is written as decimal digits
 * in hex, as parse and unparse show.
 */
public class Revision {
    public static final int BYTE_LENGTH = 4;

    private int majorVersion;
    private int minorVersion;
    private int bugFixVersion;
    private int buildNumber;

    @NonNull
    public static Revision createFromString(@NonNull String revisionString) {
        return new Revision(revisionString);
    }

    @NonNull
    public static Revision createFromData(@NonNull byte[] revisionData) {
        return parse(revisionData);
    }

    /**
     * Returns a new parsed instance of a revision object
     *
     * @param revisionData data to parse
     */
    @NonNull
    public static Revision parse(@NonNull byte[] revisionData) {
        int buildNumber = 0x00;
        // Shorter arrays leave the missing parts at 0.
        if (revisionData.length >= 2) {
            ByteBuffer valueData = ByteBuffer.wrap(revisionData, 0, 2);
            valueData.order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // The two little-endian bytes are printed as hex and read back as decimal, so bytes
            // 0x34 0x12 give 1234. A nibble above 9 makes parseInt throw NumberFormatException.
            buildNumber = Integer.parseInt(String.format("%X", valueData.getShort()));
        }

        int bugFixVersion = 0x00;
        if (revisionData.length >= 3) {
            // Same decoding for a single byte: 0x25 gives 25.
            bugFixVersion = Integer.parseInt(String.format("%X", revisionData[2]));
        }

        int minorVersion=0, majorVersion=0;
        if (revisionData.length >= 4) {
            // Major and minor are raw nibbles from 0 to 15, not decimal-decoded: 0x21 gives major
            // 2, minor 1.
            minorVersion = (revisionData[3] & 0x0F);
            majorVersion = (revisionData[3] & 0xF0) >> 4;
        }

        return new Revision(majorVersion, minorVersion, bugFixVersion, buildNumber);
    }

    /**
     * Unparses this revision to its byte[] equivalent
     *
     * @return an unparsed byte[] array
     */
    @NonNull
    public byte[] unparse() {
        //Convert major, minor, bugFix and build to hex encoding
        int majorVersionHex = Integer.parseInt(Integer.toString(majorVersion, 10), 16);
        int minorVersionHex = Integer.parseInt(Integer.toString(minorVersion, 10), 16);
        int bugFixVersionHex = Integer.parseInt(Integer.toString(bugFixVersion, 10), 16);
        int buildNumberHex = Integer.parseInt(Integer.toString(buildNumber, 10), 16);

        // This reverses parse, reading decimal digits as hex, so build 1234 becomes 0x1234 and is
        // written as 0x34 0x12. Values only round-trip up to major 9, minor 9, bug fix 99 and
        // build 9999; larger ones do not fit their bytes.
        byte[] revisionData = new byte[BYTE_LENGTH];
        revisionData[0] = (byte)(buildNumberHex & 0xFF);
        revisionData[1] = (byte)((buildNumberHex >> 8) & 0xFF);
        revisionData[2] = (byte)(bugFixVersionHex);
        revisionData[3] = (byte)((majorVersionHex << 4) | minorVersionHex);

        return revisionData;
    }

    private Revision(@NonNull String revisionString) {
        parseRevision(revisionString);
    }

    public Revision(int majorVersion, int minorVersion, int bugFixVersion, int buildNumber) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.bugFixVersion = bugFixVersion;
        this.buildNumber = buildNumber;
    }

    /**
     * Parses the revision into major, minor, bugFix and buildnumber
     *
     * @param revision a string containing the revision
     */
    private void parseRevision(@NonNull String revision) {
        //Regular expression which can extract x.y.z.B into its components
        Pattern acceptedVersionPattern = Pattern.compile("(^\\d*?(\\.?\\d?)*$)");
        // The whole string may hold only digits and dots. Anything else, such as "1.2a", leaves
        // all four parts at 0.
        Matcher matcher = acceptedVersionPattern.matcher(revision);
        boolean matchFound = matcher.find();
        if (matchFound) {
            //Split groups on the dot
            String[] versionComponents = matcher.group(1).split("\\.");

            //Fill out all the values if they are available
            if (versionComponents.length >= 1) {
                // An empty component, as in "1..2", is skipped and leaves its part at 0.
                // Components past the fourth are ignored, and one beyond int range makes parseInt
                // throw.
                if (!versionComponents[0].isEmpty()) {
                    majorVersion = Integer.parseInt(versionComponents[0]);
                }
            }

            if (versionComponents.length >= 2) {
                if (!versionComponents[1].isEmpty()) {
                    minorVersion = Integer.parseInt(versionComponents[1]);
                }
            }

            if (versionComponents.length >= 3) {
                if (!versionComponents[2].isEmpty()) {
                    bugFixVersion = Integer.parseInt(versionComponents[2]);
                }
            }

            if (versionComponents.length >= 4) {
                if (!versionComponents[3].isEmpty()) {
                    buildNumber = Integer.parseInt(versionComponents[3]);
                }
            }
        } else { //Just initialise to default values
            majorVersion = 0;
            minorVersion = 0;
            bugFixVersion = 0;
            buildNumber = 0;
        }
    }

    /**
     * Returns the major version
     *
     * @return the major version integer
     */
    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Returns the minor version
     *
     * @return the minor version integer
     */
    public int getMinorVersion() {
        return minorVersion;
    }

    /**
     * Returns the bug fix version
     *
     * @return the bug fix version integer
     */
    public int getBugFixVersion() {
        return bugFixVersion;
    }

    /**
     * Returns the build number
     *
     * @return the build number integer
     */
    public int getBuildNumber() {
        return buildNumber;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "%01d.%01d.%02d.%04d", majorVersion, minorVersion, bugFixVersion, buildNumber);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Revision revision = (Revision) o;

        return bugFixVersion == revision.bugFixVersion && buildNumber == revision.buildNumber
                && majorVersion == revision.majorVersion && minorVersion == revision.minorVersion;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields that equals compares, so equal revisions hash alike.
        int result = majorVersion;
        result = 31 * result + minorVersion;
        result = 31 * result + bugFixVersion;
        result = 31 * result + buildNumber;
        return result;
    }
}
