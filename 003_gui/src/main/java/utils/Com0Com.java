/*
 * Drives the setupc.exe tool to list, create and remove pairs of linked virtual COM ports, and
 * picks free numbers for a new pair. Every operation runs through execute, which returns the
 * tool's whole output as one string. getComs and remove parse the "list" output by splitting it on
 * "CNC" and reading the number after "=COM". getFreePair combines the shared lower bound comStart
 * with the names in Tray.confFrame.coms.
 */
package utils;

import gui.Tray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Com0Com {

    /**
     * This is the lowest port number getFreePair will hand out; setComStart changes it.
     */
    private static int comStart = 16;

    public static void setComStart(int com) {
        comStart = com;
    }

    public static ArrayList<ComPair> getComs() throws IOException {
        String list = getList();
        ArrayList<ComPair> vcoms = new ArrayList<>();
        if (list != null) {
            String[] ports = list.split("CNC");
            // Text before the first "CNC" lands at index 0, so each odd segment holds a pair's
            // first port and the next segment holds its second. For example, "A0
            // PortName=COM16,dcd=ropen" gives 16, the text between "=COM" and the first comma.
            for (int i = 1; i < ports.length; i += 2) {
                if (ports[i].contains(" PortName=COM")) {
                    // A segment without a comma or a number is skipped, and the scan goes on.
                    try {
                        vcoms.add(new ComPair(
                                Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(','))),
                                Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(','))))
                        );
                    } catch (NumberFormatException | StringIndexOutOfBoundsException ignore) {
                    }
                }
            }
        }

        return vcoms;
    }

    public static String install(int a, int b) throws IOException {
        return execute("install portName=COM" + a + ",dcd=ropen portName=COM" + b + ",dcd=ropen");
    }

    public static boolean remove(int a, int b) throws IOException {
        String list = execute("list");
        if (list == null) {
            return false;
        }
        String[] ports = list.split("CNC");
        for (int i = 1; i < ports.length; i += 2) {
            if (ports[i].contains(" PortName")) {
                try {
                    Integer[] m = new Integer[3];
                    // The digits between the leading letter and " PortName" are the pair index,
                    // e.g. "A0 PortName=..." gives 0, which "--silent remove" takes.
                    m[0] = Integer.parseInt(ports[i].substring(1, ports[i].indexOf(" PortName")));
                    m[1] = Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(',')));
                    m[2] = Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(',')));

                    if (m[1] != a || m[2] != b) {
                        continue;
                    }

                    remove(m[0]);
                    // Only the first pair that matches both numbers in this order is removed, so
                    // (16,17) does not match a pair listed as (17,16).
                    return true;
                } catch (NumberFormatException | StringIndexOutOfBoundsException ignore) {
                }
            }
        }
        return false;
    }

    private static void remove(int com) throws IOException {
        execute("--silent remove " + com);
    }

    private static String getList() throws IOException {
        Logger.log("Get Com LIST");
        return execute("list");
    }

    private static String execute(String command) throws IOException {
        ProcessBuilder pb;
        if (Tray.serv64) {
            // The command is split on single spaces, so no argument may contain a space, and the
            // tool path is relative to the working directory.
            pb = new ProcessBuilder(("..\\com0com\\setupc.exe " + command).split(" "));
        } else {
            pb = new ProcessBuilder(("..\\com0com\\setupc.exe " + command).split(" "));
        }
        Process p = pb.start();

        InputStream is = p.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String[] line = new String[10000];
        // Read all output lines of setupc into the buffer
        for (int t = 0; (line[t] = br.readLine()) != null; t++) {
        }

        // Lines are joined with no separator, so parsing depends on the "CNC" markers rather than
        // on line breaks.
        StringBuilder builder = new StringBuilder();
        for (String s : line) {
            builder.append(s);
        }

        return builder.toString();
    }

    public static ComPair getFreePair(ArrayList<ComPair> coms) {
        int[] pair = {-1, -1};
        // Takes the first two numbers from comStart to 256 that are used neither by an existing
        // pair nor by a "COMn" name. With comStart 16, pair (16,17) and COM18 listed, the result
        // is (19,20).
        for (int i = comStart; i < 257; i++) {
            boolean exists = false;
            for (ComPair cc : coms) {
                if (cc.com0 == i || cc.com1 == i) {
                    Logger.log("COM " + i + " Exists");
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                for (String c : Tray.confFrame.coms) {
                    if (c.length() >= 4 && c.startsWith("COM")) {
                        if (Integer.parseInt(c.substring(3)) == i) {
                            exists = true;
                            break;
                        }
                    }
                }
            }
            if (!exists) {
                if (pair[0] >= 0) {
                    pair[1] = i;
                    break;
                }
                pair[0] = i;
            }
        }
        // With fewer than two free numbers, a -1 remains and null is returned.
        if (pair[0] > 0 && pair[1] > 0) {
            return new ComPair(pair[0], pair[1]);
        }
        return null;
    }
}
