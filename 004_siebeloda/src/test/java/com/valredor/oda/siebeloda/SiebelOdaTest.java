/*
 * Runs the Siebel agent through configure, init, browsing, generation and terminate, against a
 * repository file named by the siebel.repository property and agent values read from
 * example/values.properties. started layers each test's overrides on the file's values and then
 * calls init, which logs in. Several checks read static state of SiebelOda: agtProperties,
 * wrapperBOCreated and conxnMgr. Each test ends with terminate so that its connection is released.
 * Failures of definition building are checked by their bracketed codes, and repository or
 * connection failures by their message text.
 */
package com.valredor.oda.siebeloda;

import static org.junit.jupiter.api.Assertions.*;

import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.valredor.ODK.AgentProperty;
import com.valredor.ODK.AgentRunner;
import com.valredor.ODK.ODKException;
import com.valredor.ODK.TreeNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives SiebelOda as AgentRunner does, on the example repository and values. */
class SiebelOdaTest {

	@BeforeAll
	static void repository() {
		System.setProperty("siebel.repository", "example/repository.txt");
	}

	/**
	 * The stream is closed in finally even when loading fails. The pairs are applied after the
	 * file, so a pair replaces a value from the file; an odd count of pairs fails with an index
	 * out of bounds.
	 */
	static Properties values(String... pairs) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream("example/values.properties");
		try {
			p.load(in);
		} finally {
			in.close();
		}
		for (int i = 0; i < pairs.length; i += 2)
			p.setProperty(pairs[i], pairs[i + 1]);
		return p;
	}

	/**
	 * init comes after configure because it logs in with the configured values.
	 */
	static SiebelOda started(String... pairs) throws Exception {
		SiebelOda agent = new SiebelOda();
		AgentRunner.configure(agent, values(pairs));
		agent.init();
		return agent;
	}

	static String[] names(TreeNode[] nodes) {
		String[] names = new String[nodes.length];
		for (int i = 0; i < nodes.length; i++)
			names[i] = nodes[i].name;
		return names;
	}

	@Test
	void propertiesAndLogin() throws Exception {
		SiebelOda agent = new SiebelOda();
		// A wrong password does not make configure fail; the login is only refused when init runs.
		String text = AgentRunner.configure(agent, values("Password", "wrong"));
		// Counting the entries that are not null and comparing the count with the array length (7)
		// shows that no slot of agtProperties is left empty.
		int n = 0;
		for (AgentProperty p : SiebelOda.agtProperties)
			n += p == null ? 0 : 1;
		assertEquals(7, n);
		assertEquals(7, SiebelOda.agtProperties.length);
		assertEquals("Password", SiebelOda.agtProperties[1].propName);
		assertTrue(SiebelOda.agtProperties[1].isHidden);
		assertTrue(text.contains("SiebelConnectionString (Siebel connection string) type 5, required"), text);
		ODKException e = assertThrows(ODKException.class, agent::init);
		assertTrue(e.getMsg().startsWith("Login refused for user SADMIN"), e.getMsg());

		// The business object names come back sorted and without duplicates, as the analyzer
		// collects them in a TreeSet.
		agent = started();
		assertArrayEquals(new String[] { "Account", "Service Request" }, names(agent.getTreeNodes("Generate:Business Objects")));
		agent.terminate();
	}

	@Test
	void browse() throws Exception {
		SiebelOda agent = started();
		// Business objects and integration objects are selectable as whole objects, but only
		// business components are selectable one by one; integration and ASI components are only
		// shown.
		assertEquals(String.join("\n", "Tree",
				"  Convert - BO Conversion [+]",
				"    account_old.def - Repository File [selectable]",
				"  Generate - BO/IO/ASI Generation [+]",
				"    Business Objects - BO Generation [+]",
				"      Account - Business Object [selectable] [+]",
				"        Business Components - Business Component [+]",
				"          Account - Business Component [selectable]",
				"          Contact - Business Component [selectable]",
				"      Service Request - Business Object [selectable] [+]",
				"        Business Components - Business Component [+]",
				"          Service Request - Business Component [selectable]",
				"    Integration Objects - IO Generation [+]",
				"      Account IO - Integration Object [selectable] [+]",
				"        Integration Components - Integration Component [+]",
				"          Account - Integration Component",
				"          Contact - Integration Component",
				"      Account Sync IO - Integration Object [selectable] [+]",
				"        Integration Components - Integration Component [+]",
				"          Account - Integration Component",
				"    Application Services - ASI Generation [+]",
				"      Account Sync Service - Application Service [+]",
				"        ASI Objects - ASI Integration Object [+]",
				"          Account Sync IO - ASI Integration Object [selectable] [+]",
				"            ASI Components - ASI Integration Component [+]",
				"              Account - ASI Integration Component", ""), AgentRunner.tree(agent));
		agent.terminate();
	}

	@Test
	void convertWithoutFiles(@TempDir Path empty) throws Exception {
		// An empty folder still gives an expandable Convert root, but the folder has no files to
		// list, so Convert has no children.
		SiebelOda agent = started("FileLocation", empty.toString());
		assertTrue(agent.getTreeNodes(null)[0].isExpandable);
		assertEquals(0, agent.getTreeNodes("Convert").length);
		agent.terminate();
	}

	@Test
	void generate() throws Exception {
		SiebelOda agent = started();
		// The full browse creates both the business object and integration object analyzers. The
		// flag is reset because an earlier test may already have set it.
		AgentRunner.tree(agent);
		SiebelOda.wrapperBOCreated = false;
		String defs = AgentRunner.definitions(agent.generateDefs(new String[] { "Generate:Business Objects:Account",
				"Generate:Integration Objects:Account IO",
				"Generate:Application Services:Account Sync Service:ASI Objects:Account Sync IO" }));
		// Names are cleaned, so Account IO becomes Sbl_Account_IO. The Id attribute comes first
		// and is the key, and Assoc=true appears only for a field whose Association is Y. Objects
		// from the Integration Objects branch carry BSN=EAI Siebel Adapter, while the ASI object
		// carries the name of its service.
		String[] expected = { "BO\tSbl_Account_Account\tON=Account;CN=Account;VM=3\nVERB\tCreate\t\n",
				"VERB\tRetrieveByContent\t\nATTR\tId\tString\t1\tK\t\t\tFN=Id\nATTR\tName\tString\t1\tR\t100\t\tFN=Name\n",
				"ATTR\tStreet_Address\tString\t1\t-\t200\t\tFN=Street Address;MVL=Business Address;LFN=Street Address\n",
				"ATTR\tContact_Last_Name\tString\t1\t-\t50\t\tFN=Contact Last Name;MVL=Contact;LFN=Last Name;Assoc=true\n",
				"ATTR\tAccount_Status\tString\t1\t-\t30\t\tFN=Account Status;PL=Account Status\n",
				"BO\tSbl_Account_Contact\tON=Account;CN=Contact;VM=3\n",
				"BO\tSbl_Account\tON=Account\n",
				"ATTR\tSbl_Account_Account\tSbl_Account_Account\tn\t-\t\t\t\nATTR\tSbl_Account_Contact\tSbl_Account_Contact\tn\t-\t\t\t\n",
				"BO\tSbl_Account_IO_Account\tIO=Account IO;IC=Account;BSN=EAI Siebel Adapter\n",
				"ATTR\tLocation\tString\t1\t-\t50\t\tFN=Location\nATTR\tSbl_Account_IO_Contact\tSbl_Account_IO_Contact\tn\t-\t\t\t\n",
				"BO\tSbl_Account_IO_Contact\tIO=Account IO;IC=Contact;BSN=EAI Siebel Adapter\n",
				"BO\tSbl_Account_IO\tIO=Account IO;BSN=EAI Siebel Adapter\n",
				"BO\tSbl_Account_Sync_IO_Account\tIO=Account Sync IO;IC=Account;BSN=Account Sync Service\n",
				"BO\tSbl_Account_Sync_IO\tIO=Account Sync IO;BSN=Account Sync Service\n" };
		for (String s : expected)
			assertTrue(defs.contains(s), s + " not in\n" + defs);
		// Splitting on a newline before BO gives one piece per definition, since the first BO line
		// has no newline before it. That makes 8 pieces: Account with 2 components and a wrapper
		// (3), Account IO with 2 components and a top definition (3), and Account Sync IO with 1
		// component and a top definition (2).
		assertEquals(8, defs.split("\nBO\t").length);
		assertTrue(SiebelOda.wrapperBOCreated);
		agent.terminate();
	}

	@Test
	void generateSelectedComponentWithPrefixAnswer() throws Exception {
		// The BOPrefix pair answers the builder's prefix question, so the names start with X.
		SiebelOda agent = started("BOPrefix", "X");
		agent.getTreeNodes("Generate:Business Objects");
		String defs = AgentRunner.definitions(agent.generateDefs(new String[] {
				"Generate:Business Objects:Account:Business Components:Contact" }));
		assertTrue(defs.startsWith("BO\tX_Account_Contact\tON=Account;CN=Contact;VM=3\n"), defs);
		assertTrue(defs.contains("\n\nBO\tX_Account\tON=Account\n"), defs);
		// Only the selected Contact component and its wrapper are built; the Account component is
		// left out.
		assertEquals(2, defs.split("\nBO\t").length);
		agent.terminate();
	}

	@Test
	void convertSelectedFile() throws Exception {
		SiebelOda agent = started();
		agent.getTreeNodes("Convert");
		String defs = AgentRunner.definitions(agent.generateDefs(new String[] { "Convert:account_old.def" }));
		// The positional object and component names become ON and CN, and no VM part is added. The
		// verbs come from the file as they stand, which is why the wrapper ends with only Create
		// and Retrieve.
		assertTrue(defs.startsWith("BO\tOld_Account_Account\tON=Account;CN=Account\nVERB\tCreate\t\n"), defs);
		assertTrue(defs.contains("ATTR\tId\tString\t1\tK\t\t\tFN=Id\n"), defs);
		// The default Active is kept, and the older pick, from, to and set words become PL, From,
		// To and Restrict.
		assertTrue(defs.contains("ATTR\tAccount_Status\tString\t1\t-\t30\tActive\tFN=Account Status;PL=Account Status;"
				+ "From=Value;To=Account Status;Restrict=Type = 'ACCOUNT_STATUS'\n"), defs);
		assertTrue(defs.endsWith("\n\nBO\tOld_Account\tON=Account\nVERB\tCreate\t\nVERB\tRetrieve\t\n"
				+ "ATTR\tOld_Account_Account\tOld_Account_Account\tn\t-\t\t\t\n\n"), defs);
		agent.terminate();
	}

	@Test
	void mappingTable() {
		assertEquals("FN=A;MVL=B;LFN=C;Assoc=true;PL=D;From=E;To=F;Restrict=G",
				SiebelBOConverter.convertAppInfo("nm=A:mvg=B:nomvl=C:Assc:pick=D:from=E:to=F:set=G", new String[] { "FN" }));
		// newer text stays as it is; a bare value past the positions too
		assertEquals("FN=A;MVL=B;LFN=C", SiebelBOConverter.convertAppInfo("FN=A;MVL=B;LFN=C", new String[] { "FN" }));
		// The first two bare values take ON and CN; X is past the positions given, so it passes
		// through unchanged.
		assertEquals("ON=BO;CN=BC;X", SiebelBOConverter.convertAppInfo("BO:BC:X", new String[] { "ON", "CN" }));
	}

	@Test
	void convertErrors(@TempDir Path dir) throws Exception {
		// The BO line has the three fields it needs, but the ATTR line has three instead of eight,
		// so it is not a definition line. A missing file gives the same code.
		Files.writeString(dir.resolve("bad.def"), "BO\tA\t\nATTR\tB\tString\n");
		SiebelOda agent = started("FileLocation", dir.toString());
		assertArrayEquals(new String[] { "bad.def" }, names(agent.getTreeNodes("Convert")));
		assertEquals("[1007]", assertThrows(ODKException.class,
				() -> agent.generateDefs(new String[] { "Convert:bad.def" })).getMsg());
		assertEquals("[1007]", assertThrows(ODKException.class,
				() -> agent.generateDefs(new String[] { "Convert:missing.def" })).getMsg());
		agent.terminate();
	}

	@Test
	void generateErrors() throws Exception {
		SiebelOda agent = started();
		// no branch browsed: no analyzer for the builder
		assertEquals("[1004]", assertThrows(ODKException.class,
				() -> agent.generateDefs(new String[] { "Generate:Business Objects:Account" })).getMsg());
		agent.getTreeNodes("Generate:Business Objects");
		// Only the business object branch was browsed, so integration objects cannot be built. An
		// unknown business object name also fails, because its Id is not found, and both failures
		// give the same code.
		assertEquals("[1010]", assertThrows(ODKException.class,
				() -> agent.generateDefs(new String[] { "Generate:Integration Objects:Account IO" })).getMsg());
		assertEquals("[1010]", assertThrows(ODKException.class,
				() -> agent.generateDefs(new String[] { "Generate:Business Objects:Nothing" })).getMsg());
		agent.terminate();
	}

	@Test
	void unknownRepository() throws Exception {
		SiebelOda agent = started("RepositoryName", "Other Repository");
		ODKException e = assertThrows(ODKException.class, () -> agent.getTreeNodes("Generate:Integration Objects"));
		// The analyzer's not-found message reaches the caller unchanged.
		assertEquals("Repository Other Repository not found", e.getMsg());
		agent.terminate();
	}

	@Test
	void terminateReleasesConnection() throws Exception {
		SiebelOda agent = started();
		SiebelDataBean bean = SiebelOda.conxnMgr.getConnection();
		// After terminate the bean itself is logged off, and the manager holds no connection, so a
		// later browse fails with the manager's message.
		agent.terminate();
		SiebelException off = assertThrows(SiebelException.class, () -> bean.getBusObject("Repository Details"));
		assertEquals("Not logged in", off.getErrorMessage());
		ODKException e = assertThrows(ODKException.class, () -> agent.getTreeNodes("Generate:Business Objects"));
		assertEquals("No open connection to the Siebel server", e.getMsg());
	}
}
