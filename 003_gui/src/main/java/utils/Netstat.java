/*
 * Collects the local TCP ports held by other processes by parsing the output of netstat -aon.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Netstat {
    public static Collection<Integer> getBlockedPorts(String ip, String pid) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("cmd /C netstat -aon").getInputStream()))){
            String line;
            Set<Integer> set = new HashSet<>();
            while ((line = br.readLine()) != null) {
                // Образец:
                //  Проток Локальные адреса Зарубеж.адреса Состояние PID
                //  tmp[1]  tmp[2]          tmp[3]         tmp[4]    tmp[5]
                String[] tmp = line.split("[\\s]+"); // Игнорируем несколько пробелов
                if (tmp.length > 5
                        && tmp[1].equals("TCP")
                        && (tmp[4].equals("ESTABLISHED") || tmp[4].equals("LISTENING"))
                        && !tmp[5].equals(pid)
                ) {
                    // The port is always the last part after splitting on ":", including for
                    // bracketed IPv6 addresses.
                    String[] ipPort = tmp[2].split(":");
                    if (ipPort.length > 1 && (isValidIP(ipPort[ipPort.length - 2]) || ipPort[ipPort.length - 2].equals(ip))) {
                        set.add(Integer.parseInt(ipPort[ipPort.length - 1]));
                    }
                }
            }
            return set;
        } catch (IOException e) {
            Logger.log(e);
            return Collections.emptyList();
        }
    }

    private static boolean isValidIP(String ip) {
        if (!ip.isEmpty() && !ip.equals("0.0.0.0") && !ip.equals("127.0.0.1")) {
            String[] ipArr = ip.split("\\.");
            return ipArr.length != 4;
        }
        return true;
    }
}
