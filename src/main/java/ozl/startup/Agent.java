/*
 * Java agent entry point: premain resolves the agent's own jar and the working directory and
 * passes them, with the current time in seconds, to Session.read. Only a non-null session starts
 * StartupRuntime, installs the hooks and prints the notice.
 */
package ozl.startup;

import java.lang.instrument.Instrumentation;
import java.nio.file.Path;

/** Java agent entry point that starts the startup component when a session is present. */
public final class Agent {
    public static void premain(String arguments, Instrumentation instrumentation) {
        try {
            Path jar = Path.of(Agent.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Session session = Session.read(jar, Path.of(System.getProperty("user.dir")), System.currentTimeMillis() / 1000L);
            if (session != null) {
                StartupRuntime.begin(session);
                Hooks.install(instrumentation);
                System.out.println("[OZL-STARTUP-JAVA] component active");
            }
        } catch (Throwable error) {
            // Any throwable from the steps above, including a failed jar lookup, goes to
            // StartupRuntime.failed rather than escaping premain.
            StartupRuntime.failed(error);
        }
    }
}
