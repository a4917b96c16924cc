/*
 * Runs the com0com tool setupc.exe from the "com0com" folder as a child process and parses its
 * text output. The output of "list" is split on "CNC", so pieces 1, 3, 5 and so on hold the first
 * port of each pair and the next piece the second. getComs and remove read COM numbers from these
 * pieces, install adds a pair, and getFreePair picks two unused numbers from comStart up to 256.
 */
package utils;

import channelserver.NIOServer;
import gui.Tray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Com0Com {

	public static ArrayList<int[]> getComs() throws IOException{
		String list = getList();
		ArrayList<int[]> vcoms = new ArrayList<int[]>();
		if(list!=null) {
			String ports[] = list.split("CNC");
			// For example, a piece containing "PortName=COM16," gives 16, the text from after
			// "=COM" to the first comma. Pieces that fail to parse are skipped, so one bad pair
			// does not stop the rest.
			for(int i=1;i<ports.length;i+=2) {
				if(ports[i].contains(" PortName")) {
					try {
						int[] pair = new int[2];
						pair[0] = Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM")+4, ports[i].indexOf(',')));
						pair[1] = Integer.parseInt(ports[i+1].substring(ports[i+1].indexOf("=COM")+4, ports[i+1].indexOf(',')));
						vcoms.add(pair);
					} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
					}
				}
			}
		}
		return vcoms;
	}
	
	private static String getList() throws IOException {
		return execute("list");
	}
	private static String execute(String command) throws IOException {
		return execute(command, "setupc.exe");
	}
	private static String execute(String command, String util) throws IOException {
		ProcessBuilder pb;
		if(NIOServer.serv64) {
			// The command line is split on spaces, so no argument may contain a space.
			pb = new ProcessBuilder(("com0com/" + util + " " + command).split(" "));
		}else {
			pb = new ProcessBuilder(("com0com/"+ util + " " + command).split(" "));
		}
		Process p = pb.start();
		InputStream is = p.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		char[] c = new char[10000];
		// Output is read after a fixed one-second pause and then up to end of stream; empty output
		// returns null, which callers treat as no list.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			Logger.log(ex);
		}
		StringBuilder sb = new StringBuilder();
		int q;
		while((q = br.read(c)) > 0) {
			sb.append(c, 0, q);
		}
		if(sb.length()<1) {
			return null;
		}
		return sb.toString();
	}

    // configurator's members

    private static int comStart = 16;

    /**
     * Sets the lowest number getFreePair will try, 16 unless changed here.
     */
    public static void setComStart(int com) {
        comStart = com;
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
                    // The pair index is the text between the piece's first character and "
                    // PortName". Only the first pair whose ports are exactly COMa and COMb is
                    // removed; false means no such pair or no output.
                    m[0] = Integer.parseInt(ports[i].substring(1, ports[i].indexOf(" PortName")));
                    m[1] = Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(',')));
                    m[2] = Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(',')));

                    if (m[1] != a || m[2] != b) {
                        continue;
                    }

                    remove(m[0]);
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

    /**
     * Takes the first two numbers from comStart to 256 used neither by a pair in coms nor by a
     * "COMn" name in Tray.confFrame.coms. Example: comStart 16, coms holding 16 and 17, and the
     * config listing COM18 give 19 and 20; returns null if fewer than two are free.
     */
    public static ComPair getFreePair(ArrayList<ComPair> coms) {
        int[] pair = {-1, -1};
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
        if (pair[0] > 0 && pair[1] > 0) {
            return new ComPair(pair[0], pair[1]);
        }
        return null;
    }
}
