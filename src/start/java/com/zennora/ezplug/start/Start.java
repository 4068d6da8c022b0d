package com.zennora.ezplug.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import com.zennora.ezplug.network.WPAPI;

import standin.CloudServer;
import standin.HomeDevice;
import standin.GlassPlusDevice;
import standin.LegacyPlug;

/**
 * The start: runs the cloud stand-in on 127.0.0.1, points the app at it and starts the launcher activity on
 * the Robolectric phone; then does the steps given in -Dsteps ("type id text; tap id-or-text; swipe part text;
 * tap id in row-text; tick row-text; pull id-or-text; back; allow; scan ssid bssid; wifi ssid; photo file; wait ms; screen; shot name"), or, with -Dsteps=@file, the lines written to that file while it runs, up to "quit"
 * (the screen is printed after each, with the toasts shown and the intents handed to other apps in each step);
 * prints the screen's texts and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String seed = System.getProperty("seed", "stubs/cloud/seed.json");
        CloudServer cloud = CloudServer.start(0, seed.isEmpty() ? null : new File(seed));
        System.setProperty("ezplug.server", "http://127.0.0.1:" + cloud.port());
        HomeDevice home = null;
        try {
            home = HomeDevice.start(cloud);
        } catch (IOException e) {
            System.out.println("no HOME device stand-in: " + e.getMessage());
        }
        LegacyPlug plug = LegacyPlug.start(WPAPI.DEVICE_ADDRESS, WPAPI.DEVICE_PORT, 0, "1.0.4");
        GlassPlusDevice glass = GlassPlusDevice.start(50000, new byte[] {0x5c, (byte) 0xcf, 0x7f, 0x12, 0x34, 0x56}, 2);
        try {
            Phone phone = Phone.launch();
            String steps = System.getProperty("steps", "");
            boolean typed = steps.startsWith("@");
            Iterator<String> next = typed ? follow(new File(steps.substring(1))) : Arrays.asList(steps.split(";")).iterator();
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            int toastsSeen = toasts.size();
            int outsideSeen = phone.outside.size();
            if (typed) System.out.println(phone.screen());
            while (next.hasNext()) {
                String step = next.next().trim();
                if (step.isEmpty()) continue;
                System.out.println("> " + step);
                run(phone, step);
                for (Intent sent : phone.outside.subList(outsideSeen, phone.outside.size())) {
                    System.out.println("  opened outside: " + sent.getAction() + (sent.getData() == null ? "" : " " + sent.getData()));
                }
                for (Toast toast : toasts.subList(toastsSeen, toasts.size())) {
                    System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
                }
                outsideSeen = phone.outside.size();
                toastsSeen = toasts.size();
                if (typed) System.out.println(phone.screen());
            }
            System.out.println(phone.screen());
            System.out.println("saved " + phone.save(new File("target/screen.png")));
        } finally {
            if (home != null) home.stop();
            plug.stop();
            glass.stop();
            cloud.stop();
        }
    }

    /** The lines of a file as they are written, up to "quit". */
    private static Iterator<String> follow(final File file) throws IOException {
        file.createNewFile();
        final BufferedReader reader = new BufferedReader(new FileReader(file));
        return new Iterator<String>() {
            String line;

            @Override
            public boolean hasNext() {
                try {
                    while (line == null) {
                        line = reader.readLine();
                        if (line == null) Thread.sleep(200);
                    }
                } catch (IOException | InterruptedException e) {
                    return false;
                }
                return !line.trim().equals("quit");
            }

            @Override
            public String next() {
                String step = line;
                line = null;
                return step;
            }
        };
    }

    private static void run(Phone phone, String step) throws IOException {
        String[] words = step.split(" ", 3);
        switch (words[0]) {
            case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
            case "tap": phone.tap(step.substring(4)); break;
            case "swipe": phone.swipe(words[2], Float.parseFloat(words[1])); break;
            case "tick": phone.tick(step.substring(5)); break;
            case "pull": phone.pull(step.substring(5)); break;
            case "back": phone.back(); break;
            case "allow": phone.allow(); break;
            case "scan": Wifi.inRange(words[1], words[2]); break;
            case "wifi": phone.wifi(step.substring(5)); break;
            case "photo": phone.photo(Files.readAllBytes(Paths.get(step.substring(6)))); break;
            case "wait": phone.settle(Long.parseLong(words[1])); break;
            case "screen": System.out.println(phone.screen()); break;
            case "shot": System.out.println("saved " + phone.save(new File("target/" + words[1] + ".png"))); break;
            default: System.out.println("  unknown step (type, tap, swipe, tick, pull, back, allow, scan, wifi, photo, wait, screen, shot)");
        }
    }
}
