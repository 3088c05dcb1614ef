/*
 * Receives the steps of a long copy, move or delete; the caller (the file manager's screen) hands
 * one in as FileUtil.progress.
 */
public interface Progress {
    /**
     * The step an operation is on: text from PathUtil.getText and the path it is at.
     */
    void update(String text, String path);

    /**
     * The caller's answer when a copy or move meets an existing file: 1 overwrite, 2 skip it and
     * go on, any other code (3: cancel) stops the operation.
     */
    int compareFiles(String src, long srcSize, String dst, long dstSize);
}
