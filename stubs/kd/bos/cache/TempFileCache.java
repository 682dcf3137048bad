// Stand-in for the host platform's TempFileCache: keeps a file for download in the stand-in file
// service and gives its url.
package kd.bos.cache;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, "/tempfile/" + name, in));
    }
}
