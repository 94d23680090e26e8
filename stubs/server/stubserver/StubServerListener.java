package stubserver;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Stands for the servers' uptime during `mvn test`: surefire's JUnit listener (pom, surefire
 * property "listener") starts the stub server before the tests, in a JVM of its own, and stops
 * it after. If another stub server holds the ports, the tests use that one.
 */
public class StubServerListener extends RunListener {

    private Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        server = StubServer.launch();
    }

    @Override
    public void testRunFinished(Result result) throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }
}
