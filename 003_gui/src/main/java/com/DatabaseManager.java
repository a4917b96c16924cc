package com;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.model.Report;
import com.obvivia.enums.FileFormat;
import com.obvivia.enums.LanguageConstant;
import com.obvivia.util.LanguageParser;
import com.obvivia.util.Settings;
import com.util.Validation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Import of devices into irzserver3 from CSV, XLS, XLSX, XML or JSON files.
 * Arguments: f -f file|-d directory -l language -H host -P port -u user -p password
 * Each file holds one device a row; the first row (or the keys of an entry) names the columns:
 * imei and the columns of Settings.cols. The file settings.txt beside the data renames columns
 * (column=name in the file) and sets defaults (column_default=value).
 */
public class DatabaseManager {

    private static final String settingsFile = "settings.txt";

    private static LanguageParser lang;

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i + 1 < args.length; i += 2) {
            params.put(args[i], args[i + 1]);
        }
        lang = new LanguageParser(params.getOrDefault("-l", "en"));
        System.out.println(lang.get(LanguageConstant.HELLO));

        List<File> files = new ArrayList<>();
        File dir;
        if (params.containsKey("-f")) {
            File file = new File(params.get("-f"));
            if (!file.isFile()) {
                throw new FileNotFoundException(lang.get(LanguageConstant.FILE_NOT_FOUND) + " " + file);
            }
            files.add(file);
            dir = file.getAbsoluteFile().getParentFile();
        } else if (params.containsKey("-d")) {
            dir = new File(params.get("-d"));
            File[] list = dir.listFiles(File::isFile);
            if (list == null) {
                throw new FileNotFoundException(lang.get(LanguageConstant.DIRECTORY_NOT_FUND) + " " + dir);
            }
            Arrays.sort(list);
            for (File file : list) {
                if (!file.getName().equals(settingsFile)) {
                    files.add(file);
                }
            }
        } else {
            throw new IllegalArgumentException("-f or -d");
        }
        Settings settings = new Settings(new File(dir, settingsFile));

        Class.forName("com.mysql.cj.jdbc.Driver");
        try (Connection cn = DriverManager.getConnection("jdbc:mysql://" + params.get("-H") + ":" + params.get("-P")
                + "/irzserver3?user=" + params.get("-u") + "&password=" + params.get("-p")
                + "&serverTimezone=UTC&useSSL=false&verifyServerCertificate=false")) {
            Set<String> imeis = new HashSet<>();
            for (File file : files) {
                FileFormat format = getFormat(file);
                if (format == FileFormat.BAD) {
                    System.out.println(lang.get(LanguageConstant.BAD_PATTERN) + " " + file.getName());
                    continue;
                }
                List<Map<String, String>> rows;
                try {
                    rows = read(file, format);
                } catch (Exception e) {
                    System.out.println(lang.get(LanguageConstant.ERROR_FILE_READING) + " " + file.getName() + ": " + e.getMessage());
                    continue;
                }
                for (Map<String, String> row : rows) {
                    importRow(cn, settings, row, imeis);
                }
            }
        } catch (SQLException e) {
            System.out.println(lang.get(LanguageConstant.ERROR_DB_CONNECTION) + ": " + e.getMessage());
            throw new IOException(e);
        }
    }

    static FileFormat getFormat(File file) {
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toUpperCase();
        for (FileFormat format : FileFormat.values()) {
            if (format != FileFormat.BAD && format.name().equals(ext)) {
                return format;
            }
        }
        return FileFormat.BAD;
    }

    static List<Map<String, String>> read(File file, FileFormat format) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        switch (format) {
            case CSV:
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String header = br.readLine();
                    if (header == null) {
                        return rows;
                    }
                    String separator = header.contains(";") ? ";" : ",";
                    String[] names = header.replace("\uFEFF", "").split(separator);
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.trim().isEmpty()) {
                            continue;
                        }
                        String[] values = line.split(separator, -1);
                        Map<String, String> row = new LinkedHashMap<>();
                        for (int i = 0; i < names.length && i < values.length; i++) {
                            row.put(unquote(names[i]), unquote(values[i]));
                        }
                        rows.add(row);
                    }
                }
                break;
            case XLS:
            case XLSX:
                try (Workbook book = WorkbookFactory.create(file, null, true)) {
                    Sheet sheet = book.getSheetAt(0);
                    DataFormatter formatter = new DataFormatter();
                    Row header = sheet.getRow(sheet.getFirstRowNum());
                    for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                        Row cells = sheet.getRow(r);
                        if (header == null || cells == null) {
                            continue;
                        }
                        Map<String, String> row = new LinkedHashMap<>();
                        for (int c = 0; c < header.getLastCellNum(); c++) {
                            Cell cell = cells.getCell(c);
                            row.put(formatter.formatCellValue(header.getCell(c)).trim(), cell != null && cell.getCellType() == CellType.NUMERIC
                                    ? NumberToTextConverter.toText(cell.getNumericCellValue()) : formatter.formatCellValue(cell).trim());
                        }
                        rows.add(row);
                    }
                }
                break;
            case XML:
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
                NodeList entries = root.getChildNodes();
                for (int i = 0; i < entries.getLength(); i++) {
                    if (entries.item(i).getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    Element entry = (Element) entries.item(i);
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int a = 0; a < entry.getAttributes().getLength(); a++) {
                        row.put(entry.getAttributes().item(a).getNodeName(), entry.getAttributes().item(a).getNodeValue().trim());
                    }
                    NodeList values = entry.getChildNodes();
                    for (int v = 0; v < values.getLength(); v++) {
                        if (values.item(v).getNodeType() == Node.ELEMENT_NODE) {
                            row.put(values.item(v).getNodeName(), values.item(v).getTextContent().trim());
                        }
                    }
                    rows.add(row);
                }
                break;
            case JSON:
                try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                    JsonElement json = JsonParser.parseReader(reader);
                    if (json.isJsonObject()) {
                        // {"devices": [...]}
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                            if (e.getValue().isJsonArray()) {
                                json = e.getValue();
                                break;
                            }
                        }
                    }
                    for (JsonElement entry : json.getAsJsonArray()) {
                        Map<String, String> row = new LinkedHashMap<>();
                        for (Map.Entry<String, JsonElement> e : entry.getAsJsonObject().entrySet()) {
                            row.put(e.getKey(), e.getValue().isJsonNull() ? "null" : e.getValue().getAsString().trim());
                        }
                        rows.add(row);
                    }
                }
                break;
            default:
                break;
        }
        return rows;
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    // value of a column: under its own name, or under the name that settings give it
    private static String getValue(Map<String, String> row, Settings settings, String col) {
        String value = row.get(settings.getOrDefault(col, col));
        if (value == null) {
            for (Map.Entry<String, String> e : row.entrySet()) {
                if (e.getKey().equalsIgnoreCase(col)) {
                    value = e.getValue();
                }
            }
        }
        return value;
    }

    static void importRow(Connection cn, Settings settings, Map<String, String> row, Set<String> imeis) {
        String imei = getValue(row, settings, "imei");
        if (imei == null || !Validation.isIMEI(imei)) {
            System.out.println(lang.get(LanguageConstant.BAD_PATTERN) + " imei " + imei + ". " + lang.get(LanguageConstant.SKIP_PARAMETER));
            return;
        }
        if (!imeis.add(imei)) {
            System.out.println(lang.get(LanguageConstant.IMEI_CONTAINS) + " " + imei + ": " + lang.get(LanguageConstant.SECOND_USE));
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String col : Settings.cols.keySet()) {
            String value = getValue(row, settings, col);
            if (value == null || value.isEmpty()) {
                if (!settings.isMustParameter(col)) {
                    continue;
                }
                value = settings.getOrDefault(col + "_default", "");
            }
            if (Settings.transform.containsKey(col)) {
                value = Settings.transform.get(col).apply(value);
            }
            String valid = Validation.validate(Settings.cols.get(col), value);
            if (valid.equals("#null")) {
                continue;
            }
            if (valid.isEmpty() && !value.isEmpty()) {
                System.out.println(lang.get(LanguageConstant.WARNING) + ": " + lang.get(LanguageConstant.BAD_PATTERN) + " " + col
                        + " " + lang.get(LanguageConstant.FOR) + " " + imei + ". " + lang.get(LanguageConstant.SKIP_PARAMETER));
                continue;
            }
            values.put(col, valid);
        }
        try {
            if (values.containsKey("ips") && values.containsKey("ports")) {
                try (PreparedStatement ps = cn.prepareStatement("SELECT imei FROM devices WHERE IPs=? AND ports=? AND imei<>?;")) {
                    ps.setString(1, values.get("ips"));
                    ps.setString(2, values.get("ports"));
                    ps.setString(3, imei);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            System.out.println(lang.get(LanguageConstant.PORT_CONTAINS) + " " + values.get("ips") + ":" + values.get("ports")
                                    + " (" + rs.getString(1) + ") " + lang.get(LanguageConstant.FOR) + " " + imei + ". " + lang.get(LanguageConstant.CONTINUE));
                            return;
                        }
                    }
                }
            }
            List<String> cols = new ArrayList<>();
            for (String col : values.keySet()) {
                if (!Settings.historyCols.contains(col)) {
                    cols.add(col);
                }
            }
            boolean exists;
            try (PreparedStatement ps = cn.prepareStatement("SELECT 1 FROM devices WHERE imei=?;")) {
                ps.setString(1, imei);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            String sql;
            if (exists) {
                sql = "UPDATE devices SET " + String.join("=?, ", cols) + (cols.isEmpty() ? "imei=imei" : "=?") + " WHERE imei=?;";
            } else {
                cols.add("imei");
                sql = "INSERT INTO devices (" + String.join(", ", cols) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?);";
                cols.remove("imei");
            }
            try (PreparedStatement ps = cn.prepareStatement(sql)) {
                int i = 1;
                for (String col : cols) {
                    ps.setString(i++, values.get(col));
                }
                ps.setString(i, imei);
                ps.executeUpdate();
            }
            if (values.keySet().stream().anyMatch(Settings.historyCols::contains) || !exists) {
                try (PreparedStatement ps = cn.prepareStatement("INSERT INTO deviceHistory (imei, date, action, address, phone1, phone2) VALUES (?, ?, ?, ?, ?, ?);")) {
                    ps.setString(1, imei);
                    ps.setLong(2, System.currentTimeMillis());
                    ps.setInt(3, exists ? Report.EDIT : Report.ADD);
                    ps.setString(4, values.containsKey("ips") ? values.get("ips") + ":" + values.getOrDefault("ports", "") : null);
                    ps.setString(5, values.get("phone1"));
                    ps.setString(6, values.get("phone2"));
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            System.out.println(lang.get(LanguageConstant.ERROR_DB_WRITING) + " " + imei + ": " + e.getMessage());
        }
    }
}
