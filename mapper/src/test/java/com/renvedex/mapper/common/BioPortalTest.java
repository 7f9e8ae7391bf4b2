/*
 * Runs BioPortal maps and a Disposition map with location BioPortal end to end against a local
 * HTTP server that BioPortalStandIn builds from a pipe-delimited ontology file, then reads back
 * the concept, metadata, table-access and fact rows the maps leave. The one server is started
 * before the first test and stopped after the last, and its port also serves as the JVM's HTTP
 * proxy. rows returns each result row with its columns joined by '|', as the expected strings
 * show.
 */
package com.renvedex.mapper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvedex.stubs.BioPortalStandIn;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** BioPortal maps and Disposition with location BioPortal, against the stand-in of stubs/. */
public class BioPortalTest extends MapperTestSupport {

	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// TERM lines give ontology, id, full id, label, parent and two trailing fields, which for
		// TA come out as code TGT:A and fact value 100; MAP lines link a source term to a term of
		// another ontology, so C1, mapped only into OTHER, has nothing in TGT.
		List<String> ontology = new ArrayList<String>(Arrays.asList(
				"TERM|SRC|Root|http://localhost/src/Root|Source root|owl:Thing||",
				"TERM|SRC|A1|http://localhost/src/A1|Term A|Root||A1",
				"TERM|SRC|B1|http://localhost/src/B1|Term B|Root||B1",
				"TERM|SRC|C1|http://localhost/src/C1|Term C|Root||C1",
				"TERM|TGT|Top|http://localhost/tgt/Top|Top|owl:Thing||",
				"TERM|TGT|Mid|http://localhost/tgt/Mid|Middle|Top||",
				"TERM|TGT|TA|http://localhost/tgt/TA|Target A|Mid|TGT:A|100",
				"TERM|TGT|TB|http://localhost/tgt#TB|Target B|Top|TGT:B|200",
				"MAP|SRC|A1|TGT|TA", "MAP|SRC|B1|TGT|TB", "MAP|SRC|C1|OTHER|X",
				"TERM|SRC|Disp|http://localhost/src/Disp|Disposition|owl:Thing||",
				"MAP|SRC|Disp|OpenMDR|disposition", "VALUE|disposition|01|Home", "VALUE|disposition|07|Left AMA",
				"TERM|BIG|Root|http://localhost/big/Root|Big root|owl:Thing||"));
		// Sixty leaves L1..L60 sit under the BIG root, leaf i with code BIG:i and data i; the
		// retrieval test expects every one of them.
		for (int i = 1; i <= 60; i++) {
			ontology.add("TERM|BIG|L" + i + "|http://localhost/big/L" + i + "|Leaf " + i + "|Root|BIG:" + i + "|" + i);
		}
		Path file = Files.createTempFile("ontology", ".txt");
		Files.write(file, ontology);
		server = BioPortalStandIn.start(file, 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The fixed rest.bioontology.org URLs of BioPortalProcessor reach the stand-in as a proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		// These standard JVM properties route plain http connections only, which is the scheme of
		// the runMappings URL.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopStandIn() {
		// Cleared before the server stops so later test classes in the same JVM send no HTTP
		// through a closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	/**
	 * Each call reads facts under \Source\Codes\ and maps SRC terms, starting at Root, into TGT;
	 * only the map name changes between calls.
	 */
	private void runMappings(String name) throws Exception {
		runMap(name, "ON", "BioPortal", "sourceOntologyId=\"SRC\" apiKey=\"key\"", pathSet("\\Source\\Codes\\"),
				column("TVAL_CHAR", "STRING", "http://rest.bioontology.org/bioportal/virtual/ontology/SRC?conceptid=Root"),
				"<targetOntologyId>TGT</targetOntologyId>");
	}

	/**
	 * Fact i gets encounter 801+i and patient 81+i, so the first code lands on encounter 801 and
	 * patient 81; with no codes only the concept is created.
	 */
	private void seedSourceCodes(String... codes) throws Exception {
		concept("\\Source\\Codes\\", "SRC:CODES", "Source codes");
		for (int i = 0; i < codes.length; i++) {
			fact(801 + i, 81 + i, "SRC:CODES", codes[i], null, "LAB");
		}
	}

	@Test
	public void mappingsWriteTargetPathsAndFactsWithMappedCodes() throws Exception {
		seedSourceCodes("A1", "B1");
		runMappings("bioportal");

		ConceptPathTranslator translator = new ConceptPathTranslator();
		String pathA = translator.translatePath("\\Top\\Middle\\Target A\\");
		assertEquals(Arrays.asList(pathA + "|TGT:A|Target A|TGT", translator.translatePath("\\Top\\Target B\\") + "|TGT:B|Target B|TGT"),
				rows("SELECT CONCEPT_PATH, CONCEPT_CD, NAME_CHAR, SOURCESYSTEM_CD FROM I2B2DEMODATA.CONCEPT_DIMENSION"
						+ " WHERE CONCEPT_CD LIKE 'TGT:%' ORDER BY CONCEPT_CD"));
		// STARTS_WITH(?, C_FULLNAME) keeps the I2B2 rows whose C_FULLNAME is a prefix of pathA:
		// the root at level 0 as CA, Middle as FA, and the leaf, the only one carrying a
		// C_BASECODE.
		assertEquals(Arrays.asList("0|Top|CA|null", "1|Middle|FA|null", "2|Target A|LA|TGT:A"),
				rows("SELECT C_HLEVEL, C_NAME, C_VISUALATTRIBUTES, C_BASECODE FROM I2B2METADATA.I2B2 WHERE STARTS_WITH(?, C_FULLNAME)"
						+ " ORDER BY C_HLEVEL", pathA));
		assertEquals(Arrays.asList("Top"), rows("SELECT C_TABLE_CD FROM I2B2METADATA.TABLE_ACCESS"));
		// Facts keep the source encounter numbers and take the target term's trailing field as
		// TVAL_CHAR: 100 for A, 200 for B.
		assertEquals(Arrays.asList("801|TGT:A|100|TGT", "802|TGT:B|200|TGT"),
				rows("SELECT ENCOUNTER_NUM, CONCEPT_CD, TVAL_CHAR, SOURCESYSTEM_CD FROM I2B2DEMODATA.OBSERVATION_FACT"
						+ " WHERE CONCEPT_CD LIKE 'TGT:%' ORDER BY 1"));

		setProperty("WRITE_TO_FILE", "Y");
		runMappings("bioportal-file");
		List<String> lines = Files.readAllLines(java.nio.file.Paths.get(MapperUtils.getFileName("upload", 1, lastMapId())));
		assertEquals(3, lines.size());
		assertTrue(lines.get(1), lines.get(1).startsWith("801\t81\tTGT:A\t"));
		assertTrue(lines.get(1), lines.get(1).contains("\tTGT\t0\t") && lines.get(1).contains("\t100\t"));
	}

	@Test
	public void sourceCodeWithoutMappingGivesNotMapped() throws Exception {
		seedSourceCodes("C1");
		runMappings("bioportal-unmapped");

		// A second run over the same fact still leaves one row, so the _NOT_MAPPED fact is not
		// written twice.
		runMappings("bioportal-unmapped-again");

		assertEquals(Arrays.asList("801|_NOT_MAPPED|null"), rows("SELECT ENCOUNTER_NUM, CONCEPT_CD, TVAL_CHAR"
				+ " FROM I2B2DEMODATA.OBSERVATION_FACT WHERE SOURCESYSTEM_CD = 'TGT'"));
	}

	@Test
	public void ontologyRetrievalWritesEveryLeafOverSeveralPages() throws Exception {
		seedSourceCodes();
		// Retrieval mode needs no source facts: the expression is a URL on the local server naming
		// the whole BIG ontology.
		runMap("retrieval", "ON", "BioPortal", "apiKey=\"key\" ontologyRetrieval=\"true\"", pathSet("\\Source\\Codes\\"),
				column("TVAL_CHAR", "STRING", base + "/bioportal/concepts/BIG/all"), "<targetOntologyId>BIG</targetOntologyId>");

		assertEquals(Arrays.asList("60"), rows("SELECT COUNT(*) FROM I2B2DEMODATA.CONCEPT_DIMENSION WHERE CONCEPT_CD LIKE 'BIG:%'"));
		assertEquals(Arrays.asList(new ConceptPathTranslator().translatePath("\\Big root\\Leaf 55\\") + "|Leaf 55"),
				rows("SELECT CONCEPT_PATH, NAME_CHAR FROM I2B2DEMODATA.CONCEPT_DIMENSION WHERE CONCEPT_CD = 'BIG:55'"));
		assertEquals(Arrays.asList("CA|1", "LA|60"), rows("SELECT C_VISUALATTRIBUTES, COUNT(*) FROM I2B2METADATA.I2B2"
				+ " GROUP BY 1 ORDER BY 1"));
	}

	@Test
	public void dispositionFromBioPortalTakesHl7CodesFromOpenMdr() throws Exception {
		concept("\\Visit\\Disposition\\", "DISP", "Disposition");
		fact(901, 91, "DISP", "home", null, "ADT");
		fact(902, 92, "DISP", "Left AMA", null, "ADT");
		// "home" resolves like the VALUE "Home", while an unknown value and a null value both end
		// as code 20.
		fact(903, 93, "DISP", "Unheard of", null, "ADT");
		fact(904, 94, "DISP", null, null, "ADT");
		runMap("disposition-bioportal", "ON", "Disposition", "location=\"BioPortal\"", pathSet("\\Visit\\"),
				column("TVAL_CHAR", "STRING", base + "/bioportal/disposition/SRC?conceptid=Disp"), "");

		assertEquals(Arrays.asList("901|DISPOSITION:01", "902|DISPOSITION:07", "903|DISPOSITION:20", "904|DISPOSITION:20"),
				rows("SELECT ENCOUNTER_NUM, CONCEPT_CD FROM I2B2DEMODATA.OBSERVATION_FACT WHERE SOURCESYSTEM_CD = 'DISPOSITION-HL7'"
						+ " ORDER BY 1"));
	}
}
