/*
 * Runs each job through the FileAccess of every back-end on its phone: FileHandle on the
 * emulator's JSR-75, FileStore and FileStore2 on the installed Siemens and Motorola stand-ins.
 * The pom points user.home at target/phone, so the emulator's scratch folder c/t/ lies there.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import com.motorola.io.MotorolaPhone;
import com.siemens.mp.io.file.SiemensPhone;

/**
 * Each test runs once for each name that platforms gives. setUp turns that name into a back-end
 * through Example.open. The test itself is the Progress, so it records every update and compare
 * call, and the assertions can check the texts and the answers.
 */
@RunWith(Parameterized.class)
public class FileAccessTest implements Progress {
    /**
     * The emulator's file system root under user.home. file() resolves every test path, such as
     * c/t/a.txt, against it.
     */
    private static final File ROOT =
            new File(System.getProperty("user.home"), ".microemulator/filesystem");

    /**
     * The name pattern labels each run with its platform, as in queriesAPath[siemens].
     */
    @Parameters(name = "{0}")
    public static Object[] platforms() {
        return new Object[] {"jsr75", "siemens", "motorola"};
    }

    /**
     * JUnit sets this public field to the current element of platforms before each test.
     */
    @Parameter
    public String platform;

    private FileAccess files;
    /**
     * Each progress call in arrival order, either as "text path" or as "compare src srcSize dst
     * dstSize".
     */
    private final List<String> updates = new ArrayList<String>();
    /**
     * The code that compareFiles hands back: 1 overwrites by default, and tests set 2 to skip or 3
     * to stop.
     */
    private int answer = 1;
    /**
     * When update reports exactly this path, the test sets FileUtil.cancelled so the running
     * operation stops.
     */
    private String cancelAt;

    public void update(String text, String path) {
        updates.add(text + " " + path);
        // A null cancelAt never matches, because equals(null) is false, so nothing is cancelled
        // then.
        if (path.equals(cancelAt)) {
            FileUtil.cancelled = true;
        }
    }

    public int compareFiles(String src, long srcSize, String dst, long dstSize) {
        updates.add("compare " + src + " " + srcSize + " " + dst + " " + dstSize);
        return answer;
    }

    /**
     * Empties and remakes c/t so each test starts with an empty scratch folder. For siemens and
     * motorola, it installs the phone's connector before any path is used.
     */
    @Before
    public void setUp() {
        delete(file("c/t"));
        file("c/t").mkdirs();
        files = Example.open(platform);
        FileUtil.progress = this;
    }

    /**
     * Every static that a test may change is reset here: both phones, cancelled and the three
     * PathUtil settings. Statics outlive the test, so the next run or parameter would otherwise
     * inherit them.
     */
    @After
    public void tearDown() {
        SiemensPhone.uninstall();
        MotorolaPhone.uninstall();
        FileUtil.cancelled = false;
        PathUtil.encodePaths = false;
        PathUtil.includeHidden = false;
        PathUtil.platformType = 0;
    }

    @Test
    public void queriesAPath() throws IOException {
        write("c/t/a.txt", "hello");
        write("c/t/.h", "");
        files.setPath("c/t/a.txt");
        assertTrue(files.exists());
        assertEquals(5, files.getFileSize());
        assertEquals(file("c/t/a.txt").lastModified(), files.getLastModified());
        assertTrue(files.isReadable());
        assertTrue(files.isWritable());
        assertFalse(files.isHidden());
        files.setPath("c/t/.h");
        assertTrue(files.isHidden());
        files.setPath("c/t/missing.txt");
        assertFalse(files.exists());
        // An empty path is expected to give -1 rather than throw.
        files.setPath("");
        assertEquals(-1, files.getFileSize());
        // ä is C3 A4 in UTF-8 and a space is 20, so encode turns "ä b.txt" into "%C3%A4%20b.txt".
        // With encodePaths set, the plain path finds the escaped file on disk, while getPath still
        // gives the plain form.
        if (platform.equals("jsr75")) {
            write("c/t/%C3%A4%20b.txt", "");
            PathUtil.encodePaths = true;
            files.setPath("c/t/\u00e4 b.txt");
            assertTrue(files.exists());
            assertEquals("c/t/\u00e4 b.txt", files.getPath());
        }
    }

    @Test
    public void measuresSpace() throws IOException {
        write("c/t/d/a.txt", "hello");
        write("c/t/d/s/b.txt", "abc");
        files.setPath("c/t/d/");
        assertTrue(files.getAvailableSize() > 0);
        assertTrue(files.getTotalSize() >= files.getAvailableSize());
        // Subfolders are included, so the two files add up: 5 bytes of a.txt plus 3 of b.txt gives
        // 8.
        assertEquals(8, files.getDirectorySize(true));
        files.setPath("c/t/d/a.txt");
        // The size of a folder asked of a plain file gives -1.
        assertEquals(-1, files.getDirectorySize(true));
    }

