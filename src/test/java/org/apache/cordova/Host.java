package org.apache.cordova;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;

public final class Host {
    private Host() {}

    public static CordovaPlugin plugin(CordovaActivity activity, String service) {
        return activity.appView.getPluginManager().getPlugin(service);
    }

    public static PluginResult run(CordovaPlugin plugin, String action, JSONArray args) throws Exception {
        Recorder recorder = new Recorder(plugin.webView);
        plugin.execute(action, args, recorder);
        // Only the first result is returned; any later ones stay queued in this recorder and are
        // dropped with it.
        return recorder.next();
    }

    /** Starts the app server stand-in as the README says; answers its base URL. */
    public static String startAppServer(File dataDir, java.util.List<Process> started) throws Exception {
        int port;
        // Port 0 makes the system choose a free port. The socket is closed again so that the child
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Starts the single source file with the launcher of the running JVM; the path is resolved
        // against the working directory.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/AppServer.java", port + "", dataDir.getPath()).redirectErrorStream(true).start();
        started.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This blocks until the server's first line appears. The server prints it only after
        // start(), so the returned URL is already listening.
        String line = out.readLine();
        if (line == null || !line.startsWith("App server stand-in")) throw new AssertionError("app server: " + line);
        // Keeps draining the child's merged output so it never stalls on a full pipe. The read
        // error that comes when the stream is closed is ignored.
        new Thread(() -> {
            try {
                out.lines().forEach(System.out::println);
            } catch (java.io.UncheckedIOException stopped) {
            }
        }).start();
        return "http://127.0.0.1:" + port + "/";
    }

    /** Polls until done, failing after 10 s. */
    public static void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // A condition that stays false is checked about every 50 ms, roughly 200 times, before the
        // AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() >= end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    public static class Recorder extends CallbackContext {
        public final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Recorder(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Queues the result instead of passing it to a web view, so that next can hand it to
            // the test.
            results.add(result);
        }

        public PluginResult next() throws InterruptedException {
            PluginResult result = results.poll(10, TimeUnit.SECONDS);
            if (result == null) throw new AssertionError("no plugin result within 10 s");
            return result;
        }
    }
}
