package utils;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CommonUtils {

    public static void setFileChooserExcelMode(JFileChooser chooser) {
        setFileChooserMode(chooser, "xls");
    }

    public static void setFileChooserXmlMode(JFileChooser chooser) {
        setFileChooserMode(chooser, "xml");
    }

    public static void setFileChooserAtmSettingsMode(JFileChooser chooser) {
        setFileChooserMode(chooser, "atm2");
    }

    /** Выбор одного файла с заданным расширением */
    private static void setFileChooserMode(JFileChooser chooser, String extension) {
        chooser.resetChoosableFileFilters();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setFileFilter(new FileNameExtensionFilter(extension, extension));
    }
}
