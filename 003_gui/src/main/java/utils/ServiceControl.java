/*
 * Controls one fixed Windows service through the sc command, judging its state by searching the
 * command's combined output text.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ServiceControl {
	/**
	 * Waits for the process to end, then appends error output before standard output, each only if
	 * ready and without line breaks, so the result is one string for logging or substring checks.
	 */
	private static String execute(String command) throws IOException {
		Process proc= Runtime.getRuntime().exec(command);
		BufferedReader er= new BufferedReader(new InputStreamReader(proc.getErrorStream()));
		BufferedReader in= new BufferedReader(new InputStreamReader(proc.getInputStream()));
		try {
			Thread.sleep(300);
			proc.waitFor();
		} catch(InterruptedException e) {
			Logger.log(e);
		}
		StringBuilder out= new StringBuilder();
		String line;
		if(er.ready())
			while((line= er.readLine())!= null)
				out.append(line);
		if(in.ready())
			while((line= in.readLine())!= null)
				out.append(line);
		return out.toString();
	}
	public static void start() throws IOException {
		Logger.log("Start Service iRZ_Collector_Server_3: "+ServiceControl.execute("sc start iRZ_Collector_Server_3"));
	}
	public static void stop() throws IOException {
		Logger.log("STOP Service iRZ_Collector_Server_3: "+ServiceControl.execute("sc stop iRZ_Collector_Server_3"));
	}

	public static boolean isRunning() throws IOException {
		String command= "sc query iRZ_Collector_Server_3";
		String state= execute(command);
		// True when the sc query output contains "RUNNING" anywhere.
		return state.contains("RUNNING");
	}
}
