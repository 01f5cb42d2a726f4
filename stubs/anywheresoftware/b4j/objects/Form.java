// Stand-in for the B4J runtime's anywheresoftware.b4j.objects.Form: the main window and its root pane.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.streams.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Paint;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Form {
    public Stage stage;
    private final RootPane rootPane = new RootPane();

    public static class RootPane extends AbsObjectWrapper<Pane> {
        // Loads Files/<name>.fxml, puts each view with an fx:id into the module's _<id> field and raises its events.
        public void LoadLayout(BA ba, String name) throws Exception {
            // This stub loads an FXML file from Files/ in the jar, where B4J's LoadLayout reads a
            // layout file made in its visual designer.
            FXMLLoader loader = new FXMLLoader(new URL(File.GetUri(File.getDirAssets(), name + ".fxml")));
            getObject().getChildren().add(loader.<Parent>load());
            for (Map.Entry<String, Object> view : loader.getNamespace().entrySet()) {
                if (!(view.getValue() instanceof Node)) {
                    continue;
                }
                Node node = (Node) view.getValue();
                String id = view.getKey().toLowerCase();
                try {
                    Field field = ba.module.getField("_" + id);
                    ((AbsObjectWrapper<?>) field.get(null)).setObject(node);
                } catch (NoSuchFieldException e) {
                    // a view that the module handles without keeping it
                }
                if (node instanceof ButtonBase) {
                    ((ButtonBase) node).setOnAction(e -> ba.raiseEvent(node, id + "_click"));
                }
                raiseMouseEvent(ba, node, MouseEvent.MOUSE_ENTERED, id + "_mouseentered");
                raiseMouseEvent(ba, node, MouseEvent.MOUSE_EXITED, id + "_mouseexited");
                raiseMouseEvent(ba, node, MouseEvent.MOUSE_PRESSED, id + "_mousepressed");
                raiseMouseEvent(ba, node, MouseEvent.MOUSE_RELEASED, id + "_mousereleased");
            }
        }
    }

    static void raiseMouseEvent(BA ba, Node node, EventType<MouseEvent> type, String event) {
        EventHandler<MouseEvent> handler = e -> ba.raiseEvent(node, event, AbsObjectWrapper.ConvertToWrapper(new NodeWrapper.MouseEventWrapper(), e));
        node.addEventHandler(type, handler);
    }

    public void initWithStage(BA ba, Stage stage, double width, double height) {
        this.stage = stage;
        rootPane.setObject(new AnchorPane());
        stage.setScene(new Scene(rootPane.getObject(), width, height));
        raiseMouseEvent(ba, rootPane.getObject(), MouseEvent.MOUSE_PRESSED, "mainform_mousepressed");
        raiseMouseEvent(ba, rootPane.getObject(), MouseEvent.MOUSE_DRAGGED, "mainform_mousedragged");
    }

    public RootPane getRootPane() {
        return rootPane;
    }

    public void setResizable(boolean resizable) {
        stage.setResizable(resizable);
    }

    public void SetFormStyle(String style) {
        stage.initStyle(StageStyle.valueOf(style));
    }

    public void setBackColor(Paint color) {
        stage.getScene().setFill(color);
    }

    public void Show() {
        stage.show();
    }

    public void setWindowLeft(double left) {
        stage.setX(left);
    }

    public void setWindowTop(double top) {
        stage.setY(top);
    }
}
