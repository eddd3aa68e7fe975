/*
 * Stand-in for the platform's matrix.db.MQLCommand: the platform's database can't be had here.
 * It understands "print bus TYPE NAME REVISION select SELECTABLE dump" and answers from the
 * business objects in the properties file named by the system property matrix.db
 * (key TYPE|NAME|REVISION|SELECTABLE, value the dump).
 */
package matrix.db;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class MQLCommand {

	private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");
	private static final Pattern PRINT_BUS = Pattern.compile("print\\s+bus\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+select\\s+(.+?)\\s+dump\\s*;?\\s*");

	private String _result = "";

	public boolean executeCommand(Context context, String command, String[] args) throws MatrixException {
		String text = ARGUMENT.matcher(command).replaceAll(m -> Matcher.quoteReplacement(args[Integer.parseInt(m.group(1)) - 1]));
		_result = "";
		Matcher printBus = PRINT_BUS.matcher(text);
		if (!printBus.matches()) {
			return false;
		}
		String value = database().getProperty(String.join("|", printBus.group(1), printBus.group(2), printBus.group(3), printBus.group(4)));
		if (value == null) {
			return false;
		}
		_result = value;
		return true;
	}

	public String getResult() {
		return _result;
	}

	public void close(Context context) {
		_result = "";
	}

	private static Properties database() throws MatrixException {
		String file = System.getProperty("matrix.db");
		if (file == null) {
			throw new MatrixException("No database: set the system property matrix.db");
		}
		Properties objects = new Properties();
		try (Reader reader = new FileReader(file)) {
			objects.load(reader);
		} catch (IOException e) {
			throw new MatrixException(e);
		}
		return objects;
	}
}
