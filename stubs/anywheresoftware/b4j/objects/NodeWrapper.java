// Stand-in for the B4J runtime's anywheresoftware.b4j.objects.NodeWrapper: a JavaFX node and its mouse events.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

public class NodeWrapper<T extends Node> extends AbsObjectWrapper<T> {
    public static class ConcreteNodeWrapper extends NodeWrapper<Node> {
    }

    public static class MouseEventWrapper extends AbsObjectWrapper<MouseEvent> {
        public double getX() {
            return getObject().getX();
        }

        public double getY() {
            return getObject().getY();
        }
    }

    public void setStyle(String style) {
        getObject().setStyle(style);
    }

    public void setEnabled(boolean enabled) {
        getObject().setDisable(!enabled);
    }

    public void setVisible(boolean visible) {
        getObject().setVisible(visible);
    }

    public void setMouseCursor(Cursor cursor) {
        getObject().setCursor(cursor);
    }
}
