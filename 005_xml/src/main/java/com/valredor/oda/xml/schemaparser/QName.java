package com.valredor.oda.xml.schemaparser;

/**
 * A type name qualified by the target namespace of the schema that declares it; null means no
 * namespace. Held in the derived types table of SchemaParser.
 */
public class QName
{
	private final String name;
	private final String ns;

	public QName(String name, String ns)
	{
		this.name = name;
		this.ns = ns;
	}

	public String getName()
	{
		return name;
	}

	public String getNS()
	{
		return ns;
	}
}
