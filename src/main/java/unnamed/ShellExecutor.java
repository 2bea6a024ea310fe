package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs a fixed shell command and returns the lines that it prints, or null when it cannot run or
 * prints nothing.
 */
public class ShellExecutor {

	public enum Command {
		// prints the path of the su binary if there is one
		check_su_binary(new String[] { "/system/xbin/which", "su" });

		final String[] command;

		Command(String[] command) {
			this.command = command;
		}
	}

	public ArrayList<String> execute(Command command) {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec(command.command);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line = in.readLine(); line != null; line = in.readLine())
				lines.add(line);
			in.close();
			process.waitFor();
		} catch (Exception e) {
			return null;
		}
		return lines.isEmpty() ? null : lines;
	}
}
