// Stand-in for the B4J runtime's anywheresoftware.b4a.objects.streams.File: files in the app's folder and its assets.
package anywheresoftware.b4a.objects.streams;

import anywheresoftware.b4a.AbsObjectWrapper;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class File {
    private static final String assets = "AssetsDir";

    public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
    }

    public static class OutputStreamWrapper extends AbsObjectWrapper<OutputStream> {
        public void Close() throws IOException {
            getObject().close();
        }
    }

    // The working folder.
    public static String getDirApp() {
        return System.getProperty("user.dir");
    }

    // The jar's resources under Files/.
    public static String getDirAssets() {
        return assets;
    }

    public static String getDirTemp() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String GetUri(String dir, String fileName) {
        if (dir.equals(assets)) {
            return File.class.getResource("/Files/" + fileName).toExternalForm();
        }
        return new java.io.File(dir, fileName).toURI().toString();
    }

    public static boolean Exists(String dir, String fileName) {
        return new java.io.File(dir, fileName).exists();
    }

    public static long Size(String dir, String fileName) {
        return new java.io.File(dir, fileName).length();
    }

    public static boolean Delete(String dir, String fileName) {
        return new java.io.File(dir, fileName).delete();
    }

    public static String ReadString(String dir, String fileName) throws IOException {
        return Files.readString(new java.io.File(dir, fileName).toPath(), StandardCharsets.UTF_8);
    }

    public static void WriteString(String dir, String fileName, String text) throws IOException {
        Files.writeString(new java.io.File(dir, fileName).toPath(), text, StandardCharsets.UTF_8);
    }

    public static InputStreamWrapper OpenInput(String dir, String fileName) throws IOException {
        InputStreamWrapper in = new InputStreamWrapper();
        in.setObject(new FileInputStream(new java.io.File(dir, fileName)));
        return in;
    }

    public static OutputStreamWrapper OpenOutput(String dir, String fileName, boolean append) throws IOException {
        OutputStreamWrapper out = new OutputStreamWrapper();
        out.setObject(new FileOutputStream(new java.io.File(dir, fileName), append));
        return out;
    }

    // Copies the input to the output, then closes both.
    public static void Copy2(InputStream in, OutputStream out) throws IOException {
        try (in; out) {
            in.transferTo(out);
        }
    }
}
