/*
 * Stand-in for an Android TV and its remote (not a device): starts the YouTube Music stand-in on a
 * free port, then runs the real MainActivity under Robolectric (TvSession) and presses the keys
 * given on the command line: up, down, left, right, ok, back, text:WORDS, wait, restart.
 * Usage: ./tv [--png FILE] KEY...
 */
package tv;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.ArrayList;
import java.util.List;

import ytmusic.YtMusicServer;

public final class Tv {
    public static void main(String[] args) throws Exception {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--png") && i + 1 < args.length) System.setProperty("tv.png", args[++i]);
            else keys.add(args[i]);
        }
        YtMusicServer server = YtMusicServer.start(0);
        System.setProperty("youtube.stub", server.address());
        System.setProperty("tv.keys", String.join("\n", keys));
        Result result = new JUnitCore().run(TvSession.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
