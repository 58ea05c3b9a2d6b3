// Stand-in for the i2 metadata service: runs its functions getPortTypes and getSchemasForOperation
// on the metadata folder. Layout of that folder: each sub-folder is a port of that name; its file
// operations.txt lists the port's operations, one a line as "<operation> <input type> <output type>"
// ("-" for no type, "#" starts a comment line); the schema of a type is the file
// "<type without namespace prefix>.xsd" in the port's folder.
package com.i2.cis.api.connector;

import com.i2.cis.operation.service.metadata.beans.SegInputOutputSchemas;
import com.i2.cis.operation.service.metadata.beans.SegOperation;
import com.i2.cis.operation.service.metadata.beans.SegOperationID;
import com.i2.cis.operation.service.metadata.beans.SegPortType;
import com.i2.cis.operation.service.metadata.beans.SegPortTypes;
import com.i2.cis.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.resource.ResourceException;

public class CISInteraction {
	private File folder;

	CISInteraction(File folder) {
		this.folder = folder;
	}

	public CISRecord execute(CISInteractionSpec spec, CISRecord input) throws ResourceException {
		String function = spec.getFunctionName();
		CISRecord output = new CISRecord();
		if ("getPortTypes".equals(function)) {
			SegPortTypes portTypes = new SegPortTypes();
			portTypes.setPortTypeAsArray(readPorts());
			output.setBody(portTypes);
		} else if ("getSchemasForOperation".equals(function) && input.getAsObject() instanceof SegOperationID) {
			SegOperationID id = (SegOperationID) input.getAsObject();
			SegOperation op = findOperation(id.getPortType(), id.getOperation());
			SegInputOutputSchemas schemas = new SegInputOutputSchemas();
			schemas.setInputSchema(readSchema(id.getPortType(), op.getInputTypeName()));
			schemas.setOutputSchema(readSchema(id.getPortType(), op.getOutputTypeName()));
			output.setBody(schemas);
		} else {
			throw new ResourceException("Unknown function " + function);
		}
		return output;
	}

	private SegPortType[] readPorts() throws ResourceException {
		File[] dirs = folder.listFiles(File::isDirectory);
		if (dirs == null)
			throw new ResourceException("Cannot read the metadata folder " + folder);
		Arrays.sort(dirs);
		SegPortType[] ports = new SegPortType[dirs.length];
		for (int i = 0; i < dirs.length; i++) {
			Vector ops = new Vector();
			String[] lines = read(new File(dirs[i], "operations.txt")).split("\n");
			for (int j = 0; j < lines.length; j++) {
				String[] f = lines[j].trim().split("\\s+");
				if (f[0].length() == 0 || f[0].startsWith("#"))
					continue;
				if (f.length != 3)
					throw new ResourceException("Bad line in " + dirs[i].getName() + "/operations.txt: " + lines[j]);
				SegOperation op = new SegOperation();
				op.setName(f[0]);
				op.setInputTypeName(f[1].equals("-") ? null : f[1]);
				op.setOutputTypeName(f[2].equals("-") ? null : f[2]);
				ops.add(op);
			}
			ports[i] = new SegPortType();
			ports[i].setName(dirs[i].getName());
			SegOperation[] opArray = new SegOperation[ops.size()];
			ops.copyInto(opArray);
			ports[i].setOperationAsArray(opArray);
		}
		return ports;
	}

	private SegOperation findOperation(String port, String operation) throws ResourceException {
		SegPortType[] ports = readPorts();
		for (int i = 0; i < ports.length; i++) {
			SegOperation[] ops = ports[i].getOperationAsArray();
			for (int j = 0; ports[i].getName().equals(port) && j < ops.length; j++) {
				if (ops[j].getName().equals(operation))
					return ops[j];
			}
		}
		throw new ResourceException("Unknown operation " + operation + " of port " + port);
	}

	/** The type's schema in the wire form, wrapped as CDATA; null when there is no type. */
	private String readSchema(String port, String type) throws ResourceException {
		if (type == null)
			return null;
		String name = type.substring(type.indexOf(':') + 1);
		return "<![CDATA[" + read(new File(new File(folder, port), name + ".xsd")) + "]]>";
	}

	private static String read(File file) throws ResourceException {
		try {
			return FileUtil.readFile(file.getPath());
		} catch (IOException e) {
			throw new ResourceException("Cannot read " + file + ": " + e.getMessage());
		}
	}
}
