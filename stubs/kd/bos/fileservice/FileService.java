// Stand-in for the host platform's FileService: keeps files in a temporary folder under their
// path (the path is also the file's url).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    /** Stores the file and gives back its path. */
    public String upload(FileItem item) {
        try {
            Path target = file(item.getPath());
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Where the stand-in keeps the file of a path. */
    public Path file(String path) {
        return root.resolve(path.startsWith("/") ? path.substring(1) : path);
    }
}
