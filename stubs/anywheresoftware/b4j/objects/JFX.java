// Stand-in for the B4J runtime's anywheresoftware.b4j.objects.JFX: colors, cursors, images and the desktop's opener.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.objects.streams.File;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

public class JFX {
    public final Colors Colors = new Colors();
    public final Cursors Cursors = new Cursors();

    public static class PaintWrapper extends AbsObjectWrapper<Paint> {
    }

    public static class Colors {
        public final Paint Transparent = Color.TRANSPARENT;

        public Paint ARGB(int alpha, int red, int green, int blue) {
            return Color.rgb(red, green, blue, alpha / 255.0);
        }
    }

    public static class Cursors {
        public final Cursor HAND = Cursor.HAND;
    }

    public ImageViewWrapper.ImageWrapper LoadImage(String dir, String fileName) {
        ImageViewWrapper.ImageWrapper image = new ImageViewWrapper.ImageWrapper();
        image.setObject(new Image(File.GetUri(dir, fileName)));
        return image;
    }

    public void ShowExternalDocument(String uri) {
        FxBA.application.getHostServices().showDocument(uri);
    }
}
