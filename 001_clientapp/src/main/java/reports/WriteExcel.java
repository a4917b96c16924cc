/*
 * Exports report data into single-sheet Excel workbooks using the jxl library. Each public write
 * method opens a workbook at the path given earlier to setOutputFile and names its sheet from the
 * shared language table. It then writes a bold header row through createLabel, fills the data rows
 * from row 1 down through a report-specific content method, and writes and closes the file.
 * createLabel also builds the two cell formats that every later cell write reads, so headers must
 * be written before content.
 */
package reports;

import channelserver.Device;

import clientapp.GPRSTableModel;
import clientapp.MainWindow;
import clientapp.RemoteReportTableModel;

import enums.StandardError;

import gui.DeliveryPanel;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class WriteExcel {

    /**
     * Plain 11-point Times format with thin borders and wrapping, used for every data cell; it is
     * rebuilt on each createLabel call.
     */
    private WritableCellFormat times;
    /**
     * Bold 13-point Times format with medium borders, used only for header captions.
     */
    private WritableCellFormat timesBold;
    /**
     * Target path for the next workbook; it must be set through setOutputFile before any write
     * method, since new File(null) throws NullPointerException.
     */
    private String inputFile;

    public WriteExcel() {
    }
    /**
     * Date format shared with the remote report table, so exported timestamps read the same as on
     * screen.
     */
    private static final DateFormat dt = RemoteReportTableModel.df;

    public void setOutputFile(String inputFile) {
        this.inputFile = inputFile;
    }

    /**
     * Headers come from the model itself, and the body repeats the model's grid one row lower to
     * leave row 0 for the captions.
     */
    public void writeCommandReport(GeneralTableModel tableModel) throws IOException, WriteException {
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(Locale.getDefault());
        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        // The sheet is created at index 0 and then fetched back by that index, so both calls refer
        // to the same single sheet.
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        createLabel(excelSheet, tableModel.getHeaders());
        createCommandReportContent(excelSheet, tableModel);

        workbook.write();
        workbook.close();
    }

    public void writeDevicesReport(ArrayList<DevicesReportEntry> entries) throws IOException, WriteException {
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(Locale.getDefault());
        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        // Each replaceAll swaps every tag-like run between angle brackets for a space, so the HTML
        // captions of the on-screen table become plain text; for example "<html>Phone<br>1</html>"
        // becomes " Phone 1 ".
        String[] headers = {MainWindow.language[75].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[76].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[77].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[78].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[188].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[79].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[80].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[101].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[102].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[95].replaceAll("\\<[^>]*>", " "),
            MainWindow.language[128].replaceAll("\\<[^>]*>", " ")};
        createLabel(excelSheet, headers);
        createDevicesReportContent(excelSheet, entries);

        workbook.write();
        workbook.close();
    }

    /**
     * The column set depends on whether the server runs in terminal mode, and
     * createCurrentReportContent receives the same flag so that the body columns line up with the
     * header.
     */
    public void writeCurrentReport(List<Device> devices) throws IOException, WriteException {
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(Locale.getDefault());
        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        int i = 0;
        boolean isTerm = MainWindow.serverSettings.isTerminal();
        // Twenty slots cover the longest layout; the counter i advances once per header so each
        // header lands in the next free slot.
        String[] headers = new String[20];
        headers[i++] = MainWindow.language[22].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[206].replaceAll("\\<[^>]*>", " ");        
        headers[i++] = MainWindow.language[80].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[26].replaceAll("\\<[^>]*>", " ");
        // In terminal mode an extra GPIO column is placed at index 4, and every later header moves
        // one column to the right.
        if (isTerm) {
            headers[i++] = MainWindow.language[461].replaceAll("\\<[^>]*>", " ");
        }
        // The numero sign is appended before tags are stripped, so it stays part of the caption.
        headers[i++] = MainWindow.language[253].concat(", \u2116").replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[256].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[95].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[270].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[271].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[98].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[101].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[102].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[209].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[188].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[258].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[418].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[301].replaceAll("\\<[^>]*>", " ");
        headers[i++] = MainWindow.language[400].replaceAll("\\<[^>]*>", " ");
        headers[i] = MainWindow.language[455].replaceAll("\\<[^>]*>", " ");

        createLabel(excelSheet, headers);
        createCurrentReportContent(excelSheet, devices, isTerm);

        workbook.write();
        workbook.close();
    }

    /**
     * allTime and allTraffic are totals supplied by the caller, which createGPRSReportContent
     * writes in a summary row beneath the entries.
     */
    public void writeGPRSReport(ArrayList<GPRSReportEntry> entries, long allTime, long allTraffic) throws IOException, WriteException {
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(Locale.getDefault());
        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        // These captions are used as they are, without the tag stripping applied in the device
        // reports.
        String[] headers = {MainWindow.language[116],
            MainWindow.language[160],
            MainWindow.language[117],
            MainWindow.language[98],
            MainWindow.language[95],
            MainWindow.language[118],
            MainWindow.language[134],
            MainWindow.language[387]};
        createLabel(excelSheet, headers);
        createGPRSReportContent(excelSheet, entries, allTime, allTraffic);

        workbook.write();
        workbook.close();
    }

    /**
     * The second column's caption is supplied by the caller, while the other three come from the
     * language table.
     */
    public void writeRemoteReport(LinkedList<RemoteReportEntry> list, String column2name) throws IOException, WriteException {
        File file = new File(inputFile);
        WorkbookSettings wbSettings = new WorkbookSettings();
        wbSettings.setLocale(Locale.getDefault());
        WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
        workbook.createSheet(MainWindow.language[86], 0);
        WritableSheet excelSheet = workbook.getSheet(0);

        String[] headers = {MainWindow.language[75],
            column2name,
            MainWindow.language[78],
            MainWindow.language[191]};
        createLabel(excelSheet, headers);
        createRemoteReportContent(excelSheet, list);

        workbook.write();
        workbook.close();
    }

    /**
     * Besides writing captions into row 0, this method sets the times and timesBold fields;
     * addLabel and addNumber depend on them, so it must run before any content method.
     */
    private void createLabel(WritableSheet sheet, String[] headers) throws WriteException {
        WritableFont times10pt = new WritableFont(WritableFont.TIMES, 11);
        times = new WritableCellFormat(times10pt);
        times.setWrap(true);
        times.setBorder(Border.ALL, BorderLineStyle.THIN);
        WritableFont times12ptBold = new WritableFont(WritableFont.TIMES, 13, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE);
        timesBold = new WritableCellFormat(times12ptBold);
        timesBold.setWrap(true);
        timesBold.setBorder(Border.ALL, BorderLineStyle.MEDIUM);
        CellView cv = new CellView();
        cv.setFormat(times);
        cv.setFormat(timesBold);
        cv.setAutosize(true);
        // Header i goes to column i in row 0, so the number of captions sets the number of header
        // cells.
        for (int i = 0; i < headers.length; i++) {
            addCaption(sheet, i, 0, headers[i]);
        }
    }

    private void createCommandReportContent(WritableSheet sheet, GeneralTableModel tableModel) throws WriteException {
        int columns = tableModel.getColumnCount();
        int rows = tableModel.getRowCount();
        String value;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // String.valueOf turns a null cell value into the text "null" rather than failing.
                value = String.valueOf(tableModel.getValueAt(r, c));
                addLabel(sheet, c, r + 1, value);
            }
        }
        // Only the model's columns are autosized after the data is in place, so the widths follow
        // the longest written value.
        for (int c = 0; c < columns; c++) {
            CellView cell = sheet.getColumnView(c);
            cell.setAutosize(true);
            sheet.setColumnView(c, cell);
        }
    }

    private void createDevicesReportContent(WritableSheet sheet, ArrayList<DevicesReportEntry> entries) throws WriteException {
        for (int i = 0; i < entries.size(); i++) {
            // Row i + 1 holds entry i, because row 0 is the header; the stored date is passed
            // through localTimeMillis before formatting.
            addLabel(sheet, 0, i + 1, dt.format(new Date(MainWindow.serverSettings.localTimeMillis(entries.get(i).date))));
            String action = "";
            // Action codes 0, 1 and 2 map to language entries 82, 83 and 84; any other code leaves
            // the cell empty.
            if (entries.get(i).action == 0) {
                action = MainWindow.language[82];
            } else if (entries.get(i).action == 1) {
                action = MainWindow.language[83];
            } else if (entries.get(i).action == 2) {
                action = MainWindow.language[84];
            }
            addLabel(sheet, 1, i + 1, action);
            addLabel(sheet, 2, i + 1, entries.get(i).IMEI);
            addLabel(sheet, 3, i + 1, entries.get(i).description);
            addLabel(sheet, 4, i + 1, entries.get(i).devType);
            // A true type flag selects language entry 35 and false selects entry 36.
            String type = MainWindow.language[35];
            if (!entries.get(i).type) {
                type = MainWindow.language[36];
            }
            addLabel(sheet, 5, i + 1, type);
            addLabel(sheet, 6, i + 1, entries.get(i).address);
            addLabel(sheet, 7, i + 1, entries.get(i).phone1);
            // A missing second phone is written as a single space.
            String phone2 = " ";
            if (entries.get(i).phone2 != null) {
                phone2 = entries.get(i).phone2;
            }
            addLabel(sheet, 8, i + 1, phone2);
            addLabel(sheet, 9, i + 1, entries.get(i).firmRev);
            addLabel(sheet, 10, i + 1, entries.get(i).otap);
        }

        // Eleven columns are autosized, matching the eleven headers of this report.
        for (int x = 0; x < 11; x++) {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    private void createCurrentReportContent(WritableSheet sheet, List<Device> devices, boolean isTerm) throws WriteException {
        File file1 = new File("pic/on.png");
        File file2 = new File("pic/off.png");
        String file;
        for (int i = 0; i < devices.size(); i++) {
            // j is the running column index for this row; every cell write increments it, so the
            // optional terminal column shifts all later cells the same way the header did.
            int j = 0;
            addLabel(sheet, j++, i + 1, devices.get(i).getImei());
            addLabel(sheet, j++, i + 1, devices.get(i).getDescription());
            String address;
            if (!devices.get(i).isIp()) {
                address = devices.get(i).getIP() + " (" + devices.get(i).getPort() + ")";
            } else {
                address = devices.get(i).getAddress().toString();
            }
            addLabel(sheet, j++, i + 1, address);
            // A positive status is written as "+", and zero or a negative status as "-".
            if (devices.get(i).getStatus() > 0) {
                addLabel(sheet, j++, i + 1, "+");
            } else {
                addLabel(sheet, j++, i + 1, "-");
            }
            if (isTerm) {
                // The rule of each of GPIO pins 1, 2 and 3 is turned into a code by replacing the
                // digits 0, 1, 2 and 3 with G, A, NA and OFF, and the codes are joined by commas;
                // rules 0, 1 and 3 yield "G, A, OFF".
                file = devices.get(i).getGpio(List.of((byte) 1, (byte) 2, (byte) 3)).stream().map(x -> String.valueOf(
                        DeliveryPanel.getGpioRule(x)).replace("0", "G").replace("1", "A").replace("2", "NA").replace("3", "OFF")).collect(Collectors.joining(", "));
                addLabel(sheet, j++, i + 1, file);
            }
            // A channel of -1 is written as "NA", and any other channel as its number.
            addLabel(sheet, j++, i + 1, devices.get(i).getChannel() == -1 ? "NA" : String.valueOf(devices.get(i).getChannel()));
            addLabel(sheet, j++, i + 1, devices.get(i).getServerAddress() == null ? "" : devices.get(i).getServerAddress());
            addLabel(sheet, j++, i + 1, devices.get(i).getFirmware() + "." + devices.get(i).getRevision());
            addLabel(sheet, j++, i + 1, devices.get(i).getHardware());
            addLabel(sheet, j++, i + 1, devices.get(i).get_interface());
            // The SIM value is written as a numeric cell rather than as text.
            addNumber(sheet, j++, i + 1, devices.get(i).getSim());
            String phone1 = devices.get(i).getPhone1();
            if (phone1 == null) {
                phone1 = "";
            }
            addLabel(sheet, j++, i + 1, phone1);
            String phone2 = devices.get(i).getPhone2();
            if (phone2 == null) {
                phone2 = "";
            }
            addLabel(sheet, j++, i + 1, phone2);
            Date lastDate = null;
            try {
                // The last visit is stored as a string of epoch milliseconds; if it does not
                // parse, the error is logged and the cell is left empty instead of the export
                // being stopped.
                lastDate = new Date(MainWindow.serverSettings.localTimeMillis(Long.parseLong(devices.get(i).getLastVisit())));
            } catch (NumberFormatException ex) {
                MainWindow.log(StandardError.DATA, ex);
            }
            // This column uses Date.toString rather than the shared dt format.
            addLabel(sheet, j++, i + 1, lastDate != null ? lastDate.toString() : "");
            String deviceType = devices.get(i).getDevType();
            // An empty device type falls back to language entry 189 for TC65 devices and to entry
            // 190 for all others.
            if (deviceType.isEmpty()) {
                if (devices.get(i).isTC65()) {
                    addLabel(sheet, j++, i + 1, MainWindow.language[189]);
                } else {
                    addLabel(sheet, j++, i + 1, MainWindow.language[190]);
                }
            } else {
                addLabel(sheet, j++, i + 1, devices.get(i).getDevType());
            }
            addLabel(sheet, j++, i + 1, (devices.get(i).getDelivery() ? "+" : ""));
            addLabel(sheet, j++, i + 1, devices.get(i).getCSQString());
            addLabel(sheet, j++, i + 1, devices.get(i).getEncapsulation());
            addLabel(sheet, j++, i + 1, (devices.get(i).getCallback() ? "+" : ""));
            // The lock column is "B" when isBlocked is true for the current user, "E" when
            // isBlockedByMe is true, and "O" otherwise.
            addLabel(sheet, j++, i + 1, (devices.get(i).isBlocked(MainWindow.user_name) ? "B" : devices.get(i).isBlockedByMe(MainWindow.user_name) ? "E" : "O"));
        }

        // Only the first 14 columns are autosized, so the later columns keep their default width.
        for (int x = 0; x < 14; x++) {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    private void createGPRSReportContent(WritableSheet sheet, ArrayList<GPRSReportEntry> entries, long allTime, long allTraffic) throws WriteException {
        for (int i = 0; i < entries.size(); i++) {
            addLabel(sheet, 0, i + 1, GPRSReportEntry.getSignalLabel(entries.get(i).signal));
            addLabel(sheet, 1, i + 1, "" + entries.get(i).balance);
            // The connection time is passed to DateFormat.format as a number, which the format
            // treats as epoch milliseconds.
            addLabel(sheet, 2, i + 1, dt.format(MainWindow.serverSettings.localTimeMillis(entries.get(i).connected)));
            addNumber(sheet, 3, i + 1, entries.get(i).sim);
            addLabel(sheet, 4, i + 1, entries.get(i).firm + "." + entries.get(i).revision);
            // A disconnect time of 0 means the session has no recorded end, and the cell is left
            // blank.
            addLabel(sheet, 5, i + 1, entries.get(i).disconnected == 0 ? "" : dt.format(new Date(MainWindow.serverSettings.localTimeMillis(entries.get(i).disconnected))));
            addNumber(sheet, 6, i + 1, entries.get(i).traffic);
            // The duration is the difference between the two timestamps and is computed only when
            // both are non-zero; connected 1000 and disconnected 61000 give 60000, which is passed
            // to formatTimeLength.
            if (entries.get(i).connected != 0 && entries.get(i).disconnected != 0) {
                long l = entries.get(i).disconnected - entries.get(i).connected;
                addLabel(sheet, 7, i + 1, GPRSTableModel.formatTimeLength(l));
            } else {
                addLabel(sheet, 7, i + 1, "");
            }
        }
        // The totals row sits directly below the last entry; with three entries it is row 4 and
        // holds the caption, total traffic in column 6 and total time in column 7.
        addLabel(sheet, 0, entries.size() + 1, MainWindow.language[388]);
        addNumber(sheet, 6, entries.size() + 1, allTraffic);
        addLabel(sheet, 7, entries.size() + 1, GPRSTableModel.formatTimeLength(allTime));

        // Columns 0 to 6 are autosized, while the duration column 7 keeps its default width.
        for (int x = 0; x < 7; x++) {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    private void createRemoteReportContent(WritableSheet sheet, LinkedList<RemoteReportEntry> entries) throws WriteException {

        for (int i = 0; i < entries.size(); i++) {
            // As in the GPRS report, the adjusted timestamp is formatted as a number of
            // milliseconds.
            addLabel(sheet, 0, i + 1, dt.format(MainWindow.serverSettings.localTimeMillis(entries.get(i).date)));
            addLabel(sheet, 1, i + 1, entries.get(i).IMEI);
            addLabel(sheet, 2, i + 1, entries.get(i).description);
            // The result text depends on both the entry type and the result code, and it is
            // resolved by RemoteReportEntry.
            addLabel(sheet, 3, i + 1, RemoteReportEntry.getResultLabel(entries.get(i).entryType, entries.get(i).result));
        }

        for (int x = 0; x < 4; x++) {
            CellView cell = sheet.getColumnView(x);
            cell.setAutosize(true);
            sheet.setColumnView(x, cell);
        }
    }

    /**
     * Captions use the bold format, so createLabel must have built timesBold first.
     */
    private void addCaption(WritableSheet sheet, int column, int row, String s) throws WriteException {
        Label label;
        label = new Label(column, row, s, timesBold);

        sheet.addCell(label);
    }

    /**
     * The Integer is unboxed into the cell's numeric value, so a null argument throws
     * NullPointerException.
     */
    private void addNumber(WritableSheet sheet, int column, int row, Integer integer) throws WriteException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer, times);
        sheet.addCell(number);
    }

    /**
     * This is the same as the Integer overload but for Long values such as traffic totals; a null
     * argument also fails when it is unboxed.
     */
    private void addNumber(WritableSheet sheet, int column, int row, Long l) throws WriteException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, l, times);
        sheet.addCell(number);
    }

    /**
     * Every text data cell goes through here with the plain times format; a later write to the
     * same column and row replaces the earlier cell.
     */
    private void addLabel(WritableSheet sheet, int column, int row, String s) throws WriteException {
        Label label;
        label = new Label(column, row, s, times);

        sheet.addCell(label);
    }
}
