// Stand-in for the B4J library anywheresoftware.b4j.object.JavaObject: fields and methods by reflection.
package anywheresoftware.b4j.object;

import anywheresoftware.b4a.AbsObjectWrapper;
import java.lang.reflect.Method;

public class JavaObject extends AbsObjectWrapper<Object> {
    public JavaObject GetFieldJO(String field) throws Exception {
        JavaObject jo = new JavaObject();
        jo.setObject(getObject().getClass().getField(field).get(getObject()));
        return jo;
    }

    public Object RunMethod(String method, Object[] params) throws Exception {
        Object[] args = params == null ? new Object[0] : params;
        // Takes the first public method with that name and argument count, unlike B4J's
        // JavaObject, which also matches the arguments' types.
        for (Method m : getObject().getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(getObject(), args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
