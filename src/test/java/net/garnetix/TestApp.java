package net.garnetix;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * What the tests share: the server stand-in on the port of the app's setting, and waiting for
 * answers that OkHttp delivers from its own threads.
 */
public final class TestApp {

    private TestApp() {
    }

    public static HttpServer startServer() throws IOException {
        return ApiServer.start(Uri.parse(Garnetix.getStr(R.string.server_url)).getPort());
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
