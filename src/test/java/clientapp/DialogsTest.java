package clientapp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import channelserver.Command;
import channelserver.Device;

import comport.PDU;

import gui.ButtonColumn;
import gui.ChangeDialog;
import gui.CommandsReportDialog;
import gui.RawSmsDialog;
import gui.SavePassDialog;
import gui.SendCommandDialog;
import gui.SetComProgress;
import gui.SmsAtmDialog;
import gui.UpdDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import reports.CommandReportEntry;

import utils.ServerSettings;

/**
 * The dialogs the device list opens, each opened as the client opens it for the selected device,
 * filled in and confirmed; what they hand on is read from the client's task queues
 */
class DialogsTest {

    private static final String IMEI = "123456789012345";
    private static final String PHONE = "+79001234567";
    private static JFrame frame;

    @BeforeAll
    static void showClient() throws Exception {
        TestDisplay.start();
        for (int i = 0; i < MainWindow.language.length; i++) {
            MainWindow.language[i] = "L" + i;
        }
        MainWindow.user_name = "admin";
        MainWindow.serverSettings = new ServerSettings(true, "10.0.0.1", 4000, 4100, System.currentTimeMillis(), false);
        MainWindow.devicesTable = new JTable(new DeviceTableModel());
        MainWindow.newDevsTable = new JTable(new NewDevsTableModel(new ArrayList<>()));
        frame = new JFrame();
    }

    @BeforeEach
    void selectDevice() throws Exception {
        DeviceTableModel.devices.add(new Device(("imei=" + IMEI + "~description=Pump 1~ip=10.0.0.1~port=4001~phone1=" + PHONE
                + "~phone2=~sim=1~devType=ATM21~encProt=3").split("~")));
        SwingUtilities.invokeAndWait(() -> {
            ((DeviceTableModel) MainWindow.devicesTable.getModel()).fireTableDataChanged();
            MainWindow.devicesTable.setRowSelectionInterval(0, 0);
        });
        lastTask(DBHelper.class);
        lastTask(HostConnection.class);
    }

    @AfterEach
    void forgetDevice() {
        DeviceTableModel.devices.clear();
        ParseFiles.deleteServicePass(new String[]{IMEI});
    }

    @Test
    void editDeviceMovesItToAFreeComPairAsTc65() throws Exception {
        ChangeDialog.setComPairs(new int[]{5, 6, 7, 8});
        ChangeDialog dialog = new ChangeDialog(frame, false);
        dialog.setVisible(true);
        for (int i = 0; i < 50 && all(dialog, JComboBox.class).stream().noneMatch(b -> b.getItemCount() == 2); i++) {
            Thread.sleep(100); // the free pairs are filled in from the server's answer
        }
        SwingUtilities.invokeAndWait(() -> {
            click(dialog, "L224");
            combo(dialog, "COM5 (6)").setSelectedItem("COM7 (8)");
            combo(dialog, "ATM21").setSelectedItem("L189");
            field(dialog, PHONE).setText("+79007654321");
            click(dialog, "L202");
        });
        DBHelper.EditDeviceTask task = (DBHelper.EditDeviceTask) lastTask(DBHelper.class);
        assertEquals("COM7 (8)", task.newDev.getAddress().toString());
        assertEquals("+79007654321", task.newDev.getPhone1());
        assertEquals("TC65", task.newDev.getDevType());
        assertEquals("Pump 1", task.newDev.getDescription());
        assertFalse(task.passChanged);
        dialog.dispose();
    }

    @Test
    void sendCommandAsksTheBalanceByUssdWithTheTypedPassword() throws Exception {
        ArrayList<String> protocols = new ArrayList<>(List.of("3"));
        SendCommandDialog dialog = new SendCommandDialog(frame, false, protocols);
        dialog.setVisible(true);
        SwingUtilities.invokeAndWait(() -> {
            combo(dialog, "L336").setSelectedItem("L369");
            field(dialog, "").setText("*100#");
            ((JTextComponent) find(dialog, javax.swing.JPasswordField.class)).setText("1234");
            click(dialog, "L238");
            click(dialog, "L273");
        });
        DBHelper.InsCommandsToSend task = (DBHelper.InsCommandsToSend) lastTask(DBHelper.class);
        assertEquals("$ussd=*100#\r", new String(task.command, StandardCharsets.US_ASCII));
        assertEquals(Command.USSDID, task.commandId);
        assertTrue(task.needPass);
        assertArrayEquals(new String[]{IMEI, "1234", "Pump 1", "3"}, task.imPass.get(0));
        assertEquals("1234", ParseFiles.getServicePass(new String[]{IMEI})[0]);
    }

