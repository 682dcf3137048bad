// Stand-in for the host platform's FileServiceFactory: one file service over a temporary folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class FileServiceFactory {

    private static FileService attachmentFileService;

    private FileServiceFactory() {
    }

    public static synchronized FileService getAttachmentFileService() {
        if (attachmentFileService == null) {
            try {
                // Files live in a local temporary folder, not the platform's file service.
                attachmentFileService = new FileService(Files.createTempDirectory("standin-files"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return attachmentFileService;
    }
}
