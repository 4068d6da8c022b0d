/*
 * Base class for the test classes: before each test it tees System.out into a buffer, starts
 * CloudServer on a free port from the seed file, points ezplug.server at it and clears the static
 * session token. After each test it stops the server and restores the console. Subclasses use
 * prefs to check saved values, logIn to reach the main screen, and mailedCode to read verification
 * codes the server printed.
 */
package com.zennora.ezplug;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennora.ezplug.network.WPAPI;
import com.zennora.ezplug.start.Phone;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CloudServer;

/** The app on the Robolectric phone against a fresh cloud stand-in seeded from stubs/cloud/seed.json. */
public abstract class AppRun {
    protected CloudServer cloud;
    private final ByteArrayOutputStream cloudOutput = new ByteArrayOutputStream();
    private PrintStream console;

    @Before
    public void startCloud() throws IOException {
        // The real console is kept so it can be restored after the test, and it still receives
        // every byte through the tee.
        console = System.out;
        // Autoflush is on, so the printed codes reach cloudOutput as each line ends.
        System.setOut(new PrintStream(new TeeStream(console, cloudOutput), true));
        cloud = CloudServer.start(0, new File("stubs/cloud/seed.json"));
        // Port 0 in start lets the server bind a free port; the URL is built from the port it
        // actually got.
        System.setProperty("ezplug.server", "http://127.0.0.1:" + cloud.port());
        // The static token outlives a test within the same JVM, so it is cleared to stop one
        // test's login leaking into the next.
        WPAPI.SESSION_TOKEN = "";
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.setOut(console);
    }

    protected SharedPreferences prefs() {
        // This named preferences file holds consent, the saved credentials, the token and flags
        // such as fingerprintEnabled, as the tests read them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.zennora.ezplug.prefs", Context.MODE_PRIVATE);
    }

    /** Starts the app with the consent given earlier and logs in as the seeded user. */
    protected Phone logIn() {
        prefs().edit().putBoolean("gdpr_accepted", true).apply();
        return Phone.launch().type("loginUsername", "demo@example.com").type("loginPassword", "secret").tap("loginButton");
    }

    /** The last code the cloud would have e-mailed. */
    protected String mailedCode() {
        // Scans all output captured so far and keeps the last match. For example, lines ending ":
        // 123456" and later ": 654321" give "654321". With no match the result is null.
        Matcher matcher = Pattern.compile("verification code for .*: (\\d+)").matcher(cloudOutput.toString());
        String code = null;
        while (matcher.find()) code = matcher.group(1);
        return code;
    }

    /**
     * Sends each byte to both streams. Only the one-byte write is overridden, so array writes
     * reach it through OutputStream's per-byte default.
     */
    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream one;
        private final java.io.OutputStream two;

        TeeStream(java.io.OutputStream one, java.io.OutputStream two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public void write(int b) throws IOException {
            one.write(b);
            two.write(b);
        }
    }
}
