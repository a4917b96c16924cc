package clientapp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import reports.RemoteReportEntry;
import reports.WriteXML;

import utils.ServerSettings;

/** A report saved as XML and read back: the rows, the columns' names and text that needs escaping */
class WriteXMLTest {

    @Test
    void remoteReportIsReadBack() throws Exception {
        TestDisplay.start();
        for (int i = 0; i < MainWindow.language.length; i++) {
            MainWindow.language[i] = "L" + i;
        }
        MainWindow.language[77] = "<b>IMEI</b>";
        MainWindow.serverSettings = new ServerSettings(true, "127.0.0.1", 4000, 4100, System.currentTimeMillis(), false);
        LinkedList<RemoteReportEntry> entries = new LinkedList<>();
        entries.add(new RemoteReportEntry(0, "123456789012345", "Pump <1> & 2", RemoteReportEntry.CALLOK, RemoteReportEntry.CALL));
        File file = new File("target/remote.xml");

        WriteXML.setOutputFile(file.getPath());
        WriteXML.writeRemoteReport(entries, true);

        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        assertEquals("L86", xml.getDocumentElement().getAttribute("name"));
        NodeList rows = xml.getElementsByTagName("row");
        assertEquals(1, rows.getLength());
        NodeList cells = ((Element) rows.item(0)).getElementsByTagName("cell");
        assertEquals(4, cells.getLength());
        assertEquals("IMEI", ((Element) cells.item(1)).getAttribute("name"));
        assertEquals("123456789012345", cells.item(1).getTextContent());
        assertEquals("Pump <1> & 2", cells.item(2).getTextContent());
        assertEquals("L112", cells.item(3).getTextContent());
    }
}
