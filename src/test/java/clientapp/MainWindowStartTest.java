package clientapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.ServerProcess;

import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The client's start as its README gives it: in a fresh copy of its folder, on an X display of its own, against a
 * running server. The licence is accepted, admin / 5492 logs in and the device list shows the server's device.
 */
class MainWindowStartTest {

    private static final String IMEI = "860000000000002";

    @Test
    void startsAcceptsTheLicenceLogsInAndShowsTheDevices() throws Exception {
        ServerProcess server = new ServerProcess().start(
                "INSERT INTO devices (imei, IPs, ports, password, description) VALUES ('" + IMEI + "', '127.0.0.1', '5100', '1234', 'Boiler room');",
                "INSERT INTO deviceHistory (date, action, imei) VALUES (0, 0, '" + IMEI + "');");
        try {
            File dir = clientFolder("target/client", server.clientPort);
            String out = runClient(dir, MainWindowStartTest.class, 120, System.getenv("PATH"));
            assertTrue(out.contains("DEVICES 1 " + IMEI + " Boiler room"), out);
            assertTrue(new File(dir, "serv/license.ini").exists());
        } finally {
            server.stop();
        }
    }

    /** The client's own process, in its folder: the program's main, then its window is worked as a user works it. */
    public static void main(String[] args) throws Exception {
        MainWindow.main(args);
        acceptLicenceAndLogIn();
        waitFor(() -> MainWindow.devicesTable.getRowCount() > 0 ? true : null);
        System.out.println("DEVICES " + MainWindow.devicesTable.getRowCount() + " "
                + MainWindow.devicesTable.getValueAt(0, 0) + " " + MainWindow.devicesTable.getValueAt(0, 1));
        System.exit(0);
    }

    /** The licence accepted and admin / 5492 logged in, as a new user does it in the window. */
    static void acceptLicenceAndLogIn() throws Exception {
        // the licence: the box is ticked, then the accept button
        JDialog licence = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
                    return (JDialog) w;
                }
            }
            return null;
        });
        click(licence, MainWindow.language[234]);
        click(licence, MainWindow.language[235]);

        // the login panel: name, password, then the enter button whenever it is enabled, until the panel goes
        waitFor(() -> MainWindow.mw != null && MainWindow.mw.isShowing() && MainWindow.loginPanel.isShowing() ? true : null);
        List<JTextField> fields = DialogsTest.all(MainWindow.loginPanel, JTextField.class);
        SwingUtilities.invokeAndWait(() -> {
            for (JTextField f : fields) {
                if (f.isShowing()) {
                    f.setText(f instanceof JPasswordField ? "5492" : "admin");
                }
            }
        });
        enter();
    }

    /** The enter button of the login panel, whenever it is enabled, until the panel goes */
    static void enter() throws Exception {
        waitFor(() -> {
            if (MainWindow.loginPanel.isShowing()) {
                SwingUtilities.invokeLater(() -> MainWindow.enterButton.doClick(0));
                return null;
            }
            return true;
        });
    }

    private static void click(Container window, String text) throws Exception {
        List<AbstractButton> all = DialogsTest.all(window, AbstractButton.class);
        AbstractButton button = waitFor(() -> all.stream()
                .filter(b -> text.equals(b.getText()) && b.isEnabled()).findFirst().orElse(null));
        SwingUtilities.invokeAndWait(button::doClick);
    }

    static <T> T waitFor(Supplier<T> found) throws InterruptedException, IOException {
        for (int i = 0; i < 600; i++) {
            T t = found.get();
            if (t != null) {
                return t;
            }
            Thread.sleep(100);
        }
        System.out.println("not found in 60 s");
        System.exit(1);
        return null;
    }

    /**
     * The client's own process, in its folder on an X display of its own: the main of the given test class with its
     * arguments and PATH. When it has finished, what it printed.
     */
    static String runClient(File dir, Class<?> main, int seconds, String path, String... args) throws Exception {
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1400x900x24").start();
        Process client = null;
        try {
            String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), main.getName()));
            command.addAll(List.of(args));
            File out = new File("target/" + dir.getName() + ".out");
            ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(out);
            pb.environment().put("DISPLAY", ":" + display);
            pb.environment().put("PATH", path);
            client = pb.start();
            assertTrue(client.waitFor(seconds, TimeUnit.SECONDS), "the client did not finish");
            String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
            assertEquals(0, client.exitValue(), text);
            return text;
        } finally {
            if (client != null) {
                client.destroyForcibly();
            }
            xvfb.destroy();
        }
    }

    /** A fresh working folder of the client with its data files, set to the server's client port */
    static File clientFolder(String path, int clientPort) throws IOException {
        File dir = new File(path);
        FileUtils.deleteDirectory(dir);
        for (String data : new String[]{"lang", "pic", "sms", "license"}) {
            FileUtils.copyDirectory(new File("001_clientapp", data), new File(dir, data));
        }
        FileUtils.copyFile(new File("001_clientapp/serv/columns.ini"), new File(dir, "serv/columns.ini"));
        Files.write(new File(dir, "serv/serverclient.ini").toPath(), List.of("127.0.0.1", String.valueOf(clientPort), "5"));
        return dir;
    }
}
