package eu.dravidex.attachmentbackup.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.function.BooleanSupplier;

/**
 * The tests' IMAPS host: GreenMail on 127.0.0.1:3993; OTHER_PORT serves a second account's host or
 * nothing. Its key pair is made at build time and trusted through the JVM's trust store settings
 * (see pom.xml).
 */
final class MailServer {
    static final String HOST = "127.0.0.1";
    static final String PORT = "3993";
    static final String OTHER_PORT = "3994";

    private MailServer() {
    }

    static GreenMail start() {
        return start(PORT);
    }

    static GreenMail start(String port) {
        GreenMail greenMail = new GreenMail(new ServerSetup(Integer.parseInt(port), HOST, ServerSetup.PROTOCOL_IMAPS));
        greenMail.start();
        return greenMail;
    }

    /** Runs the main looper until the condition holds, while background work goes on, and once after. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // What the background work handed to the main thread before the condition held runs too.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
