/*
 * Swing frame with three database operations: export the database to a chosen SQL file, import an
 * SQL dump, and import data from a file or directory through DatabaseManager. Each button opens a
 * utility dialog holding a file chooser. The chooser's approve or cancel action goes to a
 * listener, which checks the selection and then does the work on a new thread, showing a wait
 * cursor and reporting status in jLabel1. Both import paths first dump the current database to a
 * temp file so that revertDB can load it back if the import fails. runCmdWithProgress runs the
 * external tools, and may also run Migrator and recurse. Texts come from the language array by
 * fixed index, and connection settings from Tray.dbParams in the order host, port, user, password.
 */
package gui;

import com.DatabaseManager;
import com.mi2.Migrator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.Logger;
import utils.ParseFiles;
import utils.Visualiser;

/**
 * Owns the three chooser dialogs and the status label. Those two are shared by the button
 * handlers, the chooser listeners and the worker threads those listeners start.
 */
public class DataBaseFrame extends javax.swing.JFrame {

    /**
     * Localised texts, read only by fixed index. The highest index used is 162, so the array needs
     * at least 163 entries, or an ArrayIndexOutOfBoundsException is thrown when the frame is built
     * or an action runs.
     */
    String[] language;

    /** Creates new form DataBaseFrame */
    DataBaseFrame(String[] language) {
        this.language = language;

        // The language field must already be set here, because initComponents reads it for dialog
        // titles and button texts.
        initComponents();

        jLabel1.setText(language[108]);
        // One filter object is shared by the export and dump-import choosers, so both list only
        // .sql files. The file-or-directory chooser gets no filter.
        FileNameExtensionFilter sqlFileFilter = new FileNameExtensionFilter("SQL", "sql");
        exportDB.setFileFilter(sqlFileFilter);
        importDB.setFileFilter(sqlFileFilter);
        // Directories can be picked here because the import path passes "-d" to DatabaseManager
        // when the selection is not a plain file.
        importFile.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // These listeners get the chooser's approve and cancel commands. They do the real work;
        // the buttons only show the dialogs.
        exportDB.addActionListener(saveListener);
        importDB.addActionListener(openListener);
        importFile.addActionListener(fileListener);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jDialog1 = new JDialog();
        exportDB = new JFileChooser();
        jDialog2 = new JDialog();
        importDB = new JFileChooser();
        jDialog3 = new JDialog();
        importFile = new JFileChooser();
        jPanel1 = new JPanel();
        exportLabel = new JButton();
        importLabel = new JButton();
        importFileLabel = new JButton();
        jLabel1 = new JLabel();

        // All three dialogs are set up the same way: disposed on close, fixed size, utility window
        // type, each with one chooser filling a GroupLayout.
        jDialog1.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        jDialog1.setTitle(language[106]);
        jDialog1.setMinimumSize(new Dimension(500, 326));
        jDialog1.setResizable(false);
        jDialog1.setType(JDialog.Type.UTILITY);

        // A save dialog lets the user type a new file name. saveListener then adds ".sql" to that
        // name itself.
        exportDB.setDialogType(JFileChooser.SAVE_DIALOG);
        exportDB.setApproveButtonText("Save");
        exportDB.setApproveButtonToolTipText("");
        exportDB.setDialogTitle("");

        GroupLayout jDialog1Layout = new GroupLayout(jDialog1.getContentPane());
        jDialog1.getContentPane().setLayout(jDialog1Layout);
        jDialog1Layout.setHorizontalGroup(
            jDialog1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jDialog1Layout.createSequentialGroup()
                .addComponent(exportDB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jDialog1Layout.setVerticalGroup(
            jDialog1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jDialog1Layout.createSequentialGroup()
                .addComponent(exportDB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        jDialog2.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        jDialog2.setTitle(language[106]);
        jDialog2.setMinimumSize(new Dimension(500, 326));
        jDialog2.setResizable(false);
        jDialog2.setType(JDialog.Type.UTILITY);

        importDB.setDialogTitle("");
        importDB.setDoubleBuffered(true);
        importDB.setInheritsPopupMenu(true);
        importDB.setRequestFocusEnabled(false);
        importDB.setVerifyInputWhenFocusTarget(false);
        // This handler is registered alongside openListener from the constructor, so approving the
        // chooser calls both.
        importDB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                ImportDBActionPerformed(evt);
            }
        });

        GroupLayout jDialog2Layout = new GroupLayout(jDialog2.getContentPane());
        jDialog2.getContentPane().setLayout(jDialog2Layout);
        jDialog2Layout.setHorizontalGroup(
            jDialog2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jDialog2Layout.createSequentialGroup()
                .addComponent(importDB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jDialog2Layout.setVerticalGroup(
            jDialog2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jDialog2Layout.createSequentialGroup()
                .addComponent(importDB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        jDialog3.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        jDialog3.setTitle(language[106]);
        jDialog3.setMinimumSize(new Dimension(500, 326));
        jDialog3.setResizable(false);
        jDialog3.setType(JDialog.Type.UTILITY);

        importFile.setDialogTitle("");
        importFile.setDoubleBuffered(true);
        importFile.setInheritsPopupMenu(true);
        importFile.setRequestFocusEnabled(false);
        importFile.setVerifyInputWhenFocusTarget(false);
        importFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
            }
        });

        GroupLayout jDialog3Layout = new GroupLayout(jDialog3.getContentPane());
        jDialog3.getContentPane().setLayout(jDialog3Layout);
        jDialog3Layout.setHorizontalGroup(
            jDialog3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jDialog3Layout.createSequentialGroup()
                .addComponent(importFile, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jDialog3Layout.setVerticalGroup(
            jDialog3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jDialog3Layout.createSequentialGroup()
                .addComponent(importFile, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        setTitle(ConfigurationFrame.language[105]);
        setIconImages(ConfigurationFrame.windowIcons);
        setResizable(false);
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        // The panel uses no layout manager, so each child is placed by setBounds. The 560-pixel
        // width matches the 560 given to the frame's GroupLayout below.
        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setPreferredSize(new Dimension(560, 100));
        jPanel1.setLayout(null);

        exportLabel.setText(language[107]);
        exportLabel.addActionListener(this::exportLabelActionPerformed);
        jPanel1.add(exportLabel);
        // The three buttons are 160 px wide, 20 px apart, starting at x=20: 20, 200 and 380. The
        // last one ends at 540, leaving a 20 px right margin in the 560 px panel.
        exportLabel.setBounds(20, 60, 160, 28);

        importLabel.setText(language[106]);
        importLabel.addActionListener(this::importLabelActionPerformed);
        jPanel1.add(importLabel);
        importLabel.setBounds(200, 60, 160, 28);

        importFileLabel.setText(language[156]);
        importFileLabel.addActionListener(this::importFileLabelActionPerformed);
        jPanel1.add(importFileLabel);
        importFileLabel.setBounds(380, 60, 160, 28);

        jLabel1.setHorizontalAlignment(0);
        jLabel1.setText(language[108]);
        jLabel1.setToolTipText("");
        jLabel1.setHorizontalTextPosition(0);
        jLabel1.setMaximumSize(new Dimension(120, 15));
        jLabel1.setMinimumSize(new Dimension(120, 15));
        jLabel1.setPreferredSize(new Dimension(120, 15));
        jPanel1.add(jLabel1);
        jLabel1.setBounds(20, 20, 520, 15);


        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 560, GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sizes the frame to the panel's preferred 560x100, and the frame is not resizable.
        pack();
    }

    /**
     * Each time a chooser is shown, min and max size are both set to 510x355, which fixes the
     * dialog size above the 500x326 minimum used at creation. The directory is rescanned so files
     * written since the last use appear.
     */
    private void importFileLabelActionPerformed (ActionEvent evt) {
        jDialog3.setTitle(language[106]);
        jDialog3.setMaximumSize(new Dimension(510, 355));
        jDialog3.setMinimumSize(new Dimension(510, 355));
        importFile.rescanCurrentDirectory();
        Visualiser.visibleAtScreenCenter(jDialog3);
    }

    private void formComponentShown(ComponentEvent evt) {

    }

    private void exportLabelActionPerformed(ActionEvent evt) {
        jDialog1.setTitle(language[107]);
        jDialog1.setMaximumSize(new Dimension(510, 355));
        jDialog1.setMinimumSize(new Dimension(510, 355));
        exportDB.rescanCurrentDirectory();
        Visualiser.visibleAtScreenCenter(jDialog1);
    }

    private void ImportDBActionPerformed(ActionEvent evt) {

    }

    private void importLabelActionPerformed(ActionEvent evt) {
        jDialog2.setTitle(language[106]);
        jDialog2.setMaximumSize(new Dimension(510, 355));
        jDialog2.setMinimumSize(new Dimension(510, 355));
        importDB.rescanCurrentDirectory();
        Visualiser.visibleAtScreenCenter(jDialog2);
    }

    /**
     * Switches the visible texts to a new language array in place. It assigns the same indices as
     * construction, except that the file-import dialog title uses index 156 here instead of 106.
     */
    public void setLanguage(String[] language) {
        this.language = language;
        setTitle(language[105]);
        jLabel1.setText(language[108]);
        jDialog1.setTitle(language[107]);
        jDialog2.setTitle(language[106]);
        jDialog3.setTitle(language[156]);
        exportLabel.setText(language[107]);
        importLabel.setText(language[106]);
        importFileLabel.setText(language[156]);
    }

    /**
     * Handles the file-or-directory chooser. On approve it checks that the selection exists, hides
     * the dialog and starts a worker thread. On cancel it only hides the dialog.
     */
    private final ActionListener fileListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {

            String command = actionEvent.getActionCommand();
            if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                File file = importFile.getSelectedFile();
                // Stops before any database work when the chosen path is missing. The status
                // label, the error dialog and the log all report it.
                if (!file.exists()) {
                    jLabel1.setText(language[83]);
                    new ErrorDialog().show(language[135], language[22], jPanel1);
                    Logger.log(language[83]);
                    return;
                }
                final String fileName = file.getAbsolutePath();
                jDialog3.setVisible(false);
                // The work runs off the calling thread so the UI is not blocked while the external
                // tools and DatabaseManager run. The cursor is reset at the end on both the
                // success path and the caught-exception path.
                new Thread(() -> {
                    getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    // The backup dump gets a fixed name derived from the temp file, and any
                    // earlier copy is removed first so the export starts clean.
                    final String tempDumpFileName = ParseFiles.getTempFile().getName() + "-dump.sql";
                    ParseFiles.removeTempFile(tempDumpFileName);
                    // Shows only the first word of the entry, with "..." added, while the step is
                    // in progress. For example, "Export done" would show as "Export...".
                    jLabel1.setText(language[110].split(" ")[0] + "...");
                    try {
                        // An empty sqlPath makes runCmdWithProgress export the database into the
                        // backup file named by --result-file. If that throws, the import is never
                        // attempted.
                        runCmdWithProgress("-h" + Tray.dbParams[0] + " --port=" + Tray.dbParams[1] + " -u" + Tray.dbParams[2] + " -p" + Tray.dbParams[3] + " --result-file=\"" + tempDumpFileName + "\"", "");
                        jLabel1.setText(language[109].split(" ")[0] + "...");
                        try {
                            // Passes the selection as "-f" for a plain file or "-d" otherwise. It
                            // adds the language, falling back to "en" when none is selected, and
                            // the four connection settings.
                            DatabaseManager.main(new String[]{"f", file.isFile() ? "-f" : "-d", fileName, "-l", LanguageFrame.selectedLang != null && !LanguageFrame.selectedLang.isEmpty() ? LanguageFrame.selectedLang : "en", "-H", Tray.dbParams[0], "-P", Tray.dbParams[1], "-u", Tray.dbParams[2], "-p", Tray.dbParams[3]});
                        } catch (IOException | ClassNotFoundException | NoClassDefFoundError ex) {
                            // Only these exception types restore the backup. Any other exception
                            // from DatabaseManager reaches the outer catch and is logged without a
                            // revert.
                            revertDB(tempDumpFileName);
                        }
                        jLabel1.setText(language[109]);
                    } catch (Exception ex) {
                        // Catches failures of the backup dump and of revertDB. The label shows the
                        // failure text.
                        Logger.log(ex);
                        jLabel1.setText(language[83]);
                    }
                    getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }).start();
            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                jDialog3.setVisible(false);
            }
        }
    };

    /**
     * Tells the user in a modal message that the import is being reverted, then imports the backup
     * dump through runCmdWithProgress. That call fails with an IOException if the dump's first
     * five lines hold no version marker.
     */
    private void revertDB(String tempDumpFileName) throws InterruptedException {
        try {
            RememberMessageDialog dialog = new RememberMessageDialog();
            dialog.setModal(true);
            dialog.setAlwaysOnTop(true);
            dialog.centerShow(language[162], language[102]);
            jLabel1.setText(language[109].split(" ")[0] + "...");
            // A non-empty sqlPath selects the import branch. The connection options are written in
            // long form here, not the -u/-p form used for export.
            runCmdWithProgress("-h" + Tray.dbParams[0] + " --port=" + Tray.dbParams[1] +
                    " --user=" + Tray.dbParams[2] + " --password=" + Tray.dbParams[3], tempDumpFileName);
            jLabel1.setText(language[109]);
        } catch (IOException exx) {
            // On a failed restore the error dialog links to the backup dump file, so the user can
            // reach the data saved before the import. An InterruptedException is not caught here
            // and goes to the caller.
            Logger.log(exx);
            new ErrorDialog().show(language[126] + exx.getMessage() +
                    ". <a href=\"" + tempDumpFileName + "\">LOG.</a>", language[22], jPanel1);
            jLabel1.setText(language[83]);
        }
    }

    /**
     * Handles the export chooser. The chosen path always gets ".sql" added, so typing "backup"
     * gives "backup.sql" and typing "backup.sql" gives "backup.sql.sql".
     */
    private final ActionListener saveListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {

            String command = actionEvent.getActionCommand();
            if (command.equals(JFileChooser.APPROVE_SELECTION)) {

                File file = exportDB.getSelectedFile();
                final String fileName = file.getAbsolutePath() + ".sql";
                jDialog1.setVisible(false);

                // The whole path may contain only Latin or Cyrillic letters, digits, underscore,
                // whitespace, slashes, colon, dot, hyphen and parentheses. It must end in any one
                // character followed by "sql". For example, "C:\dumps\db.sql" passes, and a path
                // containing "&" is rejected before any export runs.
                if (!fileName.matches("([a-zA-Zа-яА-Я0-9_\\s\\\\/:\\.\\-\\(\\)])+(.sql)")) {

                    jLabel1.setText(language[84]);
                    new ErrorDialog().show(language[119].concat(": ").concat(language[120]), language[22], jPanel1);
                    Logger.log(language[84]);
                    return;
                }
                new Thread(() -> {
                    getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    try {
                        // Exports straight to the chosen file. Both an IOException from a non-zero
                        // exit code and an interrupt are reported in the label.
                        runCmdWithProgress("-h" + Tray.dbParams[0] + " --port=" + Tray.dbParams[1] + " -u" + Tray.dbParams[2] + " -p" + Tray.dbParams[3] + " --result-file=\"" + fileName + "\"", "");
                        jLabel1.setText(language[110]);
                    } catch (IOException | InterruptedException ex) {
                        Logger.log(ex);
                        jLabel1.setText(language[84]);
                    }
                    getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }).start();
            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                jDialog1.setVisible(false);
            }
        }
    };

    /**
     * Handles the SQL dump import chooser. The action command is logged first, and a selection is
     * checked against the same path pattern as export and then for existence.
     */
    private final ActionListener openListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent actionEvent) {

            String command = actionEvent.getActionCommand();
            Logger.log(command);
            if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                File file = importDB.getSelectedFile();
                jDialog2.setVisible(false);
                // Unlike export, no ".sql" is added here, so the selected file name itself must
                // match the pattern.
                if (!file.getAbsolutePath().matches("([a-zA-Zа-яА-Я0-9_\\s\\\\/:\\.\\-\\(\\)])+(.sql)")) {
                    jLabel1.setText(language[83]);
                    new ErrorDialog().show(language[119].concat(": ").concat(language[120]), language[22], jPanel1);
                    Logger.log(language[83]);
                    return;
                }
                if (!file.exists()) {
                    jLabel1.setText(language[83]);
                    new ErrorDialog().show(language[135], language[22], jPanel1);
                    Logger.log(language[83]);
                    return;
                }
                new Thread(() -> {
                    getContentPane().setCursor(new Cursor(Cursor.WAIT_CURSOR));
                    // As in the file import, the current database is dumped to a fixed temp name
                    // before anything is changed.
                    String tempDumpFileName = ParseFiles.getTempFile().getName() + "-dump.sql";
                    ParseFiles.removeTempFile(tempDumpFileName);
                    jLabel1.setText(language[110].split(" ")[0] + "...");
                    try {
                        runCmdWithProgress("-h" + Tray.dbParams[0] + " --port=" + Tray.dbParams[1] + " -u" + Tray.dbParams[2] +
                                " -p" + Tray.dbParams[3] + " --result-file=\"" + tempDumpFileName + "\"", "");
                        try {
                            jLabel1.setText(language[109].split(" ")[0] + "...");
                            // Imports the chosen dump. runCmdWithProgress reads the dump's header
                            // to choose the target database and fails with an IOException if there
                            // is no marker.
                            runCmdWithProgress("-h" + Tray.dbParams[0] + " --port=" + Tray.dbParams[1] +
                                    " --user=" + Tray.dbParams[2] + " --password=" + Tray.dbParams[3], file.getAbsolutePath());
                            jLabel1.setText(language[109]);
                        } catch (IOException | InterruptedException e) {
                            // Any IOException or interrupt during the import restores the backup
                            // dump that was made just before.
                            revertDB(tempDumpFileName);
                        }
                    } catch (IOException | InterruptedException ex) {
                        // Reached only when the backup dump fails, or when the revert throws an
                        // InterruptedException. The revert reports its own IOExceptions.
                        Logger.log(ex);
                        jLabel1.setText(language[83]);
                    }
                    getContentPane().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }).start();
            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                jDialog2.setVisible(false);
            }
        }
    };

