/*
 * Runs the i2 agent the way its host does, against the metadata folder named by the cis.metadata
 * system property, which is set once before any agent exists. Each test gets a new agent from
 * configured, which passes agent property values through AgentRunner.configure. Generation is
 * always preceded by a browse with AgentRunner.tree, because browsing is the step that connects
 * the agent. The static analyzer is cleared before each test, so a connection made in one test
 * cannot make a later one pass.
 */
package com.valredor.oda.i2oda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valredor.ODK.AgentRunner;
import com.valredor.ODK.BusObjDef;
import com.valredor.ODK.ODKException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives i2ODA as AgentRunner does, on the example metadata folder. */
class i2ODATest {
	/**
	 * Both selections name types of the same getOrder operation, an input and an output, so the
	 * generate test can check that they fold into one definition.
	 */
	static final String[] SELECTED = { "Metadata:OrderPort:getOrder:OrderRequest", "Metadata:OrderPort:getOrder:Order" };

	/**
	 * JUnit gives each test a new empty folder; configured uses it as SchemaFileLocation, so the
	 * schema files each test writes are isolated.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void service() {
		System.setProperty("cis.metadata", "example/metadata");
	}

	@BeforeEach
	void freshHost() {
		// the agent keeps its connected analyzer statically; each test starts like a new host process
		i2ODA.analyzer = null;
	}

	/**
	 * The answers are name and value pairs that are set after the three defaults, so a pair
	 * overrides a default (CISHostName cis.invalid replaces localhost) or adds a further property
	 * such as FileLocation. An odd count of answers fails with an index out of bounds.
	 */
	private i2ODA configured(String... answers) throws Exception {
		Properties values = new Properties();
		values.setProperty("DefaultBOPrefix", "P");
		values.setProperty("SchemaFileLocation", dir.toString());
		values.setProperty("CISHostName", "localhost");
		for (int i = 0; i < answers.length; i += 2)
			values.setProperty(answers[i], answers[i + 1]);
		i2ODA agent = new i2ODA();
		AgentRunner.configure(agent, values);
		return agent;
	}

	@Test
	void agentProperties() throws Exception {
		// With no values given, configure still returns the property listing: three properties,
		// and only SchemaFileLocation is required.
		assertEquals("Agent properties of com.valredor.oda.i2oda.i2ODA 1.0.0\n"
				+ "  DefaultBOPrefix (Prefix of the business object names) type 5, card 1\n"
				+ "  SchemaFileLocation (Folder for the schema files) type 5, required, card 1\n"
				+ "  CISHostName (Host of the i2 metadata service) type 5, card 1\n",
				AgentRunner.configure(new i2ODA(), new Properties()));
		assertEquals(3, new i2ODA().getAgentProperties().length);
	}

	@Test
	void browse() throws Exception {
		// Only type nodes are selectable; the service, port and operation nodes just expand.
		assertEquals("Tree\n"
				+ "  Metadata - Metadata Service [+]\n"
				+ "    InventoryPort - Port [+]\n"
				+ "      listItems - Operation [+]\n"
				+ "        ItemList - Output type [selectable]\n"
				+ "    OrderPort - Port [+]\n"
				+ "      getOrder - Operation [+]\n"
				+ "        OrderRequest - Input type [selectable]\n"
				+ "        Order - Output type [selectable]\n"
				+ "      placeOrder - Operation [+]\n"
				+ "        Order - Input type [selectable]\n"
				+ "        OrderConfirmation - Output type [selectable]\n",
				AgentRunner.tree(configured()));
	}

	@Test
	void generateDefinitionsAndSchemas() throws Exception {
		i2ODA agent = configured();
		// The browse connects the analyzer, which generateDefs needs.
		AgentRunner.tree(agent);
		Path kept = dir.resolve("P_out_getOrder_Order.xsd");
		// An output schema file already exists before generating; the final assertion shows it is
		// left untouched rather than overwritten.
		Files.writeString(kept, "kept");
		BusObjDef[] defs = agent.generateDefs(SELECTED);
		assertEquals(2, defs.length);
		// Both selections become the one P_getOrder definition, so the slot for the second
		// selection is null.
		assertNull(defs[1]);
		assertEquals("BO\tP_getOrder\tPort=OrderPort\n"
				+ "VERB\tgetOrder\t\n"
				+ "ATTR\tDummyKey\tString\t1\tKR\t255\tDummy\t\n"
				+ "ATTR\tMO_Instance\tMO_Instance\t1\t-\t\t\t\n"
				+ "ATTR\tP_in_getOrder_OrderRequest\tP_in_getOrder_OrderRequest\t1\t-\t\t\tType=input\n"
				+ "ATTR\tP_out_getOrder_Order\tP_out_getOrder_Order\t1\t-\t\t\tType=output\n\n",
				AgentRunner.definitions(defs));
		// The input schema is written as an exact copy of the service's file.
		assertEquals(Files.readString(Path.of("example/metadata/OrderPort/OrderRequest.xsd")),
				Files.readString(dir.resolve("P_in_getOrder_OrderRequest.xsd")));
		assertEquals("kept", Files.readString(kept));
	}

	@Test
	void unknownHostFailsTheFirstBrowseAndTheNextConnectsAgain() throws Exception {
		i2ODA agent = configured("CISHostName", "cis.invalid");
		assertThrows(ODKException.class, () -> AgentRunner.tree(agent));
		// The failed browse leaves no analyzer behind, so a new agent on localhost connects again
		// and browses normally.
		assertTrue(AgentRunner.tree(configured()).contains("OrderPort - Port"));
	}

	@Test
	void fileLocationWithoutValueFailsGenerate() throws Exception {
		// An empty FileLocation does not stop the browse; generating with it fails.
		i2ODA agent = configured("FileLocation", "");
		AgentRunner.tree(agent);
		assertThrows(ODKException.class, () -> agent.generateDefs(SELECTED));
	}
}
