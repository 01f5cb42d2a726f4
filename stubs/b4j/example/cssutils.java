// Stand-in for the B4J library b4j.example.cssutils: sets a node's CSS properties.
package b4j.example;

import anywheresoftware.b4j.objects.JFX;
import anywheresoftware.b4j.objects.NodeWrapper;
import javafx.scene.paint.Color;

public class cssutils {
    public static String _process_globals() throws Exception {
        return "";
    }

    public static String _setbackgroundcolor(NodeWrapper.ConcreteNodeWrapper _n, JFX.PaintWrapper _color) throws Exception {
        _n.setStyle(_n.getObject().getStyle() + "-fx-background-color: #" + ((Color) _color.getObject()).toString().substring(2) + ";");
        return "";
    }
}
