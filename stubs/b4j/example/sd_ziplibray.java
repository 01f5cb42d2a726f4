// Stand-in for the B4J library b4j.example.sd_ziplibray: unzips an archive, with java.util.zip.
package b4j.example;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.streams.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class sd_ziplibray {
    public BA ba;

    public String _initialize(BA _ba) throws Exception {
        ba = _ba;
        return "";
    }

    // Unzips the file into the folder, both relative to the app's folder.
    public String _unzip(String _zipfile, String _folder) throws Exception {
        Path _target = Path.of(File.getDirApp(), _folder);
        try (ZipInputStream _zip = new ZipInputStream(new FileInputStream(Path.of(File.getDirApp(), _zipfile).toFile()))) {
            for (ZipEntry _entry = _zip.getNextEntry(); _entry != null; _entry = _zip.getNextEntry()) {
                Path _out = _target.resolve(_entry.getName());
                if (_entry.isDirectory()) {
                    Files.createDirectories(_out);
                } else {
                    Files.createDirectories(_out.getParent());
                    Files.copy(_zip, _out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return "";
    }
}