    @Test
    public void listsFoldersAndRoots() throws IOException {
        write("c/t/a.txt", "");
        write("c/t/.h", "");
        file("c/t/s").mkdir();
        files.setPath("c/t/");
        // The Motorola listing has no hidden flag and always includes them.
        assertEquals(platform.equals("motorola") ? set("a.txt", ".h", "s/") : set("a.txt", "s/"),
                set(files.listFiles()));
        PathUtil.includeHidden = true;
        assertEquals(set("a.txt", ".h", "s/"), set(files.listFiles()));
        files.setPath("c/t/missing/");
        // A missing folder lists as an empty array, not null.
        assertEquals(0, files.listFiles().length);
        // A folder directly under ROOT is a root, so adding e next to c yields c/ and e/.
        file("e").mkdir();
        assertEquals(set("c/", "e/"), set(files.listRoots()));
        if (platform.equals("jsr75")) {
            // With platformType 2, the fixed list comes back whatever folders exist.
            PathUtil.platformType = 2;
            assertArrayEquals(new String[] {"0:/", "1:/", "2:/", "4:/"}, files.listRoots());
        }
    }

    @Test
    public void createsMakesAndRenames() {
        files.setPath("c/t/a.txt");
        assertTrue(files.create());
        // Only FileStore2 does not check for an existing file.
        assertEquals(platform.equals("motorola"), files.create());
        // renameTo takes a bare name and keeps the entry in its own folder.
        assertTrue(files.renameTo("b.txt"));
        assertTrue(file("c/t/b.txt").isFile());
        assertFalse(file("c/t/a.txt").exists());
        // No setPath follows the first rename, and this second rename is expected to fail.
        assertFalse(files.renameTo("c.txt"));
        files.setPath("c/t/d/");
        assertTrue(files.makeDirectory());
        assertTrue(file("c/t/d").isDirectory());
        // c/t/no does not exist, and makeDirectory is expected not to create missing parents.
        files.setPath("c/t/no/d/");
        assertFalse(files.makeDirectory());
    }

    @Test
    public void writesAndReads() throws IOException {
        files.setPath("c/t/a.txt");
        assertTrue(files.writeBytes("hello world".getBytes()));
        assertEquals("hello world", new String(files.readAllBytes()));
        // Offset 6 and length 5 of "hello world" write "world" and replace the whole earlier
        // content.
        assertTrue(files.writeBytes("hello world".getBytes(), 6, 5));
        assertEquals("world", read("c/t/a.txt"));
        InputStream in = files.openInputStream();
        assertEquals('w', in.read());
        in.close();
        files.closeConnection();
        OutputStream out = files.openOutputStream(2);
        out.write('X');
        out.close();
        files.closeConnection();
        // The emulator's stream cuts the file at its start; FileStore2 takes no offset.
        assertEquals(platform.equals("motorola") ? "X" : "woX", read("c/t/a.txt"));
        // A missing file gives null from both reads rather than an exception.
        files.setPath("c/t/missing.txt");
        assertNull(files.readAllBytes());
        assertNull(files.openInputStream());
    }

    @Test
    public void setsAttributes() throws IOException {
        write("c/t/a.txt", "x");
        files.setPath("c/t/a.txt");
        // The emulator makes the file read-only after any change of these, so only
        // setWritable(false) and setReadable(false) show.
        files.setWritable(false);
        assertFalse(permissions("c/t/a.txt").contains(PosixFilePermission.OWNER_WRITE));
        // FileStore and FileStore2 leave setReadable empty.
        files.setReadable(false);
        assertEquals(platform.equals("jsr75"),
                !permissions("c/t/a.txt").contains(PosixFilePermission.OWNER_READ));
        // The emulator takes hidden from a leading dot and ignores setHidden.
        files.setHidden(true);
        assertFalse(files.isHidden());
    }

    @Test
    public void deletesFilesAndTrees() throws IOException {
        write("c/t/a.txt", "x");
        write("c/t/d/b.txt", "x");
        write("c/t/d/s/c.txt", "x");
        // deletePath is expected to refuse a folder that still holds files.
        assertFalse(files.deletePath("c/t/d/"));
        files.setPath("c/t/a.txt");
        assertTrue(files.deleteFile(true));
        assertFalse(file("c/t/a.txt").exists());
        // A single file gives exactly one progress step.
        assertEquals(Arrays.asList("Deleting c/t/a.txt"), updates);

        // The cancel falls on a file in the subfolder, so deleteFile reports false and c.txt
        // survives.
        cancelAt = "c/t/d/s/c.txt";
        files.setPath("c/t/d/");
        assertFalse(files.deleteFile(true));
        assertTrue(file("c/t/d/s/c.txt").exists());

        // b.txt may have gone during the cancelled run, so it is written again before the full
        // delete.
        write("c/t/d/b.txt", "x");
        updates.clear();
        cancelAt = null;
        // update set cancelled, and nothing resets it before tearDown, so the test clears it by
        // hand.
        FileUtil.cancelled = false;
        assertTrue(files.deleteFile(true));
        assertFalse(file("c/t/d").exists());
        // Sorted so the comparison does not depend on the order of the listing. Only the texts and
        // how often each appears are checked: c/t/d/ twice and c/t/d/s/ three times.
        Collections.sort(updates);
        assertEquals(Arrays.asList("Deleting c/t/d/", "Deleting c/t/d/", "Deleting c/t/d/b.txt",
                "Deleting c/t/d/s/", "Deleting c/t/d/s/", "Deleting c/t/d/s/",
                "Deleting c/t/d/s/c.txt"), updates);
    }

