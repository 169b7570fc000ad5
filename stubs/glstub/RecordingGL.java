/*
 * Stand-in for the device's OpenGL ES (GL10), for tests and the example: it records each call
 * with its arguments in order, hands out new texture names from glGenTextures, and keeps the
 * buffers given to the pointer calls. It renders nothing.
 */
package glstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public final class RecordingGL implements InvocationHandler {

    /** One GL call: the method's name and its arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args == null ? new Object[0] : args;
        }
    }

    public final List<Call> calls = new ArrayList<Call>();

    /** The buffer last given to each pointer call, by the call's name (glVertexPointer, ...). */
    public final Map<String, Buffer> pointers = new HashMap<String, Buffer>();

    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, this);

    private int mNextTextureName = 1;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            return name.equals("equals") ? (Object) (proxy == args[0])
                    : name.equals("hashCode") ? (Object) System.identityHashCode(proxy) : "RecordingGL";
        }
        calls.add(new Call(name, args));
        if (name.equals("glGenTextures") && args[1] instanceof int[]) {
            int[] names = (int[]) args[1];
            for (int i = 0; i < (Integer) args[0]; ++i) {
                names[(Integer) args[2] + i] = mNextTextureName++;
            }
        } else if (name.endsWith("Pointer")) {
            pointers.put(name, (Buffer) args[args.length - 1]);
        }
        if (method.getReturnType() != void.class) {
            throw new UnsupportedOperationException(name + " has no recorded answer");
        }
        return null;
    }

    /** The calls with this name, in order. */
    public List<Call> calls(String name) {
        List<Call> found = new ArrayList<Call>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }
}
