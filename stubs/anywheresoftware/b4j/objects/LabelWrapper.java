// Stand-in for the B4J runtime's anywheresoftware.b4j.objects.LabelWrapper.
package anywheresoftware.b4j.objects;

import javafx.scene.control.Label;

public class LabelWrapper extends NodeWrapper<Label> {
    public void setText(String text) {
        getObject().setText(text);
    }
}
