/*
 * Sends a Ticket into the renderer's generic draw queue. On the first call it builds, with
 * ByteBuddy, a subclass of the renderer's drawer type whose render passes its stored Ticket to
 * StartupRuntime.queuedDraw, and it caches the constructor, the drawGeneric method and the
 * renderer's instance field. Later calls build one drawer per Ticket and submit it. The method is
 * synchronized, so setup runs once, and only the loader used at setup is served after that.
 */
package ozl.startup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.ClassFileVersion;
import net.bytebuddy.description.modifier.FieldManifestation;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.matcher.ElementMatchers;

public final class QueuedBackdrop {
  public static final class Ticket {
    public final LoadingModel.Snapshot state;
    public final String scope;
    public final double statusBottom;
    public final double cancelTop;

    public Ticket(LoadingModel.Snapshot state, String scope) {
      this(state, scope, null);
    }

    public Ticket(LoadingModel.Snapshot state, String scope, NativeConnectionPresentation.Lease lease) {
      this.state = state;
      this.scope = scope;
      // Both bounds are 0 without a lease, or when lease.queueScope is true.
      statusBottom = lease == null || lease.queueScope ? 0 : lease.statusBottom;
      cancelTop = lease == null || lease.queueScope ? 0 : lease.cancelTop;
    }
  }

  private static ClassLoader parent;
  private static Constructor<?> constructor;
  private static Method enqueue;
  private static Field instance;

  public static synchronized boolean enqueue(ClassLoader loader, Ticket ticket) throws Exception {
    if (constructor == null) {
      // The generated code refers to StartupRuntime and Ticket directly, so the loader must
      // resolve them to these very classes. If not, the method returns false and caches nothing,
      // so a later call tries again.
      if (Class.forName(StartupRuntime.class.getName(), false, loader) != StartupRuntime.class
          || Class.forName(Ticket.class.getName(), false, loader) != Ticket.class) return false;
      Class<?> drawerType = Class.forName("zombie.core.textures.TextureDraw$GenericDrawer", false, loader);
      Class<?> rendererType = Class.forName("zombie.core.SpriteRenderer", false, loader);
      Method drawerRender = drawerType.getDeclaredMethod("render");
      Constructor<?> defaultConstructor = drawerType.getConstructor();
      // Checks the shapes the subclass relies on, a public type and an abstract void render,
      // before generating code.
      if (!Modifier.isPublic(drawerType.getModifiers()) || !Modifier.isAbstract(drawerRender.getModifiers())
          || drawerRender.getReturnType() != void.class) return false;
      Method rendererDraw = rendererType.getMethod("drawGeneric", drawerType);
      if (rendererDraw.getReturnType() != Class.forName("zombie.core.textures.TextureDraw", false, loader)) return false;
      // The constructor calls the public no-argument super constructor, then stores its argument
      // in the final ticket field. WRAPPER defines the class in a new child loader of the given
      // loader, so game types and these classes both resolve.
      Class<?> generated = new ByteBuddy(ClassFileVersion.JAVA_V17)
          .subclass(drawerType)
          .name("ozl.startup.GameQueuedDrawer")
          .defineField("ticket", Ticket.class, Visibility.PRIVATE, FieldManifestation.FINAL)
          .defineConstructor(Visibility.PUBLIC).withParameters(Ticket.class)
          .intercept(MethodCall.invoke(defaultConstructor).andThen(FieldAccessor.ofField("ticket").setsArgumentAt(0)))
          .method(ElementMatchers.named("render").and(ElementMatchers.takesArguments(0))
              .and(ElementMatchers.returns(void.class)))
            .intercept(MethodCall.invoke(StartupRuntime.class.getMethod("queuedDraw", Ticket.class))
              .withField("ticket"))
          .make()
          .load(loader, ClassLoadingStrategy.Default.WRAPPER)
          .getLoaded();
      // A non-null constructor marks setup as done for every later call.
      constructor = generated.getConstructor(Ticket.class);
      enqueue = rendererDraw;
      instance = rendererType.getField("instance");
      parent = loader;
    }
    if (parent != loader) return false;
    // Each Ticket gets a new drawer; the method returns true when drawGeneric returns a non-null
    // TextureDraw.
    return enqueue.invoke(instance.get(null), constructor.newInstance(ticket)) != null;
  }
}