    @Test
    void smsCommandGoesToThePhoneOfTheSelectedDevice() throws Exception {
        HashMap<String, String[]> sms = new HashMap<>();
        sms.put("[01]", new String[]{"1234$reboot", "Reboot", "Restarts the modem"});
        sms.put("[02]", new String[]{"1234$csq?", "Signal", "Asks the signal level"});
        SmsAtmDialog dialog = new SmsAtmDialog(frame, false, sms);
        dialog.setLanguage(MainWindow.language, sms);
        dialog.setVisible(true);
        SwingUtilities.invokeAndWait(() -> {
            combo(dialog, "Reboot").setSelectedItem("Signal");
            click(dialog, "L273");
        });
        HostConnection.SMSDevicesThread task = (HostConnection.SMSDevicesThread) lastTask(HostConnection.class);
        assertEquals(List.of(PHONE), task.numbers);
        assertEquals("1234$csq?", task.sms);
        assertFalse(task.row);
    }

    @Test
    void tc65FirmwareGoesByOtapSmsToThePhoneWithTheOtapPassword() throws Exception {
        DeviceTableModel.devices.set(0, new Device(("imei=" + IMEI + "~description=Pump 1~phone1=79001234567~phone2="
                + "~otap=7777~devType=TC65").split("~")));
        UpdDialog dialog = new UpdDialog(frame, false);
        dialog.setLanguage(MainWindow.language);
        dialog.setVisible(true);
        SwingUtilities.invokeAndWait(() -> {
            all(dialog, javax.swing.JTextField.class).forEach(f -> f.setText("x"));
            click(dialog, "L103");
        });
        HostConnection.PDUSMSDevicesThread task = (HostConnection.PDUSMSDevicesThread) lastTask(HostConnection.class);
        String[] otap = PDU.makeOTAPMessages("7777", "x", "x", "x", "x", "x", "x");
        assertEquals(otap.length, task.sms.size());
        assertEquals(PDU.encodePDU(otap[0], "79001234567"), task.sms.get(0));
        assertTrue(task.sms.get(0).startsWith("0011000B919700214365F7"), task.sms.get(0));
    }

    @Test
    void rawSmsGoesAsTypedToTheListedNumbers() throws Exception {
        RawSmsDialog dialog = new RawSmsDialog(frame, false);
        dialog.setVisible(true);
        SwingUtilities.invokeAndWait(() -> {
            field(dialog, PHONE).setText(PHONE + ", +79007654321");
            ((JTextComponent) find(dialog, javax.swing.JTextArea.class)).setText("Hello");
            click(dialog, "L273");
        });
        HostConnection.SMSDevicesThread task = (HostConnection.SMSDevicesThread) lastTask(HostConnection.class);
        assertEquals(List.of(PHONE, "+79007654321"), task.numbers);
        assertEquals("Hello", task.sms);
        assertTrue(task.row);
        assertFalse(dialog.isVisible());
    }

