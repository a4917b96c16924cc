package reports;

import clientapp.GPRSTableModel;
import clientapp.MainWindow;
import clientapp.RemoteReportTableModel;

import enums.StandardError;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Те же отчёты, что и WriteExcel, в файл XML:
 * report - строки row, в строке ячейки cell с названием столбца в name
 */
public class WriteXML {

    private static String outputFile;
    private static final DateFormat dt = RemoteReportTableModel.df;

    public static void setOutputFile(String file) {
        outputFile = file;
    }

    public static void writeDevicesReport(ArrayList<DevicesReportEntry> entries) throws FileNotFoundException {
        String[] headers = {MainWindow.language[75], MainWindow.language[76], MainWindow.language[77], MainWindow.language[78],
            MainWindow.language[188], MainWindow.language[79], MainWindow.language[80], MainWindow.language[101],
            MainWindow.language[102], MainWindow.language[95], MainWindow.language[128]};
        List<String[]> rows = new ArrayList<>();
        for (DevicesReportEntry e : entries) {
            String action = e.action == 0 ? MainWindow.language[82] : e.action == 1 ? MainWindow.language[83] : e.action == 2 ? MainWindow.language[84] : "";
            rows.add(new String[]{dt.format(new Date(MainWindow.serverSettings.localTimeMillis(e.date))), action, e.IMEI, e.description,
                e.devType, e.type ? MainWindow.language[35] : MainWindow.language[36], e.address, e.phone1,
                e.phone2 == null ? " " : e.phone2, e.firmRev, e.otap});
        }
        write(MainWindow.language[85], null, headers, rows);
    }

    public static void writeGPRSReport(ArrayList<GPRSReportEntry> entries, String imei, long allTime, long allTraffic) throws FileNotFoundException {
        String[] headers = {MainWindow.language[116], MainWindow.language[160], MainWindow.language[117], MainWindow.language[98],
            MainWindow.language[95], MainWindow.language[118], MainWindow.language[134], MainWindow.language[387]};
        List<String[]> rows = new ArrayList<>();
        for (GPRSReportEntry e : entries) {
            rows.add(new String[]{GPRSReportEntry.getSignalLabel(e.signal), "" + e.balance,
                dt.format(MainWindow.serverSettings.localTimeMillis(e.connected)), "" + e.sim, e.firm + "." + e.revision,
                e.disconnected == 0 ? "" : dt.format(new Date(MainWindow.serverSettings.localTimeMillis(e.disconnected))), "" + e.traffic,
                e.connected != 0 && e.disconnected != 0 ? GPRSTableModel.formatTimeLength(e.disconnected - e.connected) : ""});
        }
        rows.add(new String[]{MainWindow.language[388], "", "", "", "", "", "" + allTraffic, GPRSTableModel.formatTimeLength(allTime)});
        write(MainWindow.language[86], imei, headers, rows);
    }

    public static void writeRemoteReport(LinkedList<RemoteReportEntry> list, boolean imeiColumn) throws FileNotFoundException {
        String[] headers = {MainWindow.language[75], imeiColumn ? MainWindow.language[77] : MainWindow.language[101],
            MainWindow.language[78], MainWindow.language[191]};
        List<String[]> rows = new ArrayList<>();
        for (RemoteReportEntry e : list) {
            rows.add(new String[]{dt.format(MainWindow.serverSettings.localTimeMillis(e.date)), e.IMEI, e.description,
                RemoteReportEntry.getResultLabel(e.entryType, e.result)});
        }
        write(MainWindow.language[86], null, headers, rows);
    }

    public static void writeAllConnectionsReport(ArrayList<AllConnectionsReportEntry> entries, long allTime, long allTraffic) throws FileNotFoundException {
        String[] headers = {MainWindow.language[22], MainWindow.language[78], MainWindow.language[389], MainWindow.language[390],
            MainWindow.language[391]};
        List<String[]> rows = new ArrayList<>();
        for (AllConnectionsReportEntry e : entries) {
            rows.add(new String[]{e.imei, e.description, "" + e.count, GPRSTableModel.formatTimeLength(e.duration), "" + e.traffic});
        }
        rows.add(new String[]{MainWindow.language[388], "", "", GPRSTableModel.formatTimeLength(allTime), "" + allTraffic});
        write(MainWindow.language[86], null, headers, rows);
    }

    private static void write(String title, String imei, String[] headers, List<String[]> rows) throws FileNotFoundException {
        try (OutputStream os = new FileOutputStream(outputFile)) {
            XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(os, "UTF-8");
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeStartElement("report");
            xml.writeAttribute("name", clean(title));
            if (imei != null) xml.writeAttribute("imei", imei);
            for (String[] row : rows) {
                xml.writeStartElement("row");
                for (int i = 0; i < headers.length; i++) {
                    xml.writeStartElement("cell");
                    xml.writeAttribute("name", clean(headers[i]));
                    xml.writeCharacters(row[i] == null ? "" : row[i]);
                    xml.writeEndElement();
                }
                xml.writeEndElement();
            }
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | XMLStreamException e) {
            MainWindow.log(StandardError.FILE, e);
        }
    }

    /** Заголовки в файле языка могут быть с разметкой html */
    private static String clean(String s) {
        return s == null ? "" : s.replaceAll("\\<[^>]*>", " ").trim();
    }
}
