package gui;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Фильтр диалога выбора файла: папки и файлы с указанными расширениями
 */
public class ExtensionFileFilter extends FileFilter {

    private final String description;
    private final String[] extensions;

    public ExtensionFileFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            this.extensions[i] = extensions[i].toLowerCase(Locale.ROOT);
        }
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
