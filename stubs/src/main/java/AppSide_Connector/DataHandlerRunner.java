// The connector framework's part, standing in for the host program: runs one data handler.
// Usage: DataHandlerRunner <handler class> <options file> <XML file> [business object]
// Each property of the options file becomes an attribute of a configuration business object, which
// goes to every call as the handler's config. The XML file is read into a new business object, or
// into a new instance of the business object named, and printed; then the business object is
// written back with getStringFromBO and getStreamFromBO (whose bytes are shown decoded with the
// option Encoding, if set).
package AppSide_Connector;

import CxCommon.BusObjSpec;
import CxCommon.BusinessObject;
import CxCommon.BusinessObjectInterface;
import CxCommon.CxObjectAttr;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public class DataHandlerRunner {
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: DataHandlerRunner <handler class> <options file> <XML file> [business object]");
			System.exit(2);
		}
		Object handler = Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Properties options = new Properties();
		try (InputStream in = new FileInputStream(args[1])) {
			options.load(in);
		}
		BusinessObjectInterface config = configObject(options);
		Reader xml = new StringReader(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
		Class c = handler.getClass();
		try {
			BusinessObjectInterface bo;
			if (args.length > 3) {
				bo = JavaConnectorUtil.createBusinessObject(args[3]);
				c.getMethod("getBO", Reader.class, BusinessObjectInterface.class, Object.class).invoke(handler, xml, bo, config);
			}
			else {
				bo = (BusinessObjectInterface) c.getMethod("getBO", Reader.class, Object.class).invoke(handler, xml, config);
			}
			System.out.println("Business object:");
			System.out.print(bo.dump());
			System.out.println("getStringFromBO:");
			System.out.println(c.getMethod("getStringFromBO", BusinessObjectInterface.class, Object.class).invoke(handler, bo, config));
			InputStream stream = (InputStream) c.getMethod("getStreamFromBO", BusinessObjectInterface.class, Object.class)
					.invoke(handler, bo, config);
			byte[] bytes = stream.readAllBytes();
			String encoding = options.getProperty("Encoding", "");
			Charset charset = encoding.length() > 0 ? Charset.forName(encoding) : Charset.defaultCharset();
			System.out.println("getStreamFromBO: " + bytes.length + " bytes in " + charset);
			System.out.println(new String(bytes, charset));
		}
		catch (InvocationTargetException e) {
			System.out.println("Failed: " + e.getCause());
			System.exit(1);
		}
	}

	/** A business object whose attributes are the options, each set to its value. */
	public static BusinessObjectInterface configObject(Properties options) throws Exception {
		BusObjSpec spec = new BusObjSpec("DataHandlerConfig", "");
		TreeSet names = new TreeSet(options.stringPropertyNames());
		for (Iterator it = names.iterator(); it.hasNext();)
			spec.addAttribute(new CxObjectAttr((String) it.next(), "String", "1", "", "", ""));
		BusinessObject config = new BusinessObject(spec);
		for (Iterator it = names.iterator(); it.hasNext();) {
			String name = (String) it.next();
			config.setAttrValue(name, options.getProperty(name));
		}
		return config;
	}
}
