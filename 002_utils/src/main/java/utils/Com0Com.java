package utils;

import channelserver.NIOServer;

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
			for(int i=1;i<ports.length;i+=2) {
				if(ports[i].contains(" PortName")) {
					try {
						int[] asd = new int[2];
						asd[0] = Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM")+4, ports[i].indexOf(',')));
						asd[1] = Integer.parseInt(ports[i+1].substring(ports[i+1].indexOf("=COM")+4, ports[i+1].indexOf(',')));
						vcoms.add(asd);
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
		if(!NIOServer.win) {
			return null;
		}
		
		ProcessBuilder pb;
		if(NIOServer.serv64) {
			pb = new ProcessBuilder("com0com\\" + util, command);
		}else {
			pb = new ProcessBuilder("com0com\\"+ util, command);
		}
		Process p = pb.start();
		InputStream is = p.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		char[] c = new char[10000];
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			Logger.log(ex);
		}
		int q = br.read(c);
		if(q<1) {
			return null;
		}
		char[] actually = new char[q];
		System.arraycopy(c, 0, actually, 0, q);
		return new String(actually);
	}
}
