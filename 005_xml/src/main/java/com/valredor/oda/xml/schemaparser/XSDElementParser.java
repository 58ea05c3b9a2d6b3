package com.valredor.oda.xml.schemaparser;

import com.valredor.oda.xml.XMLAgent;
import com.valredor.oda.xml.dtdparser.Attribute;
import com.valredor.oda.xml.exceptions.SchemaParserException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns an <element> declaration into a dtdparser Element and stores it in the schema repository.
 * parse sets the schema field, and getElementType and getComplexNode read it, so they always see
 * the schema of the latest parse call.
 */
public class XSDElementParser
{

	private Schema schema;

	/**
	 * getElementType and childNodeType return these values. -1 means no type attribute and no inline
	 * type, and falls to the default branches.
	 */
	private static final short SIMPLE_TYPED = 0;
	private static final short COMPLEX_TYPED = 1;
	private static final short SIMPLE_ANONYMOUS = 2;
	private static final short COMPLEX_ANONYMOUS = 3;

	/**
	 * Parses an element declaration, registers it in the schema repository
	 * and returns the name under which it was registered.
	 * 
	 * @param node the element declaration
	 * @param xsdSchema schema containing the declaration
	 * @param topLevel whether the element is processed from a content model
	 * @param reference whether the element is registered under repositoryName
	 * @param repositoryName proposed repository name
	 * @return the repository name of the element
	 * @throws SchemaParserException if a referenced type cannot be resolved
	 */
	public String parse(Node node, Schema xsdSchema, boolean topLevel, boolean reference, String repositoryName) throws SchemaParserException
	{
		XMLAgent.odkUtil.trace(5, 9000, 4, "XSDElementParser::parse");

		this.schema = xsdSchema;

		String elementName = getElementName(node);
		Schema subSchema = null;
		XMLAgent.odkUtil.trace(1, 2046, 4, elementName, schema.getFileName());
		com.valredor.oda.xml.dtdparser.Element cwElement;

		// Must follow the schema assignment above, because getElementType reads the schema field.
		int elementType = getElementType(node);

		// Start with the current schema's form defaults. A prefixed complex type replaces them
		// with those of the schema that defines the type.
		String afd = schema.m_attributeFormDefault;
		String efd = schema.m_elementFormDefault;

		XMLAgent.odkUtil.trace(1, 2019, 4, elementName);

		switch (elementType)
		{
		case COMPLEX_TYPED:
		{
			String fragment = ParserHelper.getAttributeValue((Element)node, "type");

			if (fragment == null)
			{
				throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2049,6, elementName));
			}

			boolean isPrefixed = false;
			String type = "";
			String nspaceHash = "";

			if (fragment.indexOf(':') != -1)
			{
				isPrefixed = true;
			}

			// For "tns:Addr" the prefix is resolved and hashed, giving "Addr_<hash>", or just
			// "Addr" when the hash is null.
			if (isPrefixed)
			{
				String nspaceKey = fragment.substring(0, fragment.indexOf(':'));
				type = fragment.substring(fragment.indexOf(':') + 1);
				nspaceHash = ParserHelper.getHashCode(schema.getNameSpace(nspaceKey), schema);
				if (nspaceHash != null)
				{
					repositoryName = type + "_" + nspaceHash;
				}
				else
					repositoryName = type;
				subSchema = ParserHelper.getSchemaForComplexType(schema.m_schemaRepos, schema, fragment);

				if (subSchema == null)
				{
					throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2045,6, fragment));
				}
				else
				{
					afd = subSchema.m_attributeFormDefault;
					efd = subSchema.m_elementFormDefault;
				}
			}
			else
			{
				type = fragment;
				{                	
					subSchema = ParserHelper.getSchemaForComplexType(schema.m_schemaRepos, schema, fragment);

					if (subSchema == null)
						throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2045,6, fragment));

					// Unprefixed: the suffix comes from the defining schema's target namespace,
					// not the current one.
					if (subSchema.getTargetNamespace() != null)
					{
						repositoryName = type + "_" + ParserHelper.getHashCode(subSchema.getTargetNamespace(), subSchema);
					}
					else
						repositoryName = type;
				}
			}
			
			// Complex typed elements are always stored under repositoryName, whatever the caller
			// passed.
			reference = true;

			if (topLevel)
			{
				// If an entry with the same complex type already exists, reuse it and register
				// nothing. A different type gets a fresh name from getItemName.
				if (schema.getRepos().get(repositoryName) != null)
				{
					cwElement = (com.valredor.oda.xml.dtdparser.Element)schema.getRepos().get(repositoryName);

					String type_schema = ParserHelper.getTypeofElement(node, schema);
					String type_element = null;
					if (cwElement != null)
						type_element = cwElement.getComplextype();
					else
					{
						Node curNode = getComplexNode(repositoryName);
						if (curNode != null)
						{
							type_element = ParserHelper.getTypeofElement(node, schema);
						}
					}
					if (type_schema != null && type_element != null && type_schema.equals(type_element))
					{
						return repositoryName;
					}
					else
					{
						XMLAgent.odkUtil.trace(5, 2033, 4, elementName);
						repositoryName = ParserHelper.getItemName(elementName, 0, schema);
						reference = true;
					}

				}
			}

			// When this declaration's name equals XMLAgent.m_Root, that static is rewritten to the
			// repository name.
			if (elementName.equals(XMLAgent.m_Root))
				XMLAgent.m_Root = repositoryName;

		}
		break;

		case SIMPLE_TYPED:
		case SIMPLE_ANONYMOUS:
		{
			// An existing entry that holds only the pcdata placeholder is reused when this element
			// has card "1". If the entry has more than that, a fresh name is used. Any other case
			// continues with repositoryName and reference unchanged.
			if (schema.getRepos().get(elementName) != null)
			{				
				cwElement = (com.valredor.oda.xml.dtdparser.Element)schema.getRepos().get(elementName);

				if (cwElement != null)
				{
					if (cwElement.numAttribs() == 1 && cwElement.numxmlAttribs() == 0)
					{
						String card = getCardinality((Element)node);
						if (card.equals("1") && cwElement.attribute(0).AppSpecific().equals("type=pcdata;notag"))
						{
							return elementName;
						}

					}
					else
					{
						repositoryName = ParserHelper.getItemName(elementName, 0, schema);
						reference = true;
					}

				}
			}
		}
		break;

		case COMPLEX_ANONYMOUS:
		{
			if (topLevel)
			{
				// Suffixed with a hash computed from the declaration node itself.
				repositoryName = elementName + "_" + ParserHelper.getHashCode(node, schema);
				reference = true;
				if (elementName.equals(XMLAgent.m_Root))
					XMLAgent.m_Root = repositoryName;
			}
			else
			{
				// Nested anonymous types get a namespace suffix only when the hash is non-null.
				// Otherwise the caller's repositoryName and reference stand.
				String nsHash = ParserHelper.getNSHash(schema);
				if (nsHash != null)
				{
					repositoryName = elementName + "_" + nsHash;
					reference = true;
					if (elementName.equals(XMLAgent.m_Root))
						XMLAgent.m_Root = repositoryName;
				}
			}
		}
		break;

		default:
		{
		}
		}

		com.valredor.oda.xml.dtdparser.Element element = null;

		if (!reference)
		{
			XMLAgent.odkUtil.trace(1, 2020, 4, elementName);
			element = new com.valredor.oda.xml.dtdparser.Element(elementName);
		}
		else
		{
			XMLAgent.odkUtil.trace(1, 2021, 4, repositoryName, elementName);
			element = new com.valredor.oda.xml.dtdparser.Element(repositoryName, elementName);
		}

		element.setAppSpec(elementName);

		
		XMLAgent.odkUtil.trace(5, 2022, 4, elementName);
		
		element.setAFD(afd);
		element.setEFD(efd);
		if (schema.getTargetNamespace() != null)
			element.setNS(schema.getTargetNamespace());





		// The repository key always equals the name the Element was built with. It is stored
		// before its content is filled, so a nested parse in parseandFillElement can already find
		// it.
		if (!reference)
		{
			schema.getRepos().put(elementName, element);
		}
		else
		{
			schema.getRepos().put(repositoryName, element);
		}


		XSDComplexTypeParser parser = (XSDComplexTypeParser) xsdSchema.getParser("xsdcomplex");
		ParserHelper parserHelper = (ParserHelper) xsdSchema.getParser("parserhelper");		


		Node complexNode;

		switch (elementType)
		{
		// Simple typed and simple anonymous elements get a placeholder
		// attribute so the pcdata can be tagged onto the element node
		case SIMPLE_TYPED:
		case SIMPLE_ANONYMOUS:
		{		
			element.setComplextype(ParserHelper.getTypeofElement(node, schema));	
			// Add the pcdata placeholder attribute
			element.addAttribute(new Attribute(element.getName(), 
					"String", getCardinality((Element)node), 
					isRequired((Element)node),
					"type=pcdata;notag",element.getSourceName()));

			XMLAgent.odkUtil.trace(5, 2023, 4, elementName);
			break;
		}
		case COMPLEX_TYPED:
		{
			XMLAgent.odkUtil.trace(5, 2025, 4, elementName);
			String type = ((Element)node).getAttribute("type");
			int cIndex = type.indexOf(':');
			Schema localSchema = null;
			if (subSchema != null)
				localSchema = subSchema;

			else
				localSchema = schema;

			if (cIndex != -1)
			{
				String complexName = type.substring(cIndex + 1);

				String nspacePrefix = type.substring(0, cIndex);
				String fullRefName = type.substring(cIndex + 1);
				String namespace = schema.getNameSpace(nspacePrefix);
				String nspaceHash = ParserHelper.getHashCode(schema.getNameSpace(nspacePrefix), schema);
				// Suffix only when the defining schema has a target namespace and the prefix
				// hashes. "tns:Addr" gives complex type "Addr_<hash>" and XSI type "Addr".
				if (localSchema.getTargetNamespace() != null && nspaceHash != null)
				{
					fullRefName = fullRefName + "_" + nspaceHash;
					
				}

				element.setNS(namespace);
				element.setComplextype(fullRefName);
				element.setXSItype(complexName);
				// Throws 2037 if no complex type node is registered under this name.
				complexNode = getComplexNode(fullRefName);
			}
			else
			{
				if (localSchema.getTargetNamespace() != null)
				{
					type = type + "_" + ParserHelper.getNSHash(localSchema);
					element.setNS(localSchema.getTargetNamespace());
				}
				
				element.setComplextype(type);
				element.setXSItype(((Element)node).getAttribute("type"));
				complexNode = getComplexNode(type);
			}
                
                
			// Only the named-type branch passes XMLAgent.m_TypeSub. Anonymous types always pass
			// false.
			if (XMLAgent.m_TypeSub)
			{
				parser.parseandFillElement(complexNode, localSchema, element, true);
			}
			else
			{
				parser.parseandFillElement(complexNode, localSchema, element, false);
			}

			break;
		}

		case COMPLEX_ANONYMOUS:
		{                
			XMLAgent.odkUtil.trace(5, 2024, 4, elementName);
			Node complexTypeNode = null;
			// Determine if there is a complex type
			Node child = node.getFirstChild();
			while (child != null)
			{
				String childName = child.getNodeName();
				// Matches any node name containing "complexType", so prefixed forms such as
				// "xsd:complexType" count. With no match the element gets no content.
				if ((childName != null) && (childName.indexOf("complexType") != -1))
				{
					complexTypeNode = child;
					break;
				}
				child = child.getNextSibling();	
			}
			
			if (complexTypeNode != null)
				parser.parseandFillElement(complexTypeNode, schema, element, false);
			
			
              
		break;
		}

		default:
		{
		}
		}

		XMLAgent.odkUtil.trace(5, 9001, 4, "XSDElementParser::parse");

		return repositoryName;
	}

 
	/**
	 * "unbounded", or a number above 1, gives "n". An absent attribute, 0 or 1 gives "1". Any
	 * other non-numeric text throws NumberFormatException.
	 */
	private String getCardinality(Element el)
	{
		String card;

		if (el.hasAttribute("maxOccurs"))
		{
			String maxOccurs = el.getAttribute("maxOccurs");

			if (maxOccurs.equals("unbounded"))
			{
				card = "n";
			}
			else
			{
				if ((new Integer(maxOccurs)).intValue() > 1)
				{
					card = "n";
				}
				else
				{
					card = "1";
				}
			}
		}
		else {
			card = "1";
		}

		return card;
	}
	/**
	 * Looks only in the schema field's complex node map and throws 2037 instead of returning null.
	 */
	private Node getComplexNode(String name) throws SchemaParserException
	{
		Node comptype;
		Node root = null;

		root = schema.getRootNode();

		comptype = (Node)schema.getComplexNodes().get(name);

		if (comptype != null)
		{
			return comptype;
		}
		else
		{
			XMLAgent.odkUtil.trace(0, 2037, 6, name);
			throw new SchemaParserException(XMLAgent.odkUtil.getMsg(2037,6, name));
		}
	}
	/**
	 * Only the literal "0" is optional. An absent minOccurs means required.
	 */
	private boolean isRequired(Element el)
	{
		String minOccurs;
		boolean result;

		if (el.hasAttribute("minOccurs"))
		{
			minOccurs = el.getAttribute("minOccurs");

			if (minOccurs.equals("0"))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		else
		{
			result = true;
		}

		return result;
	}

	private String getElementName(Node node)
	{
		String name = null;

		name = ((Element)node).getAttribute("name");

		return name;
	}

	private String getElementTagType(Node node)
	{
		Element element = (Element) node;

		if (element.hasAttribute("name"))
		{
			return "namedtype";
		}
		else if (element.hasAttribute("ref"))
		{
			return "reftype";
		}
		else
		{
			return null;
		}
	}

	/**
	 * With a type attribute, a built-in or known simple type gives SIMPLE_TYPED and anything else
	 * gives COMPLEX_TYPED. A prefixed built-in is checked by local part, e.g. "xs:string" gives
	 * SIMPLE_TYPED. Other names are checked with their namespace suffix, e.g. "Addr_<hash>". Without
	 * a type attribute, inline children decide.
	 */
	private int getElementType(Node node)
	{
		Element element = (Element) node;

		if (element.hasAttribute("type"))
		{
			String eleType = element.getAttribute("type");
			String baseType = eleType;
			String nspaceHash = null;
			int cIndex = baseType.indexOf(':');
			if (cIndex != -1)
			{
				baseType = baseType.substring(cIndex + 1);
				String nspacePrefix = eleType.substring(0, cIndex);
				if (Schema.isSimpleType(baseType))
				{
					return SIMPLE_TYPED;
				}
				else	
					nspaceHash = ParserHelper.getHashCode(schema.getNameSpace(nspacePrefix), schema);
				if (nspaceHash != null)
				{
					baseType = baseType + "_" + nspaceHash;
				}

			}
			else
			{
				if (Schema.isSimpleType(baseType)
					|| schema.getSimpleTypes().contains(baseType)
					|| schema.getSimpleNodes().containsKey(baseType))
				{
					return SIMPLE_TYPED;
				}
				else
				{
					if (schema.getTargetNamespace() != null)
					{
						baseType = baseType + "_" + ParserHelper.getNSHash(schema);
					}
				}
			}

			if (Schema.isSimpleType(baseType))
			{
				return SIMPLE_TYPED;
			}
			else if (schema.getSimpleTypes().contains(baseType) ||
				schema.getSimpleNodes().containsKey(baseType))
			{
				return SIMPLE_TYPED;
			}

			return COMPLEX_TYPED;
		}
		else
		{
			return childNodeType(node);
		}
	}

	private boolean hasFormAttribute(Node node)
	{
		if (((Element) node).hasAttribute("form"))
			return true;

		return false;
	}

	private String getAttributeValue(Element node, String key)
	{
		if (node.hasAttribute(key))
			return node.getAttribute(key);

		return null;
	}

	/**
	 * The first element child naming complexType gives COMPLEX_ANONYMOUS and simpleType gives
	 * SIMPLE_ANONYMOUS. No such child gives -1.
	 */
	private int childNodeType(Node node)
	{
		int type = -1;

		Node cNode = node.getFirstChild();

		while (cNode != null)
		{
			short nType = cNode.getNodeType();

			if (nType == Node.ELEMENT_NODE)
				if (cNode.getNodeName().indexOf("complexType") != -1)
				{
					return COMPLEX_ANONYMOUS;
				}
				else if (cNode.getNodeName().indexOf("simpleType") != -1)
				{
					return SIMPLE_ANONYMOUS;
				}

			cNode = cNode.getNextSibling();
		}

		return type;
	}

}
