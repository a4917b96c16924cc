package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.function.Consumer;

public class LaunchController {
    /**
     * Заглушка от повторного запуска
     */
    public static void control() {
        control(ParseFiles.getPid(), ParseFiles::setPid);
    }

    /**
     * Заглушка от повторного запуска программы со своим файлом pid
     * @param prevPid pid, записанный предыдущим запуском
     * @param savePid запись pid этого запуска
     */
    public static void control(String prevPid, Consumer<String> savePid) {
        boolean needToClose = false;

        // Every JVM launcher image is listed, since the previous run may have used any of them.
        String[] javaStartPrograms = {"java.exe", "javaw.exe", "javaws.exe"}; // Список приложений старта виртуальной машины
        for (String javaStartProgram : javaStartPrograms) {
            try (BufferedReader taskListReader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("cmd /C tasklist /FI \"ImageName eq " + javaStartProgram + "\"").getInputStream()))){
                String line;

                while ((line = taskListReader.readLine()) != null) { // Получение вывода приложения
                    /*
                      Образец вывода:
                      tmp[0] - задача
                      tmp[1] - ПИД
                     */
                    String[] tmp = line.split("[\\s]+"); // Игнорируем несколько пробелов
                    // Column 1 of each tasklist line is the PID. A null prevPid never matches.
                    if (tmp.length > 1) needToClose |= tmp[1].equalsIgnoreCase(prevPid);
                }
            }
            catch (IOException e) {
                Logger.log(e);
            }
        }

        if (needToClose) {
            Logger.log("Application has already been launched");
            // Exits with code 9 and does not save a pid.
            System.exit(9);
        }

        // Saved only after the check, so this run is never compared against itself.
        savePid.accept(ManagementFactory.getRuntimeMXBean().getName()); // Получение JAVA pid
    }
}