    /**
     * Shows a message for three seconds on a separate thread, then puts back the default status
     * text at index 108.
     */
    private void changeTextForPeriod(final String text) {
        new Thread(() -> {
            jLabel1.setText(text);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Logger.log(e);
            }
            jLabel1.setText(language[108]);
        }).start();
    }

    /**
     * Encodes to Cp866 and decodes back. Characters Cp866 cannot represent come back as the
     * charset's replacement character, so the text written to the batch file holds only
     * Cp866-mappable characters.
     */
    private String getCp866(String s) {
        try {
            return new String(s.getBytes("Cp866"), "Cp866");
        } catch (UnsupportedEncodingException e) {
            Logger.log(e);
            return s;
        }
    }

    /**
     * @param args    String with all parameter
     * @param sqlPath Input file or output file for mysqldump, if sqlPath is empty
     *                Then mysqldump input db constant irzserver3. Else -
     *                source dump sql file for irzservertemp for import.
     */
    private void runCmdWithProgress(String args, String sqlPath) throws IOException, InterruptedException {
        // A non-empty sqlPath means "import this dump". An empty one means "export the fixed
        // database irzserver3" with the given arguments.
        if (!sqlPath.isEmpty()) {
            // versionDump returns null when there is no marker, "" for a marker with no digits, or
            // the digits. The digits select the target database irzserver<digits>, while ""
            // selects irzservertemp.
            String version = versionDump(sqlPath);
            if (version == null) {
                throw new IOException("Unknown dump: " + sqlPath);
            }
            Logger.log("Dump accepted. Version: " + (version.isEmpty() ? "temp" : version));
            // The commands are written to a batch file in the server app directory and then run
            // through the Windows shell. This lets the "<" input redirect feed the dump to the
            // import tool.
            File file = new File(ParseFiles.getServerAppDir() + "import_db.bat");
            try (FileWriter fw = new FileWriter(file, Charset.forName("Cp866"))) {
                fw.write("chcp 65001\n");
                // Creates irzservertemp first if it does not exist, so a dump marked without a
                // version always has a target.
                fw.write(getCp866("\"" + Tray.mysqlImport + "\" " + args + " -e \"CREATE DATABASE IF NOT EXISTS irzservertemp\";\n"));
                // For version "3" this line runs the import tool against irzserver3 with the dump
                // redirected as input. For version "" it targets irzservertemp.
                fw.write(getCp866("\"" + Tray.mysqlImport + "\" " + args + " irzserver" + (version.isEmpty() ? "temp" : version) + " < \"" + sqlPath + "\"\n"));
                fw.write(getCp866("\"" + Tray.mysqlCheck + "\" " + args + " irzserver" + (version.isEmpty() ? "temp" : version)));
            }
            System.out.println("Waiting");
            // Blocks until the batch file finishes. The exit code returned by waitFor is not
            // checked on this path.
            Runtime.getRuntime().exec("cmd /C \"" + ParseFiles.getServerAppDir() + "import_db.bat\"").waitFor();
            System.out.println("Done");
            // A dump without a version was loaded into the temp database and must be migrated
            // before use.
            if (version.isEmpty()) {
                // Each confirmation must end in a YES result; any other answer throws "Migration
                // cancelled" before migration starts.
                checkNeed(new RememberConfDialog(this, true).showDialog(language[121], language[102]).name().endsWith("YES"));
                checkNeed(new RememberConfDialog(this, true).showDialog(language[161], language[102]).name().endsWith("YES"));
                jLabel1.setText(language[122] + " 0% " + language[123] + ": 0");
                // The log file name includes the current time in milliseconds, so each run writes
                // to its own file. Its parent directories are created first.
                File fileLog = new File(Logger.getLogFilePath("Migration-" + System.currentTimeMillis()));
                fileLog.getParentFile().mkdirs();
                try {
                    // Migrator writes its output to the same "-create.sql" name computed below,
                    // which is then imported by a recursive call. That call goes through the
                    // version check again.
                    int errors = migrate(true, fileLog);
                    String createDBFile = ParseFiles.getTempFile().getName() + "-create.sql";
                    runCmdWithProgress(args, createDBFile);
                    // With errors the user chooses: YES throws, so callers revert, and any other
                    // answer keeps the migrated data. With no errors, a success message is shown.
                    if (errors > 0) {
                        boolean result = new RememberConfDialog(this, true).showDialog(
                                language[123] + " " + errors + ".<br>" +
                                        language[127] + " <a href=\"file:///" + fileLog.getAbsolutePath() + "\">" + fileLog.getName() + "</a>.<br>" + language[125],
                                language[102]).name().endsWith("YES");
                        if (result) {
                            throw new IOException("Database was corrupted");
                        }
                    } else {
                        new RememberMessageDialog().centerShow(language[124], language[102]);
                    }
                    // The log file is removed only when this block ends without an exception. On
                    // failure it is kept and linked from the error dialog.
                    ParseFiles.removeTempFile(fileLog.getAbsolutePath());
                } catch (IOException e) {
                    // Shows the failure with a link to the migration log, then rethrows so the
                    // caller can revert.
                    new ErrorDialog().show(e.getMessage() + ". " + language[125] + " " +
                            language[127] + " <html><a href=\"" + fileLog.getAbsolutePath() + "\">" +
                            fileLog.getName() + ".</a></html>", language[22]);
                    throw e;
                }
            }
        } else {
            // Runs the export tool directly, without a shell, so the command line is split into
            // words first. This keeps the quoted tool path and the quoted --result-file value as
            // single arguments.
            Process p = Runtime.getRuntime().exec(arguments("\"" + Tray.mysqlExport + "\" " + args + " irzserver3"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            // The tool's standard output is read to the end before waiting, then logged as one
            // string.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            String result = builder.toString();
            Logger.log("runCmdWithProgress result: " + result);
            // A non-zero exit code of the export tool becomes an IOException. Callers treat it as
            // a failed export.
            if (p.waitFor() != 0) {
                throw new IOException("Bad exit code");
            }
        }
    }

    // the words of a command line, a quoted part kept whole and its quotes removed
    private static String[] arguments(String commandLine) {
        List<String> args = new ArrayList<>();
        // A word is a run of non-space characters and quoted sections, so quotes can sit in the
        // middle of a word. For example, the input "x.exe" -hH --result-file="a b.sql" gives
        // x.exe, -hH and --result-file=a b.sql.
        Matcher m = Pattern.compile("(?:[^\\s\"]+|\"[^\"]*\")+").matcher(commandLine);
        while (m.find()) {
            args.add(m.group().replace("\"", ""));
        }
        return args.toArray(new String[0]);
    }

    /**
     * Turns a declined confirmation into an IOException, so the cancel goes through the same
     * catch-and-rethrow path as a failed migration.
     */
    private void checkNeed(boolean check) throws IOException {
        if (!check) {
            throw new IOException("Migration cancelled");
        }
    }

    /**
     * Runs Migrator on the calling thread, with the connection settings from ParseFiles and not
     * from Tray. A second thread reports progress meanwhile. Returns the error count only when the
     * exit code is 0.
     */
    private int migrate(boolean saveHistory, File fileLog) throws IOException {
        // Fails fast with a NullPointerException carrying this message when no database parameters
        // are available.
        String[] params = Objects.requireNonNull(ParseFiles.getDbParams(), "Migration failure: Database parameters undefined");
        String createDBFile = ParseFiles.getTempFile().getName() + "-create.sql";
        Migrator migrator = new Migrator(params[0], params[1], params[2], params[3], createDBFile, fileLog);
        // Polls every 50 ms while the exit code is still -1, writing the percent done and the
        // error count to the label. An interrupt ends the loop quietly.
        Thread t = new Thread(() -> {
            try {
                while (migrator.getExitCode() == -1) {
                    Thread.sleep(50);
                    jLabel1.setText(language[122] + " " + migrator.getProgress() + "% " + language[123] + " " + migrator.getErrors());
                }
            } catch (InterruptedException ignore) {
            }
        });
        t.start();
        migrator.migrate(saveHistory);
        // Stops the poller once migrate returns. If the exit code has already left -1, the loop
        // ends by itself anyway.
        t.interrupt();
        // Any exit code other than 0 becomes an IOException whose message holds the last progress
        // and error count.
        if (migrator.getExitCode() != 0) {
            throw new IOException("Migration failed. " + language[122] + " " + migrator.getProgress() +
                    "% " + language[123] + " " + migrator.getErrors());
        }
        return migrator.getErrors();
    }

    /**
     * Looks for the marker "Database: irzserver" only in the first five lines of the file. A sixth
     * line read returns null.
     */
    private String versionDump(String sqlPath) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(sqlPath)))) {
            String line;
            String answer;
            int i;
            int numLine = 0;
            while ((line = reader.readLine()) != null) {
                if (numLine < 5) {
                    numLine++;
                } else {
                    return null;
                }
                // The marker "Database: irzserver" is 19 characters long, so adding 19 moves to
                // the character just after it.
                if ((i = line.indexOf("Database: irzserver")) != -1) {
                    int version = i += 19;
                    // Advances past consecutive digits, stopping at the end of the line. For
                    // example, "-- Database: irzserver3" gives "3", and "-- Database:
                    // irzservertemp" gives "" because "t" is not a digit.
                    for (; line.length() != i && Character.isDigit(line.charAt(i)); i++) {
                    }
                    answer = line.substring(version, i);
                    return answer;
                }
            }
        } catch (IOException e) {
            // An unreadable or missing file is logged and gives null, which the import treats as
            // an unknown dump.
            Logger.log(e);
        }
        return null;
    }

    // Variables declaration - do not modify
    private JFileChooser exportDB;
    /**
     * Buttons that open the export, dump-import and file-import dialogs. jDialog1, jDialog2 and
     * jDialog3 hold the matching choosers.
     */
    private JButton exportLabel;
    private JFileChooser importDB;
    private JButton importLabel;
    private JFileChooser importFile;
    private JButton importFileLabel;
    private JDialog jDialog1;
    private JDialog jDialog2;
    private JDialog jDialog3;
    /**
     * Shared status line, written by the UI handlers and by the background worker and poller
     * threads.
     */
    private JLabel jLabel1;
    private JPanel jPanel1;
    // End of variables declaration
}
