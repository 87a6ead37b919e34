package velrelin.ru.mydating_c4;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Surefire's run listener: when nothing answers on port 443, starts the stub server
 * (stubs/server) as a separate process for the test run, waits until it answers, and stops it
 * at the end. A server that was already running is left alone.
 */
public class StubServerListener extends RunListener {
    private static Process server;

    @Override
    public void testRunStarted(Description description) throws Exception {
        if (answers())
            return;
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StubServer.java", "target/tls/server.p12", "443")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/stub-server.log"))
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 600 && !answers(); i++)
            Thread.sleep(100);
    }

    @Override
    public void testRunFinished(Result result) {
        if (server != null)
            server.destroy();
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
