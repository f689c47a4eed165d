/*
 * Checks the four flowset builders, which turn XML into byte records keyed by id. Template
 * builders encode fields with the shipped dictionary, and data builders encode values against a
 * map of template bytes. Data can only be built after its template, because the data builder takes
 * the template builder's getFlowset map. Later tests use their own XML, or hand-built template
 * bytes, to fix one encoding rule each.
 */
package cmg.tools.ffs.plugins.netflow.flowset;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.plugins.netflow.dictionary.Dictionary;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job, joined as the mains join them on the files shipped in config/netflow, then the
 * rules they rest on, with XML of their own.
 */
public class FlowsetTest {

	/**
	 * A relative path resolves against the working directory, so the tests that use shipped files
	 * must run from the project root.
	 */
	private static final String CONFIG = "config/netflow/";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Dictionary dictionary() throws Exception {
		return new Dictionary(null, CONFIG + "dictionary.xml");
	}

	private String write(String xml) throws Exception {
		File file = folder.newFile();
		Files.writeString(file.toPath(), xml);
		return file.getPath();
	}

	/**
	 * Keeps the low 8 bits of each int, so values such as 0xBB or 192 can be written unsigned in
	 * the expected arrays.
	 */
	private static byte[] bytes(int... values) {
		byte[] result = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = (byte) values[i];
		}
		return result;
	}

	@Test
	public void templateRecord() throws Exception {
		TemplateFlowset template = new TemplateFlowset(null, CONFIG + "TemplateFlowset.xml", dictionary());
		// template id 256, 6 fields, then type and length of each; IN_BYTES takes its Field's length
		assertArrayEquals(bytes(0x01, 0x00, 0x00, 0x06,
				0x00, 0x08, 0x00, 0x04, 0x00, 0x1B, 0x00, 0x10, 0x00, 0x38, 0x00, 0x06,
				0x00, 0x07, 0x00, 0x02, 0x00, 0x04, 0x00, 0x01, 0x00, 0x01, 0x00, 0x04),
				template.getFlowset().get(256));
	}

	@Test
	public void optionsTemplateRecord() throws Exception {
		OptionsTemplateFlowset template = new OptionsTemplateFlowset(null, CONFIG + "OptionsTemplateFlowset.xml", dictionary());
		// 0x0001, length 22 padded to 24, template id 257, scope and field section lengths, entries
		assertArrayEquals(bytes(0x00, 0x01, 0x00, 0x18, 0x01, 0x01, 0x00, 0x04, 0x00, 0x08,
				0x00, 0x01, 0x00, 0x02, 0x00, 0x22, 0x00, 0x04, 0x00, 0x02, 0x00, 0x04, 0x00, 0x00),
				template.getFlowset().get(257));
	}

	@Test
	public void dataRecord() throws Exception {
		TemplateFlowset template = new TemplateFlowset(null, CONFIG + "TemplateFlowset.xml", dictionary());
		DataFlowset data = new DataFlowset(null, CONFIG + "DataFlowset.xml", template.getFlowset());
		// After template id 256, the values follow the template's six fields in order and length:
		// 4-byte IPv4, 16-byte IPv6, 6-byte MAC, 443 in 2 bytes, 6 in 1 byte and 1500 (0x05DC) in
		// 4 bytes, 33 bytes in all.
		assertArrayEquals(bytes(0x01, 0x00,
				192, 0, 2, 10,
				0x20, 0x01, 0x0D, 0xB8, 0, 0, 0, 0, 0x02, 0x1A, 0x2B, 0xFF, 0xFE, 0x3C, 0x4D, 0x5E,
				0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E,
				0x01, 0xBB,
				0x06,
				0x00, 0x00, 0x05, 0xDC),
				data.getDataFlowset().get(256));
	}

	@Test
	public void optionsDataRecord() throws Exception {
		OptionsTemplateFlowset template = new OptionsTemplateFlowset(null, CONFIG + "OptionsTemplateFlowset.xml", dictionary());
		OptionsDataFlowset data = new OptionsDataFlowset(null, CONFIG + "OptionsDataFlowset.xml", template.getFlowset());
		// Template id 257, scope value 3 in 2 bytes, then 100 and 7 in 4 bytes each; unlike the
		// options template record, no padding follows.
		assertArrayEquals(bytes(0x01, 0x01, 0x00, 0x03, 0x00, 0x00, 0x00, 0x64, 0x00, 0x00, 0x00, 0x07),
				data.getDataFlowset().get(257));

		// scope 56 is a plain number, field 56 a MAC address: a shared id keeps the values apart
		String file = write("<RequestData><OptionsTemplateFlowset><OptionsTemplate id=\"5\" templateId=\"5\">"
				+ "<Scope id=\"56\" length=\"2\"/><Field id=\"56\"/></OptionsTemplate></OptionsTemplateFlowset>"
				+ "<OptionsDataFlowsets><OptionsDataFlowset id=\"1\" templateId=\"5\">"
				+ "<Scope id=\"56\" value=\"9\"/><Field id=\"56\" value=\"00:1a:2b:3c:4d:5e\"/>"
				+ "</OptionsDataFlowset></OptionsDataFlowsets></RequestData>");
		template = new OptionsTemplateFlowset(null, file, dictionary());
		data = new OptionsDataFlowset(null, file, template.getFlowset());
		// Map key 1 is the OptionsDataFlowset id, while the record starts with its template id 5.
		assertArrayEquals(bytes(0x00, 0x05, 0x00, 0x09, 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E),
				data.getDataFlowset().get(1));
	}

	@Test
	public void dictionaryLengthWinsOverFieldLength() throws Exception {
		String file = write("<RequestData>"
				+ "<TemplateFlowset><Template id=\"1\" templateId=\"1\"><Field id=\"8\" length=\"2\"/></Template></TemplateFlowset>"
				+ "<OptionsTemplateFlowset><OptionsTemplate id=\"2\" templateId=\"2\">"
				+ "<Scope id=\"1\" length=\"2\"/><Field id=\"8\" length=\"2\"/></OptionsTemplate></OptionsTemplateFlowset>"
				+ "</RequestData>");
		// Template id 1 and one field: type 8 gets length 4 from the dictionary instead of the 2
		// given in the XML.
		assertArrayEquals(bytes(0x00, 0x01, 0x00, 0x01, 0x00, 0x08, 0x00, 0x04),
				new TemplateFlowset(null, file, dictionary()).getFlowset().get(1));
		// Length 20 is the 18 bytes of header, scope entry and field entry, padded. The scope
		// entry keeps its length 2, while field 8 gets 4.
		assertArrayEquals(bytes(0x00, 0x01, 0x00, 0x14, 0x00, 0x02, 0x00, 0x04, 0x00, 0x04,
				0x00, 0x01, 0x00, 0x02, 0x00, 0x08, 0x00, 0x04, 0x00, 0x00),
				new OptionsTemplateFlowset(null, file, dictionary()).getFlowset().get(2));
	}

	@Test
	public void macDotFormAndNumberCutToFieldLength() throws Exception {
		HashMap<Integer, byte[]> templates = new HashMap<Integer, byte[]>();
		// Hand-built template 9 with two fields: type 56 with length 6, and type 4 with length 1.
		templates.put(9, bytes(0x00, 0x09, 0x00, 0x02, 0x00, 0x38, 0x00, 0x06, 0x00, 0x04, 0x00, 0x01));
		String file = write("<RequestData><DataFlowsets><DataFlowset id=\"1\" templateId=\"9\">"
				+ "<Field id=\"56\" value=\"00.1a.2b.3c.4d.5e\"/><Field id=\"4\" value=\"258\"/>"
				+ "</DataFlowset></DataFlowsets></RequestData>");
		// The dot-separated MAC gives the same six bytes as the colon form, and 258 (0x0102) cut
		// to one byte leaves 0x02.
		assertArrayEquals(bytes(0x00, 0x09, 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x02),
				new DataFlowset(null, file, templates).getDataFlowset().get(1));
	}

	@Test
	public void templateBytesAbove127ReadUnsigned() throws Exception {
		// field type 150 with length 128; options scope type 200 and field type 150, one byte each
		HashMap<Integer, byte[]> templates = new HashMap<Integer, byte[]>();
		// Read as signed bytes, 0x96 and 0x80 would be negative, but the expected records need
		// type 150 and length 128.
		templates.put(9, bytes(0x00, 0x09, 0x00, 0x01, 0x00, 0x96, 0x00, 0x80));
		templates.put(5, bytes(0x00, 0x01, 0x00, 0x12, 0x00, 0x05, 0x00, 0x04, 0x00, 0x04,
				0x00, 0xC8, 0x00, 0x01, 0x00, 0x96, 0x00, 0x01));
		String file = write("<RequestData><DataFlowsets><DataFlowset id=\"1\" templateId=\"9\">"
				+ "<Field id=\"150\" value=\"7\"/></DataFlowset></DataFlowsets>"
				+ "<OptionsDataFlowsets><OptionsDataFlowset id=\"2\" templateId=\"5\">"
				+ "<Scope id=\"200\" value=\"3\"/><Field id=\"150\" value=\"4\"/>"
				+ "</OptionsDataFlowset></OptionsDataFlowsets></RequestData>");
		// Two bytes of template id 9 plus a 128-byte value, holding 7 in its last byte with zeros
		// before it.
		byte[] record = new byte[130];
		record[1] = 0x09;
		record[129] = 7;
		assertArrayEquals(record, new DataFlowset(null, file, templates).getDataFlowset().get(1));
		assertArrayEquals(bytes(0x00, 0x05, 0x03, 0x04),
				new OptionsDataFlowset(null, file, templates).getDataFlowset().get(2));
	}

	@Test
	public void fileWithoutRequestDataGivesEmptyMaps() throws Exception {
		String file = write("<Other/>");
		HashMap<Integer, byte[]> templates = new HashMap<Integer, byte[]>();
		// With no RequestData element, each builder is expected to return an empty map, even when
		// the template map is empty.
		assertTrue(new TemplateFlowset(null, file, dictionary()).getFlowset().isEmpty());
		assertTrue(new OptionsTemplateFlowset(null, file, dictionary()).getFlowset().isEmpty());
		assertTrue(new DataFlowset(null, file, templates).getDataFlowset().isEmpty());
		assertTrue(new OptionsDataFlowset(null, file, templates).getDataFlowset().isEmpty());
	}
}
