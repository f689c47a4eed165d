/*
 * Builds a dictionary from a temporary XML file and looks entries up by code string. The first
 * test expects a complete entry as a map with integer code and length and a string name, no length
 * key where the XML gives none, and no entry when code or name is absent. The second test expects
 * a missing file to raise FileNotFoundException.
 */
package cmg.tools.ffs.plugins.netflow.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cmg.tools.ffs.plugins.netflow.dictionary.DictionaryParserAbstract.AVP_attributes;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void entriesAreKeyedByCodeAndIncompleteOnesDropped() throws Exception {
		File file = folder.newFile("dictionary.xml");
		// One full entry, one without length, one without code and one without name.
		Files.writeString(file.toPath(), "<Protocol>"
				+ "<Field_Def code=\"8\" name=\"IPV4_SRC_ADDR\" length=\"4\"/>"
				+ "<Field_Def code=\"1\" name=\"IN_BYTES\"/>"
				+ "<Field_Def name=\"NO_CODE\" length=\"2\"/>"
				+ "<Field_Def code=\"9\" length=\"1\"/>"
				+ "</Protocol>");
		Dictionary dictionary = new Dictionary(null, file.getPath());

		Map<AVP_attributes, Object> entry = dictionary.getCode("8");
		assertEquals(8, entry.get(AVP_attributes.code));
		assertEquals("IPV4_SRC_ADDR", entry.get(AVP_attributes.name));
		assertEquals(4, entry.get(AVP_attributes.length));
		assertFalse(dictionary.getCode("1").containsKey(AVP_attributes.length));
		assertNull(dictionary.getCode(""));
		// Code 9 has no name, so it is dropped just like the entry without a code.
		assertNull(dictionary.getCode("9"));
	}

	@Test(expected = FileNotFoundException.class)
	public void missingFileThrows() throws Exception {
		new Dictionary(null, new File(folder.getRoot(), "absent.xml").getPath());
	}
}