    @Test
    void savedServicePasswordIsKeptThenForgotten() throws Exception {
        SavePassDialog dialog = new SavePassDialog(frame, false);
        dialog.setVisible(true);
        SwingUtilities.invokeAndWait(() -> {
            find(dialog, JTable.class).setValueAt(true, 0, 2);
            ((JTextComponent) find(dialog, javax.swing.JPasswordField.class)).setText("1234");
            click(dialog, "L210");
        });
        assertEquals("1234", ParseFiles.getServicePass(new String[]{IMEI})[0]);

        dialog.setVisible(true);
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(true, find(dialog, JTable.class).getValueAt(0, 2));
            find(dialog, JTable.class).setValueAt(false, 0, 2);
            click(dialog, "L210");
        });
        assertNull(ParseFiles.getServicePass(new String[]{IMEI})[0]);
    }

    @Test
    void settingsProgressCountsTheDevicesRead() throws Exception {
        ArrayList<String[]> rows = new ArrayList<>();
        rows.add(new String[]{IMEI, "Pump 1", "L326", ""});
        SetComProgress progress = new SetComProgress(rows);
        ArrayList<String[]> more = new ArrayList<>();
        more.add(new String[]{"223456789012345", "Pump 2", "L326", ""});
        progress.addData(more);
        progress.updState(IMEI, "L327", "/tmp/" + IMEI + ".atm2", true);
        assertEquals(1, progress.getCompleteCount());
        assertEquals(2, progress.getAllCount());
        assertEquals("L328 1/2", progress.getTitle());
        assertEquals("/tmp/" + IMEI + ".atm2", find(progress, JTable.class).getValueAt(0, 3));
        progress.dispose();
    }

    @Test
    void sentCommandsWindowTakesTheAnswersInPlaceOfTheQueuedCommands() throws Exception {
        long now = System.currentTimeMillis();
        ArrayList<CommandReportEntry> sent = new ArrayList<>();
        sent.add(new CommandReportEntry(0, Command.CSQID, new byte[]{'@', 1}, 0, new byte[0], false, 7, 0, now, IMEI, "Pump 1", "3"));
        sent.add(new CommandReportEntry(0, Command.USSDID, "$ussd=*100#\r".getBytes(), 0, new byte[0], false, 8, 0, now, IMEI, "Pump 1", "3"));
        SwingUtilities.invokeAndWait(() -> {
            MainWindow.crd = new CommandsReportDialog(-1, sent);
            ArrayList<CommandReportEntry> answered = new ArrayList<>();
            answered.add(new CommandReportEntry(now, Command.CSQID, new byte[]{'@', 1}, now, new byte[]{21}, false, 7, 1, now, IMEI, "Pump 1", "3"));
            MainWindow.crd.addData(answered);
        });
        assertEquals(2, MainWindow.crd.getAllCount());
        assertEquals(1, MainWindow.crd.getCompleteCount());
        assertEquals("L386 1(2)", MainWindow.crd.getTitle());
        assertEquals("21", find(MainWindow.crd, JTable.class).getValueAt(0, 5));
        SwingUtilities.invokeAndWait(() -> MainWindow.crd.dispose());
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(MainWindow.crd);
    }

    @Test
    void approveButtonHandsOnTheModelRow() throws Exception {
        JTable table = new JTable(new DefaultTableModel(new Object[][]{{"1", "L180"}, {"2", "L180"}}, new Object[]{"imei", "add"}));
        String[] row = {null};
        new ButtonColumn(table, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                row[0] = e.getActionCommand();
            }
        }, 1, true);
        SwingUtilities.invokeAndWait(() -> {
            table.editCellAt(1, 1);
            ((AbstractButton) table.getEditorComponent()).doClick();
        });
        assertEquals("1", row[0]);
        assertFalse(table.isEditing());
    }

    /** Takes the last task the client queued for the server and empties the queue */
    private static Object lastTask(Class<?> client) throws Exception {
        Field field = client.getDeclaredField("tasks");
        field.setAccessible(true);
        Queue<?> tasks = (Queue<?>) field.get(null);
        Object last = null;
        for (Object task : tasks) {
            last = task;
        }
        tasks.clear();
        return last;
    }

    private static void click(Container window, String text) {
        for (AbstractButton button : all(window, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                button.doClick();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static JComboBox<?> combo(Container window, String selected) {
        for (JComboBox<?> box : all(window, JComboBox.class)) {
            if (selected.equals(String.valueOf(box.getSelectedItem()))) {
                return box;
            }
        }
        throw new AssertionError("no list showing " + selected);
    }

    private static JTextComponent field(Container window, String text) {
        for (javax.swing.JTextField field : all(window, javax.swing.JTextField.class)) {
            if (!(field instanceof javax.swing.JPasswordField) && field.isShowing() && text.equals(field.getText())) {
                return field;
            }
        }
        throw new AssertionError("no field showing '" + text + "'");
    }

    private static <T> T find(Container window, Class<T> type) {
        return all(window, type).get(0);
    }

    static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }
}
