// Stand-in for the host platform's FileItem: a file to upload (name, path, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String path;
    private final InputStream inputStream;

    /**
     * This stub drops the file name, which the platform's FileItem keeps for getFileName.
     */
    public FileItem(String fileName, String path, InputStream inputStream) {
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
