/*
 * Instruments Project Zomboid game classes at runtime with Byte Buddy advice, so that startup,
 * menu, connection, queue, loading and UI drawing events are forwarded to StartupRuntime. install
 * builds one agent that matches each game type by name and attaches small advice classes to chosen
 * methods; Byte Buddy copies each advice body into the matched method. Enter advice can hand a
 * value to its exit advice, which lets a frame scope be restored, a generation number be compared,
 * or a status token be closed. Some enter advice returns true to skip the game's own method, and
 * some rewrites its arguments before they are used.
 */
package ozl.startup;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.namedOneOf;
import static net.bytebuddy.matcher.ElementMatchers.returns;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.HashMap;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.utility.JavaModule;

public final class Hooks {
	/**
	 * Must run before the matched methods are needed; classes already loaded at this point are
	 * retransformed, and later ones are transformed as they load. Each type matcher takes its own
	 * transform, and one game type can get several visits that each add one advice to its own
	 * method matcher.
	 */
	public static void install(Instrumentation instrumentation) {
        // Class format changes are disabled because retransformation may not add fields or
        // methods, and advice inlining needs neither. With injection disabled and a no-op
        // initialization strategy, the builder adds no helper classes and no initializers to the
        // game's class loaders.
        AgentBuilder builder = new AgentBuilder.Default()
            .disableClassFormatChanges()
            .with(AgentBuilder.InjectionStrategy.Disabled.INSTANCE)
            .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
            .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
            .with(new AgentBuilder.Listener.Adapter() {
                // A failed transform of any matched type lands here rather than failing silently;
                // the remaining types are still processed by the agent.
                @Override
                public void onError(
                        String type,
                        ClassLoader loader,
                        JavaModule module,
                        boolean loaded,
                        Throwable error) {
                    // The error goes to StartupRuntime.failed, whatever type, loader or module
                    // caused it.
                    StartupRuntime.failed(error);
                }
            })
            .type(named("zombie.GameWindow"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Phase.class).on(named("DoLoadingText")
                    .and(takesArguments(String.class))
                    .and(returns(Void.TYPE))))
                .visit(Advice.to(Early.class).on(namedOneOf("mainThreadInit", "init", "initFonts")
                    .and(takesArguments(0))
                    .and(returns(Void.TYPE)))))
            .type(named("zombie.core.Translator"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Translation.class).on(named("getText")
                    .and(takesArgument(0, String.class))
                    .and(returns(String.class)))))
            .type(named("zombie.ZomboidFileSystem"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Mod.class).on(named("loadMod")
                    .and(takesArguments(String.class))))
                .visit(Advice.to(Index.class).on(named("init")
                    .and(takesArguments(0))
                    .and(returns(Void.TYPE))))
                .visit(Advice.to(Resource.class).on(named("searchFolders")
                    .and(takesArguments(File.class))
                    .and(returns(Void.TYPE)))))
            .type(named("zombie.Lua.LuaManager"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Script.class).on(named("RunLua")
                    .and(takesArgument(0, String.class)))))
            .type(named("zombie.gameStates.MainScreenState"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Menu.class).on(named("enter")
                    .and(takesArguments(0))))
                .visit(Advice.to(FrameScope.class).on(named("render")
                    .and(takesArguments(0))))
                .visit(Advice.to(Background.class).on(named("renderBackground")
                    .and(takesArguments(0))
                    .and(returns(Void.TYPE)))))
            .type(named("zombie.gameStates.GameLoadingState"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(WorldBegin.class).on(named("enter")
                    .and(takesArguments(0))))
                .visit(Advice.to(WorldEnd.class).on(namedOneOf("exit", "Done")
                    .and(takesArguments(0))))
                .visit(Advice.to(WorldSent.class).on(named("SendDone")
                    .and(takesArguments(0))))
                .visit(Advice.to(WorldFrame.class).on(namedOneOf("render", "update")
                    .and(takesArguments(0)))))
            .type(named("zombie.network.GameClient"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Connect.class).on(named("doConnect")
                    .and(takesArguments(String.class, String.class, String.class, String.class, String.class, String.class, String.class, Boolean.TYPE, Integer.TYPE, String.class))))
                .visit(Advice.to(Coop.class).on(named("doConnectCoop")
                    .and(takesArguments(String.class))))
                .visit(Advice.to(Disconnect.class).on(named("disconnect")
                    .and(takesArguments(Boolean.TYPE))
                    .or(named("doDisconnect")
                        .and(takesArguments(String.class)))))
                .visit(Advice.to(Sync.class).on(named("GameLoadingRequestData")
                    .and(takesArguments(0))))
                .visit(Advice.to(Request.class).on(named("setRequest")
                    .and(takesArguments(1)))))
            .type(named("zombie.gameStates.ConnectToServerState"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(ConnectionState.class).on(namedOneOf("enter", "update")
                    .and(takesArguments(0))))
                .visit(Advice.to(ConnectionCommand.class).on(named("FromLua")
                    .and(takesArguments(String.class))))
                .visit(Advice.to(ConnectionExit.class).on(named("exit")
                    .and(takesArguments(0))))
                .visit(Advice.to(ServerTime.class).on(named("receiveGameTime")
                    .and(takesArguments(1))
                    .and(takesArgument(0, named("zombie.core.network.ByteBufferReader")))))
                .visit(Advice.to(ServerOptions.class).on(named("receiveServerOptions")
                    .and(takesArguments(1))
                    .and(takesArgument(0, named("zombie.core.network.ByteBufferReader"))))))
            .type(named("zombie.gameStates.LoadingQueueState"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(QueueBegin.class).on(named("enter")
                    .and(takesArguments(0))))
                .visit(Advice.to(FrameScope.class).on(named("render")
                    .and(takesArguments(0))))
                .visit(Advice.to(QueueUpdate.class).on(named("update")
                    .and(takesArguments(0))))
                .visit(Advice.to(QueueRedirect.class).on(named("redirectState")
                    .and(takesArguments(0))))
                .visit(Advice.to(QueuePosition.class).on(named("onPlaceInQueue")
                    .and(takesArguments(Integer.TYPE, HashMap.class)))))
            .type(named("zombie.Lua.LuaEventManager"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Event.class).on(named("triggerEvent")
                    .and(takesArgument(0, String.class))
                    .and(returns(Void.TYPE)))))
            .type(named("zombie.ui.UIElement"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(RowText.class).on(named("DrawText")
                    .and(takesArguments(8))
                    .and(takesArgument(0, named("zombie.ui.UIFont")))
                    .and(takesArgument(1, String.class))
                    .and(returns(Void.TYPE))))
                .visit(Advice.to(TitleDraw.class).on(named("DrawTextCentre")
                    .and(takesArguments(8))
                    .and(takesArgument(1, String.class))
                    .and(returns(Void.TYPE))))
                .visit(Advice.to(ElementDraw.class).on(named("render")
                    .and(takesArguments(0))
                    .and(returns(Void.TYPE))))
                .visit(Advice.to(ScaledDraw.class).on(named("DrawTextureScaledColor")
                    .and(takesArguments(9))
                    .and(takesArgument(0, named("zombie.core.textures.Texture")))
                    .and(takesArgument(1, Double.class))
                    .and(returns(Void.TYPE))))
                .visit(Advice.to(ColorDraw.class).on(named("DrawTextureColor")
                    .and(takesArguments(7))
                    .and(takesArgument(0, named("zombie.core.textures.Texture")))
                    .and(returns(Void.TYPE))))
                .visit(Advice.to(AspectDraw.class).on(named("DrawTextureScaledAspect3")
                    .and(takesArguments(9))
                    .and(takesArgument(0, named("zombie.core.textures.Texture")))
                    .and(returns(Void.TYPE)))))
            .type(named("zombie.ui.LoadingQueueUI"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(QueueDraw.class).on(named("render")
                    .and(takesArguments(0))
                    .and(returns(Void.TYPE)))))
            .type(named("zombie.core.Core"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(LuaReload.class).on(named("ResetLua")
                    .and(takesArguments(String.class, String.class))
                    .and(returns(Void.TYPE))))
                .visit(Advice.to(EndUI.class).on(named("EndFrameUI")
                    .and(takesArguments(0))
                    .and(returns(Void.TYPE)))))
            .type(named("org.lwjglx.opengl.Display"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Swap.class).on(named("swapBuffers")
                    .and(takesArguments(0)))))
            .type(named("zombie.core.opengl.RenderThread"))
            .transform((edit, source, loader, module, domain) -> edit
                .visit(Advice.to(Idle.class).on(named("flushInvokeQueue")
                    .and(takesArguments(0)))));
        // Registers the transformer with the JVM instrumentation; because of the retransformation
        // strategy, matching classes that are already loaded are rewritten at this call too.
        builder.installOn(instrumentation);
	}

	/**
	 * Reports each loading-screen text from GameWindow.DoLoadingText on entry, before the game
	 * shows it.
	 */
	public static final class Phase {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(@Advice.Argument(0) String text) {
			// suppress = Throwable.class here, as in every advice below, swallows anything the
			// runtime throws, so the game method still runs.
			StartupRuntime.phase(text);
		}
	}

	/**
	 * Shared by the three no-argument GameWindow methods; "#m" yields the bare method name, so the
	 * runtime sees "mainThreadInit", "init" or "initFonts".
	 */
	public static final class Early {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(@Advice.Origin("#m") String method) {
			StartupRuntime.early(method);
		}
	}

	/**
	 * ZomboidFileSystem.init also has the name "init", so a fixed "index" is sent instead of the
	 * method name to keep it apart from GameWindow.init in the same early channel.
	 */
	public static final class Index {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter() {
			StartupRuntime.early("index");
		}
	}

	/**
	 * Runs on entry to searchFolders, so the runtime gets the base folder before the game scans
	 * it.
	 */
	public static final class Resource {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(@Advice.Argument(0) File base) {
			StartupRuntime.resource(base);
		}
	}

	/**
	 * Exit advice with no onThrowable, so it only runs when getText returns normally, and the
	 * result it reads is the translated string actually returned.
	 */
	public static final class Translation {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(
				@Advice.Argument(0) String key,
				@Advice.Return String text) {
			StartupRuntime.translation(key, text);
		}
	}

	/**
	 * Reports the mod id only after loadMod has returned normally; a throwing loadMod is not
	 * reported here.
	 */
	public static final class Mod {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(@Advice.Argument(0) String id) {
			StartupRuntime.mod(id);
		}
	}

	/**
	 * Reports the first argument of RunLua on entry, before the script runs.
	 */
	public static final class Script {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(@Advice.Argument(0) String name) {
			StartupRuntime.script(name);
		}
	}

	/**
	 * Runs after MainScreenState.enter has finished normally, so the menu state is already set up
	 * when the runtime is told.
	 */
	public static final class Menu {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit() {
			StartupRuntime.menuReady();
		}
	}

	/**
	 * Passes the GameLoadingState instance itself, so the runtime can read it later as a plain
	 * Object.
	 */
	public static final class WorldBegin {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(@Advice.This Object state) {
			StartupRuntime.worldBegin(state);
		}
	}

	/**
	 * Bound to both exit and Done, so either way out of the loading state ends up in the same
	 * call.
	 */
	public static final class WorldEnd {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit() {
			StartupRuntime.worldEnd();
		}
	}

	/**
	 * Origin without a pattern binds the declaring class, here GameLoadingState, rather than an
	 * instance.
	 */
	public static final class WorldSent {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(@Advice.Origin Class<?> owner) {
			StartupRuntime.worldSent(owner);
		}
	}

	/**
	 * Bound on entry to both render and update, so the runtime is called once per frame step
	 * before the state's own work.
	 */
	public static final class WorldFrame {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(@Advice.This Object state) {
			StartupRuntime.worldFrame(state);
		}
	}

	/**
	 * Arguments 2, 4 and 6 are picked from the ten-parameter doConnect: the address, the port
	 * text and the server name.
	 */
	public static final class Connect {
		/**
		 * Runs before doConnect starts; the runtime receives name first, then address and port.
		 */
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(
				@Advice.Argument(2) String address,
				@Advice.Argument(4) String port,
				@Advice.Argument(6) String name) {
			StartupRuntime.serverBegin(name, address, port);
		}

		/**
		 * onThrowable makes this run even when doConnect throws; Thrown is null on a normal
		 * return, so only a failure hands off with false, and a success leaves the next step to
		 * other hooks.
		 */
		@Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
		public static void exit(@Advice.Thrown Throwable failure) {
			if (failure != null) {
				StartupRuntime.handoff(false);
			}
		}
	}

	/**
	 * Co-op connect has no server name, so an empty string is passed for it.
	 */
	public static final class Coop {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter() {
			StartupRuntime.serverBegin("");
		}

		/**
		 * On failure it hands off with false and returns early, so coopConnected runs only when
		 * doConnectCoop returned normally.
		 */
		@Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
		public static void exit(
				@Advice.This Object state,
				@Advice.Thrown Throwable failure) {
			if (failure != null) {
				StartupRuntime.handoff(false);
				return;
			}
			StartupRuntime.coopConnected(state);
		}
	}

	/**
	 * The matcher covers disconnect(boolean) and doDisconnect(String); either one counts as a
	 * failed handoff before the game starts disconnecting.
	 */
	public static final class Disconnect {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter() {
			StartupRuntime.handoff(false);
		}
	}

	/**
	 * Called on entry to GameLoadingRequestData; Request below reaches the same sync call by
	 * another path.
	 */
	public static final class Sync {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter() {
			StartupRuntime.sync();
		}
	}

	/**
	 * Only an enum constant whose name is "Loading" triggers sync; null, other constants and
	 * non-enum values are ignored.
	 */
	public static final class Request {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(@Advice.Argument(0) Object request) {
			if (request instanceof Enum<?> value && "Loading".equals(value.name())) {
				StartupRuntime.sync();
			}
		}
	}

	/**
	 * Bound to both enter and update of ConnectToServerState; the token the runtime returns on
	 * entry is carried to exit for the same call.
	 */
	public static final class ConnectionState {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static Object enter(
				@Advice.This Object state,
				@Advice.Origin("#m") String method) {
			return StartupRuntime.enterConnection(state, method);
		}

		/**
		 * Runs on normal and on throwing exit, so each token from enter is passed back once, with
		 * the failure or null.
		 */
		@Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
		public static void exit(
				@Advice.This Object state,
				@Advice.Enter Object token,
				@Advice.Thrown Throwable failure) {
			StartupRuntime.exitConnection(state, token, failure);
		}
	}

	/**
	 * The long from commandBefore is handed to the exit advice as started.
	 */
	public static final class ConnectionCommand {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static long enter() {
			return StartupRuntime.commandBefore();
		}

		/**
		 * Runs even when FromLua throws, so commandAfter gets the state, the command string, the
		 * value from entry and the failure or null.
		 */
		@Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
		public static void exit(
				@Advice.This Object state,
				@Advice.Argument(0) String value,
				@Advice.Enter long started,
				@Advice.Thrown Throwable failure) {
			StartupRuntime.commandAfter(state, value, started, failure);
		}
	}

	/**
	 * Leaving ConnectToServerState normally counts as a successful handoff; if exit throws, this
	 * advice does not run.
	 */
	public static final class ConnectionExit {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit() {
			StartupRuntime.handoff(true);
		}
	}

	/**
	 * Runs after LoadingQueueState.enter returns normally.
	 */
	public static final class QueueBegin {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit() {
			StartupRuntime.queueBegin();
		}
	}

	/**
	 * The generation is read before onPlaceInQueue runs and given to exit, so the runtime can tell
	 * whether it changed while the game handled the message.
	 */
	public static final class QueuePosition {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static long enter() {
			return StartupRuntime.generation();
		}

		/**
		 * No onThrowable, so the queue place and data are reported only when onPlaceInQueue
		 * returned normally.
		 */
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(
				@Advice.Enter long generation,
				@Advice.Argument(0) int place,
				@Advice.Argument(1) HashMap<?, ?> data) {
			StartupRuntime.queueInformation(generation, place, data);
		}
	}

	/**
	 * Same generation pattern as QueuePosition: read before receiveGameTime, passed to serverTime
	 * after it returns normally.
	 */
	public static final class ServerTime {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static long enter() {
			return StartupRuntime.generation();
		}

		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(
				@Advice.Enter long generation,
				@Advice.This Object state) {
			StartupRuntime.serverTime(state, generation);
		}
	}

	/**
	 * Same pattern again for receiveServerOptions: the generation from entry goes to serverOptions
	 * together with the state.
	 */
	public static final class ServerOptions {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static long enter() {
			return StartupRuntime.generation();
		}

		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(
				@Advice.Enter long generation,
				@Advice.This Object state) {
			StartupRuntime.serverOptions(state, generation);
		}
	}

	/**
	 * Runs after each normal LoadingQueueState.update.
	 */
	public static final class QueueUpdate {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(@Advice.This Object state) {
			StartupRuntime.queueUpdate(state);
		}
	}

	/**
	 * Dynamic typing lets the return value of redirectState, whatever its declared type, be bound
	 * as Object and passed on.
	 */
	public static final class QueueRedirect {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(@Advice.Return(typing = Assigner.Typing.DYNAMIC) Object result) {
			StartupRuntime.queueRedirect(result);
		}
	}

	/**
	 * Applied to render of both MainScreenState and LoadingQueueState; "#t" gives the declaring
	 * type name, so the runtime knows which screen is drawing.
	 */
	public static final class FrameScope {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static String enter(@Advice.Origin("#t") String type) {
			return StartupRuntime.enterFrame(type);
		}

		/**
		 * Runs even when render throws, so the value saved on entry is always restored and nested
		 * frames unwind in order.
		 */
		@Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
		public static void exit(@Advice.Enter String previous) {
			StartupRuntime.exitFrame(previous);
		}
	}

	/**
	 * Called after renderBackground returns normally, so anything the runtime draws lands on top
	 * of the game's background.
	 */
	public static final class Background {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(@Advice.This Object state) {
			StartupRuntime.background(state);
		}
	}

	/**
	 * With skipOn = OnNonDefaultValue, a true from skipElement skips UIElement.render entirely;
	 * false lets it draw.
	 */
	public static final class ElementDraw {
		@Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
		public static boolean enter(@Advice.This Object element) {
			return StartupRuntime.skipElement(element);
		}
	}

	/**
	 * Same skip rule for LoadingQueueUI.render: true means the queue UI is not drawn this frame.
	 */
	public static final class QueueDraw {
		@Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
		public static boolean enter(@Advice.This Object state) {
			return StartupRuntime.skipQueue(state);
		}
	}

	/**
	 * The parameters are boxed Double to match the matcher's takesArgument(1, Double.class);
	 * readOnly = false means each assignment below replaces the argument the game method receives.
	 */
	public static final class ScaledDraw {
		@Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
		public static boolean enter(
				@Advice.This Object element,
				@Advice.Argument(0) Object texture,
				@Advice.Argument(value = 1, readOnly = false) Double x,
				@Advice.Argument(value = 2, readOnly = false) Double y,
				@Advice.Argument(value = 3, readOnly = false) Double width,
				@Advice.Argument(value = 4, readOnly = false) Double height,
				@Advice.Argument(value = 5, readOnly = false) Double red,
				@Advice.Argument(value = 6, readOnly = false) Double green,
				@Advice.Argument(value = 7, readOnly = false) Double blue,
				@Advice.Argument(value = 8, readOnly = false) Double alpha) {
			// NativeWorkshopRows.rect gets the element, the texture and all eight draw values, and
			// its answer decides whether they are rewritten.
			double[] edited = NativeWorkshopRows.rect(
				element,
				texture,
				x,
				y,
				width,
				height,
				red,
				green,
				blue,
				alpha
				);
			// A null result leaves every argument as it was.
			if (edited != null) {
				// An empty result means the draw call is skipped entirely
				if (edited.length == 0) {
					return true;
				}
				// A non-empty result must hold eight values in the order x, y, width, height, red,
				// green, blue, alpha; for example {10, 20, 100, 50, 1, 1, 1, 0.5} moves the draw
				// to 10,20, sizes it 100 by 50 and halves its alpha.
				x = edited[0];
				y = edited[1];
				width = edited[2];
				height = edited[3];
				red = edited[4];
				green = edited[5];
				blue = edited[6];
				alpha = edited[7];
			}
			// Even after rewriting, skipTexture can still skip the draw; returning true here skips
			// the game's DrawTextureScaledColor.
			return StartupRuntime.skipTexture(element, texture, "SCALED");
		}
	}

	/**
	 * Has no skipOn, so DrawText always runs, only with possibly rewritten font, text and x; y and
	 * the colour stay read-only.
	 */
	public static final class RowText {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(
				@Advice.This Object element,
				@Advice.Argument(value = 0, readOnly = false, typing = Assigner.Typing.DYNAMIC) Object font,
				@Advice.Argument(value = 1, readOnly = false) String text,
				@Advice.Argument(value = 2, readOnly = false) double x,
				@Advice.Argument(3) double y,
				@Advice.Argument(4) double red,
				@Advice.Argument(5) double green,
				@Advice.Argument(6) double blue,
				@Advice.Argument(7) double alpha) {
			// NativeWorkshopRows.text gets the original values; a null answer keeps the call as it
			// is.
			Object[] edited = NativeWorkshopRows.text(
				element,
				font,
				text,
				x,
				y,
				red,
				green,
				blue,
				alpha
				);
			if (edited != null) {
				// A non-null result is read as text, then x as a boxed Double that is unboxed into
				// the double parameter, then the font.
				text = (String) edited[0];
				x = (Double) edited[1];
				font = edited[2];
			}
		}
	}

	/**
	 * Skips DrawTextureColor when skipTexture returns true; "COLOR" tells the runtime which draw
	 * method asked.
	 */
	public static final class ColorDraw {
		@Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
		public static boolean enter(
				@Advice.This Object element,
				@Advice.Argument(0) Object texture) {
			return StartupRuntime.skipTexture(element, texture, "COLOR");
		}
	}

	/**
	 * Same check for DrawTextureScaledAspect3, tagged "ASPECT".
	 */
	public static final class AspectDraw {
		@Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
		public static boolean enter(
				@Advice.This Object element,
				@Advice.Argument(0) Object texture) {
			return StartupRuntime.skipTexture(element, texture, "ASPECT");
		}
	}

	/**
	 * Gets the text and position of a DrawTextCentre call; a true result skips that centred text.
	 */
	public static final class TitleDraw {
		@Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class, suppress = Throwable.class)
		public static boolean enter(
				@Advice.This Object element,
				@Advice.Argument(1) String text,
				@Advice.Argument(2) double x,
				@Advice.Argument(3) double y) {
			return StartupRuntime.skipWorkshopTitle(element, text, x, y);
		}
	}

	/**
	 * Called on entry to Core.EndFrameUI with the Core instance, before the game closes the UI
	 * frame.
	 */
	public static final class EndUI {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter(@Advice.This Object core) {
			StartupRuntime.endFrameUI(core);
		}
	}

	/**
	 * Argument 1 of ResetLua is passed as the reason; the context returned goes to the exit
	 * advice.
	 */
	public static final class LuaReload {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static Object enter(@Advice.Argument(1) String reason) {
			return StartupRuntime.luaReloadBegin(reason);
		}

		/**
		 * Runs on normal and throwing exit, so every context from luaReloadBegin reaches
		 * luaReloadEnd with the failure or null.
		 */
		@Advice.OnMethodExit(onThrowable = Throwable.class, suppress = Throwable.class)
		public static void exit(
				@Advice.Enter Object context,
				@Advice.Thrown Throwable failure) {
			StartupRuntime.luaReloadEnd(context, failure);
		}
	}

	/**
	 * Optional arguments bind null when the matched triggerEvent overload has fewer parameters, so
	 * one advice fits every overload whose first parameter is a String.
	 */
	public static final class Event {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static Object enter(
				@Advice.Origin Class<?> manager,
				@Advice.Argument(0) String name,
				@Advice.Argument(value = 1, optional = true) Object first,
				@Advice.Argument(value = 2, optional = true) Object second,
				@Advice.Argument(value = 3, optional = true) Object third,
				@Advice.Argument(value = 4, optional = true) Object fourth) {
			// These three events count as a successful handoff; each branch returns null, so
			// statusAfter on exit gets null.
			if ("OnGoogleAuthRequest".equals(name)
					|| "OnQRReceived".equals(name)
					|| "OnConnected".equals(name)) {
				StartupRuntime.handoff(true);
				return null;
			}
			// Connect failure and disconnect count as a failed handoff.
			if ("OnConnectFailed".equals(name) || "OnDisconnect".equals(name)) {
				StartupRuntime.handoff(false);
				return null;
			}
			// Forwards up to four event arguments; any the overload lacks arrive as null.
			if ("OnServerWorkshopItems".equals(name)) {
				StartupRuntime.workshopEvent(first, second, third, fourth);
				return null;
			}
			// The only branch that returns a token. connectionEvent runs only when the first
			// argument is a String, but statusBefore runs either way.
			if ("OnConnectionStateChanged".equals(name)) {
				if (first instanceof String value) {
					StartupRuntime.connectionEvent(value);
				}
				return StartupRuntime.statusBefore(manager, first, second, third);
			}
			// World loading milestones are reported by event name only.
			if ("OnLoadedTileDefinitions".equals(name)
					|| "OnLoadedMapZones".equals(name)
					|| "OnGameTimeLoaded".equals(name)) {
				StartupRuntime.worldEvent(name);
			}
			return null;
		}

		/**
		 * No onThrowable, so statusAfter runs only when triggerEvent returned normally, with the
		 * token from enter or null.
		 */
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit(@Advice.Enter Object state) {
			StartupRuntime.statusAfter(state);
		}
	}

	/**
	 * Called on entry to Display.swapBuffers, before the frame is shown.
	 */
	public static final class Swap {
		@Advice.OnMethodEnter(suppress = Throwable.class)
		public static void enter() {
			StartupRuntime.beforeSwap();
		}
	}

	/**
	 * Called after each normal return of RenderThread.flushInvokeQueue.
	 */
	public static final class Idle {
		@Advice.OnMethodExit(suppress = Throwable.class)
		public static void exit() {
			StartupRuntime.idle();
		}
	}
}
