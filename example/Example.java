/*
 * Example: runs the jobs of one file back-end once on the emulator's file system and prints what
 * each call returns. Arguments: the platform (jsr75, siemens or motorola) and a folder such as
 * c/demo/; the folder's copy goes to a sibling such as c/demo-copy/.
 */
import java.util.Arrays;

import com.motorola.io.MotorolaPhone;
import com.siemens.mp.io.file.SiemensPhone;

public final class Example implements Progress {
    public void update(String text, String path) {
        System.out.println(text + " " + path);
    }

    public int compareFiles(String src, long srcSize, String dst, long dstSize) {
        return 1;
    }

    /**
     * Installs the platform's phone, none for jsr75, and gives its back-end.
     */
    static FileAccess open(String platform) {
        if (platform.equals("siemens")) {
            SiemensPhone.install();
            return new FileStore();
        }
        if (platform.equals("motorola")) {
            MotorolaPhone.install();
            return new FileStore2();
        }
        return new FileHandle();
    }

    public static void main(String[] args) {
        FileAccess files = open(args[0]);
        FileUtil.progress = new Example();
        String folder = args[1];
        String copy = folder.substring(0, folder.length() - 1) + "-copy/";
        files.setPath(folder);
        System.out.println("makeDirectory: " + files.makeDirectory());
        files.setPath(folder + "hello.txt");
        System.out.println("writeBytes: " + files.writeBytes("hello".getBytes()));
        files.setPath(folder);
        System.out.println("listFiles: " + Arrays.toString(files.listFiles()));
        System.out.println("transfer: " + files.transfer(folder, copy, false));
        System.out.println("collectFiles: " + files.collectFiles(copy, null));
        System.out.println("deleteFile: " + files.deleteFile(true));
        files.setPath(copy);
        System.out.println("deleteFile: " + files.deleteFile(true));
    }
}
