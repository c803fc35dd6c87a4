package org.lannefen.journal;

import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpsServer;

import journalserver.JournalServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches MainActivity in Robolectric, then sends each line of the calls file named by
 * -Dcalls ("method {json data}") to the Echo plugin, as the web layer does, and prints each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Started first and stopped in finally, so port 3007 is freed even if a call throws.
        HttpsServer journalServer = JournalServer.start();
        try {
            MainActivity activity = AppHost.launch();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                // Splits at the first whitespace: initDownload {"path":"a.pdf"} gives method and
                // JSON; blank lines are skipped, and a bare method gets {}.
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty()) {
                    continue;
                }
                PluginCall call = activity.call("Echo", parts[0], new JSONObject(parts.length > 1 ? parts[1] : "{}"));
                System.out.println(parts[0] + ": " + (call.getErrorMessage() != null ? "rejected: " + call.getErrorMessage()
                        : call.getResult() != null ? "resolved: " + call.getResult() : "waits for Android's answer"));
            }
        } finally {
            journalServer.stop(0);
        }
    }
}
