// Part of the stand-in servers (account, diagnostic upload, update, speed test): the plain-HTTP server on
// the loopback interface that each of them runs on, with its daemon threads.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A loopback HTTP server: the subclass adds its contexts; start(), stop(), port(), url(). */
public abstract class LoopbackServer<T extends LoopbackServer<T>> {
    public final HttpServer server;
    public final ExecutorService executor;

    /** Port 0 picks a free port. */
    protected LoopbackServer(int port, String threadName) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
    }

    @SuppressWarnings("unchecked")
    public T start() {
        server.start();
        return (T) this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base address of the server, e.g. http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }
}
