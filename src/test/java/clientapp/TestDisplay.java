package clientapp;

import java.io.File;
import java.nio.file.Files;

/**
 * The X display the client's windows open on in tests: surefire gives the forked JVM DISPLAY=:97 (pom.xml),
 * and Xvfb is started on it here when no X server serves it yet
 */
final class TestDisplay {

    private static Process xvfb;

    private TestDisplay() {
    }

    static synchronized void start() throws Exception {
        String display = System.getenv("DISPLAY");
        String number = display.substring(display.indexOf(':') + 1);
        File socket = new File("/tmp/.X11-unix/X" + number);
        // a killed Xvfb leaves its socket and lock behind: only a live server's lock counts
        File lock = new File("/tmp/.X" + number + "-lock");
        if (xvfb != null || lock.exists() && ProcessHandle.of(Long.parseLong(
                new String(Files.readAllBytes(lock.toPath())).trim())).isPresent()) {
            return;
        }
        socket.delete();
        // -terminate: the server ends when its last client, this JVM, goes away
        xvfb = new ProcessBuilder("Xvfb", display, "-screen", "0", "1280x1024x24", "-nolisten", "tcp", "-terminate")
                .redirectErrorStream(true).redirectOutput(new File("target/xvfb.log")).start();
        for (int i = 0; i < 100 && !socket.exists(); i++) {
            Thread.sleep(100);
        }
    }
}
