/*
 * Tests Util's zip listing against temporary archives made of empty named entries. It compares the
 * JSON returned for one folder's direct children, for the whole archive, and for archives that
 * cannot be read.
 */
package com.obnefen.unityandroidhelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Writes one empty entry per name, in the given order, to a file deleted when the JVM exits,
     * and returns the file's path.
     */
    private static String zip(String... names) throws Exception {
        File f = File.createTempFile("util", ".zip");
        f.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                out.putNextEntry(new ZipEntry(n));
            }
        }
        return f.getPath();
    }

    @Test
    public void listsAFolderAndTheWholeArchive() throws Exception {
        String z = zip("assets/a.txt", "assets/bin/b.dat", "assets/bin/c.dat", "readme.txt");
        // Only direct children come back, with the folder prefix stripped, so both deeper files
        // fold into one "bin/" entry; the JSON escapes each slash as \/.
        assertEquals("{\"files\":[\"a.txt\",\"bin\\/\"]}", Util.getInstance().listFilesInZip(z, "assets"));
        assertEquals("{\"files\":[\"assets\\/a.txt\",\"assets\\/bin\\/b.dat\",\"assets\\/bin\\/c.dat\",\"readme.txt\"]}",
                Util.getInstance().listAllFilesInZip(z));
    }

    @Test
    public void matchesFoldersWithAndWithoutSlashesAndAnswersEmptyForAnUnreadableArchive() throws Exception {
        String z = zip("assets/a.txt", "assetsX/b.txt", "top.txt");
        Util u = Util.getInstance();
        // Leading or trailing slashes around the folder make no difference, and "assetsX" is not
        // treated as being inside "assets".
        assertEquals("{\"files\":[\"a.txt\"]}", u.listFilesInZip(z, "//assets"));
        assertEquals("{\"files\":[\"a.txt\"]}", u.listFilesInZip(z, "assets/"));
        assertEquals("{\"files\":[\"assets\\/\",\"assetsX\\/\",\"top.txt\"]}", u.listFilesInZip(z, ""));
        // A partial folder name matches nothing and gives an empty array, not an error.
        assertEquals("{\"files\":[]}", u.listFilesInZip(z, "asset"));
        File bad = File.createTempFile("util", ".zip");
        bad.deleteOnExit();
        // An empty file and a path that does not exist both give an empty JSON object with no
        // files array.
        assertEquals("{}", u.listFilesInZip(bad.getPath(), "assets"));
        assertEquals("{}", u.listAllFilesInZip(bad.getPath() + ".missing"));
    }
}
