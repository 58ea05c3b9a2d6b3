// Stand-in for the connector framework's utility class on the application side. Business objects
// are made from the definitions (DESIGN.md's definition format) in the files or folders named by the
// system property bo.definitions, several joined with the path separator; a folder gives all its
// files. The connector's configuration is the properties file named by the system property
// connector.config. Both are read again when the property changes. Trace lines up to the
// configured TraceLevel (default 0: none) and log lines go to standard error.
package AppSide_Connector;

import CxCommon.BusObjSpec;
import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;
import CxCommon.Exceptions.BusObjSpecNameNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class JavaConnectorUtil {
	private static String definitionsFrom;
	private static Hashtable definitions;
	private static String configFrom;
	private static Properties config;

	public static synchronized BusinessObjectInterface createBusinessObject(String name) throws BusObjSpecNameNotFoundException {
		String from = System.getProperty("bo.definitions", "");
		if (!from.equals(definitionsFrom)) {
			Hashtable read = new Hashtable();
			String[] paths = from.split(File.pathSeparator);
			for (int i = 0; i < paths.length; i++) {
				File path = new File(paths[i]);
				File[] files = path.isDirectory() ? path.listFiles(File::isFile) : new File[] { path };
				Arrays.sort(files);
				for (int j = 0; j < files.length && paths[i].length() > 0; j++)
					readDefinitions(files[j], read);
			}
			definitions = read;
			definitionsFrom = from;
		}
		BusObjSpec spec = (BusObjSpec) definitions.get(name);
		if (spec == null)
			throw new BusObjSpecNameNotFoundException("No definition of the business object " + name);
		return new BusinessObject(spec);
	}

	private static void readDefinitions(File file, Hashtable into) {
		try {
			List lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
			BusObjSpec spec = null;
			for (int n = 0; n < lines.size(); n++) {
				String line = (String) lines.get(n);
				String[] f = Arrays.copyOf(line.split("\t", -1), 8);
				for (int k = 0; k < f.length; k++)
					f[k] = f[k] == null ? "" : f[k];
				if (line.trim().length() == 0) {
					spec = null;
				}
				else if (f[0].equals("BO")) {
					spec = new BusObjSpec(f[1], f[2]);
					into.put(f[1], spec);
				}
				else if (f[0].equals("ATTR") && spec != null) {
					spec.addAttribute(new CxObjectAttr(f[1], f[2], f[3], f[4], f[6], f[7]));
				}
				else if (!f[0].equals("VERB") || spec == null) {
					throw new IOException(file + ":" + (n + 1) + ": not a line of a definition: " + line);
				}
			}
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The value of a property of the connector's configuration, null when unset. */
	public static synchronized String getConfigProp(String name) {
		String from = System.getProperty("connector.config", "");
		if (!from.equals(configFrom)) {
			Properties read = new Properties();
			if (from.length() > 0) {
				try (InputStream in = new FileInputStream(from)) {
					read.load(in);
				}
				catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			config = read;
			configFrom = from;
		}
		return config.getProperty(name);
	}

	public static void traceWrite(int level, String msg) {
		String traceLevel = getConfigProp("TraceLevel");
		if (traceLevel != null && level <= Integer.parseInt(traceLevel.trim()))
			System.err.println("TRACE " + level + " " + msg);
	}

	public static void logMsg(String msg) {
		System.err.println("LOG " + msg);
	}

	/** The value of an attribute that is present but empty. */
	public static Object getBlankValue() {
		return "";
	}
}
