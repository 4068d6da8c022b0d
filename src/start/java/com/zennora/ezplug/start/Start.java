package com.zennora.ezplug.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.CloudServer;

/**
 * The start: runs the cloud stand-in on 127.0.0.1, points the app at it and starts the launcher activity on
 * the Robolectric phone; then does the steps given in -Dsteps ("type id text; tap id-or-text; back; wait ms;
 * screen; shot name"), prints the screen's texts and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String seed = System.getProperty("seed", "stubs/cloud/seed.json");
        CloudServer cloud = CloudServer.start(0, seed.isEmpty() ? null : new File(seed));
        System.setProperty("ezplug.server", "http://127.0.0.1:" + cloud.port());
        try {
            Phone phone = Phone.launch();
            String toast = phone.toast();
            for (String step : System.getProperty("steps", "").split(";")) {
                String[] words = step.trim().split(" ", 3);
                switch (words[0]) {
                    case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "tap": phone.tap(step.trim().substring(4)); break;
                    case "back": phone.back(); break;
                    case "wait": phone.settle(Long.parseLong(words[1])); break;
                    case "screen": System.out.println(phone.screen()); break;
                    case "shot": System.out.println("saved " + phone.save(new File("target/" + words[1] + ".png"))); break;
                    case "": continue;
                    default: throw new IllegalArgumentException("Unknown step: " + step);
                }
                System.out.println("> " + step.trim());
                if (phone.toast() != null && !phone.toast().equals(toast)) {
                    toast = phone.toast();
                    System.out.println("  toast: " + toast);
                }
            }
            System.out.println(phone.screen());
            System.out.println("saved " + phone.save(new File("target/screen.png")));
        } finally {
            cloud.stop();
        }
    }
}
