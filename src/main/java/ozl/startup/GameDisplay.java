/*
 * Calls four static methods of org.lwjglx.opengl.Display by reflection, so the class is resolved
 * from the system class loader at run time. The nested Api holder looks up the class and methods
 * on first use. A lookup failure becomes an IllegalStateException inside the holder's static
 * initializer, which the language reports as ExceptionInInitializerError.
 */
package ozl.startup;

import java.lang.reflect.Method;

/** Reflective access to the lwjglx Display class. */
final class GameDisplay {
    private static final class Api {
        /**
         * TYPE must come before the method fields, because each method() call reads it and static
         * initializers run in textual order.
         */
        static final Class<?> TYPE = type();
        static final Method CREATED = method("isCreated");
        static final Method WIDTH = method("getWidth");
        static final Method HEIGHT = method("getHeight");
        static final Method SWAP = method("swapBuffers");

        static Class<?> type() {
            try {
                // Looked up through the system class loader without initializing the class.
                return Class.forName("org.lwjglx.opengl.Display", false, ClassLoader.getSystemClassLoader());
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }

        static Method method(String name) {
            try {
                return TYPE.getMethod(name);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    static boolean created() throws Exception {
        // The receiver is null because these are static methods; each cast unboxes the reflective
        // result.
        return (Boolean) Api.CREATED.invoke(null);
    }

    static int width() throws Exception {
        return (Integer) Api.WIDTH.invoke(null);
    }

    static int height() throws Exception {
        return (Integer) Api.HEIGHT.invoke(null);
    }

    static void swap() throws Exception {
        Api.SWAP.invoke(null);
    }
}