    @Test
    public void copiesAndMovesTrees() throws IOException {
        write("c/t/src/a.txt", "hello");
        write("c/t/src/s/b.txt", "abc");
        // A full copy reports 1, the same code as an overwrite.
        assertEquals(1, files.transfer("c/t/src/", "c/t/dst/", false));
        assertEquals("hello", read("c/t/dst/a.txt"));
        assertEquals("abc", read("c/t/dst/s/b.txt"));
        assertTrue(updates.contains("Copying c/t/src/s/b.txt"));

        // A move also removes the source tree.
        assertEquals(1, files.transfer("c/t/src/", "c/t/moved/", true));
        assertEquals("abc", read("c/t/moved/s/b.txt"));
        assertFalse(file("c/t/src").exists());
        assertTrue(updates.contains("Moving c/t/src/a.txt"));

        // c/t/src was moved away, so transfer reports 0 and creates no destination.
        assertEquals(0, files.transfer("c/t/src/", "c/t/x/", false));
        assertFalse(file("c/t/x").exists());
    }

    @Test
    public void asksBeforeOverwriting() throws IOException {
        write("c/t/a.txt", "abc");
        write("c/t/b.txt", "hello");
        answer = 2;
        // updates.get(1) is the compare call for a.txt (3 bytes) against b.txt (5 bytes). Answer 2
        // gives back 2 and leaves b.txt as it was.
        assertEquals(2, files.transfer("c/t/a.txt", "c/t/b.txt", false));
        assertEquals("compare c/t/a.txt 3 c/t/b.txt 5", updates.get(1));
        assertEquals("hello", read("c/t/b.txt"));
        answer = 3;
        // Answer 3 stops a move before its source is removed.
        assertEquals(3, files.transfer("c/t/a.txt", "c/t/b.txt", true));
        assertTrue(file("c/t/a.txt").exists());
        answer = 1;
        assertEquals(1, files.transfer("c/t/a.txt", "c/t/b.txt", false));
        assertEquals("abc", read("c/t/b.txt"));

        // Cancelling through update at the source path also reports 3, and no destination file
        // appears.
        cancelAt = "c/t/a.txt";
        assertEquals(3, files.transfer("c/t/a.txt", "c/t/c.txt", false));
        assertFalse(file("c/t/c.txt").exists());
    }

    @Test
    public void collectsFiles() throws IOException {
        write("c/t/d/a.txt", "");
        write("c/t/d/s/b.txt", "");
        write("c/t/d/s/e/c.txt", "");
        // Only files are collected, as full paths and from every depth; folders do not appear.
        assertEquals(set("c/t/d/a.txt", "c/t/d/s/b.txt", "c/t/d/s/e/c.txt"),
                new HashSet<Object>(files.collectFiles("c/t/d/", null)));
    }

    @Test
    public void writesAPendingFile() throws IOException {
        assertTrue(files.openPending("file:///c/t/p.txt"));
        assertFalse(files.pendingExists());
        files.createPending();
        assertTrue(files.pendingExists());
        OutputStream out = files.openPendingOutputStream(0);
        out.write("abc".getBytes());
        out.close();
        assertEquals(3, files.getPendingFileSize());
        assertTrue(files.getPendingAvailableSize() > 0);
        files.deletePending();
        assertFalse(files.pendingExists());
        files.closePending();
        assertFalse(file("c/t/p.txt").exists());
    }

    /**
     * Maps a test path onto the emulator's file system under ROOT.
     */
    private static File file(String path) {
        return new File(ROOT, path);
    }

    /**
     * Makes missing parent folders first, so a test can name c/t/d/s/b.txt directly.
     */
    private static void write(String path, String text) throws IOException {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes("UTF-8"));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }

    /**
     * Files.getPosixFilePermissions throws UnsupportedOperationException on file systems without
     * POSIX attributes, so setsAttributes needs one that has them.
     */
    private static Set<PosixFilePermission> permissions(String path) throws IOException {
        return Files.getPosixFilePermissions(file(path).toPath());
    }

    /**
     * Listings come in no fixed order, so they are compared as sets.
     */
    private static Set<String> set(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    /**
     * Deletes children before their folder, because File.delete fails on a folder that is not
     * empty. listFiles gives null for a missing path or a plain file, which the loop's null check
     * covers.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
