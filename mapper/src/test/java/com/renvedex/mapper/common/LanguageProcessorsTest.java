/*
 * Runs maps in the RxNorm, RxNormBulk, Disposition, Diagnosis and PatientEncMapping languages over
 * seeded concepts and facts, then checks the rows they leave in the i2b2 tables or, with
 * WRITE_TO_FILE=Y, the tab-separated files they write under upload. outputFiles finds the files of
 * the last map by their OBSERVATION_FACT_<mapId>_ prefix, and assertFileRun repeats a map in file
 * mode and checks its first fact line.
 */
package com.renvedex.mapper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The maps of the other scriptlet languages: RxNorm, RxNormBulk, Disposition, Diagnosis, PatientEncMapping. */
public class LanguageProcessorsTest extends MapperTestSupport {

	private static final String ASPIRIN = "Aspirin 81 MG Oral Tablet";
	/**
	 * CONCEPT_CD itself holds a '|', so a row such as "RxNorm:IN|1191|Aspirin|RxNorm" is three
	 * columns: code RxNorm:IN|1191, value Aspirin, source RxNorm.
	 */
	private static final String RXNORM_FACTS = "SELECT CONCEPT_CD, TVAL_CHAR, SOURCESYSTEM_CD FROM I2B2DEMODATA.OBSERVATION_FACT"
			+ " WHERE CONCEPT_CD LIKE 'RxNorm:%' ORDER BY CONCEPT_CD";

	/**
	 * The concept name equals ASPIRIN, the expression runRxNorm is given in most tests; with a
	 * different expression, as in the mismatch test, nothing loads.
	 */
	private void seedAspirin() throws Exception {
		concept("\\Drugs\\Aspirin\\", "NDC:0000-0081-01", ASPIRIN);
		fact(201, 21, "NDC:0000-0081-01", "given", 1.0, "PHARM");
	}

	private void runRxNorm(String name, String expression) throws Exception {
		runMap(name, "ON", "RxNorm", "", pathSet("\\Drugs\\Aspirin\\"), column("TVAL_CHAR", "STRING", expression), "");
	}

	private List<Path> outputFiles() throws Exception {
		String prefix = "OBSERVATION_FACT_" + lastMapId() + "_";
		try (java.util.stream.Stream<Path> files = Files.list(Paths.get("upload"))) {
			// Sorting by path puts the files in name order, so index 0 is the first in that order;
			// try-with-resources closes the directory stream that Files.list opens.
			return files.filter(f -> f.getFileName().toString().startsWith(prefix)).sorted()
					.collect(java.util.stream.Collectors.toList());
		}
	}

	/** Runs the map again with WRITE_TO_FILE=Y and checks the first fact line of the file it writes. */
	private void assertFileRun(String name, String language, String path, String expression, int lineCount,
			String firstFactStart, String sourceSystemCd) throws Exception {
		setProperty("WRITE_TO_FILE", "Y");
		runMap(name, "ON", language, "", pathSet(path), column("TVAL_CHAR", "STRING", expression), "");
		List<String> lines = Files.readAllLines(outputFiles().get(0));
		assertEquals(lineCount, lines.size());
		assertTrue(lines.get(1), lines.get(1).startsWith(firstFactStart));
		assertTrue(lines.get(1), lines.get(1).contains("\t" + sourceSystemCd + "\t"));
	}

	@Test
	public void rxNormMapWritesRelatedConceptsHierarchyAndFacts() throws Exception {
		seedAspirin();
		runRxNorm("rxnorm", ASPIRIN);

		assertEquals(Arrays.asList("RxNorm:DF|317300|Oral Tablet|RxNorm", "RxNorm:IN|1191|Aspirin|RxNorm",
				"RxNorm:SCDF|1154070|Aspirin Oral Tablet|RxNorm"), rows(RXNORM_FACTS));
		// Each path segment is left-padded with zeros to ten characters, e.g. IN becomes
		// 00000000IN and 1191 becomes 0000001191.
		assertEquals(Arrays.asList("\\0000RxNorm\\00000000IN\\000000000A\\00000000As\\0000001191\\"),
				rows("SELECT CONCEPT_PATH FROM I2B2DEMODATA.CONCEPT_DIMENSION WHERE CONCEPT_CD = 'RxNorm:IN|1191'"));
		// The ingredient branch nests by first letter A, then first two letters As, before the LA
		// leaf Aspirin.
		assertEquals(Arrays.asList("0|CA|RxNorm", "1|FA|Ingredient", "2|FA|A", "3|FA|As", "4|LA|Aspirin"),
				rows("SELECT C_HLEVEL, C_VISUALATTRIBUTES, C_NAME FROM I2B2METADATA.I2B2 WHERE C_FULLNAME LIKE '%IN%'"
						+ " OR C_HLEVEL = 0 ORDER BY C_HLEVEL"));
		assertEquals(Arrays.asList("RxNorm|\\0000RxNorm\\"), rows("SELECT C_TABLE_CD, C_FULLNAME FROM I2B2METADATA.TABLE_ACCESS"));
		// A run that loads facts ends with STATUS C; the mismatch test expects P when nothing
		// loads.
		assertEquals(Arrays.asList("C"), rows("SELECT STATUS FROM I2B2DEMODATA.MAP_DIMENSION"));
	}

	@Test
	public void rxNormFactAlreadyPresentIsNotInsertedTwice() throws Exception {
		seedAspirin();
		// The facts come out under 2001, this row's ENCOUNTER_IDE_SOURCE, rather than under the
		// seeded encounter 201.
		update("INSERT INTO I2B2DEMODATA.ENCOUNTER_MAPPING (ENCOUNTER_IDE, ENCOUNTER_IDE_SOURCE, ENCOUNTER_NUM) VALUES ('201', '2001', 201)");
		runRxNorm("rxnorm-1", ASPIRIN);
		// The second run over the same fact leaves the counts at three facts and three concepts.
		runRxNorm("rxnorm-2", ASPIRIN);

		assertEquals(Arrays.asList("2001|3"), rows("SELECT ENCOUNTER_NUM, COUNT(*) FROM I2B2DEMODATA.OBSERVATION_FACT"
				+ " WHERE CONCEPT_CD LIKE 'RxNorm:%' GROUP BY 1"));
		assertEquals(3, rows("SELECT 1 FROM I2B2DEMODATA.CONCEPT_DIMENSION WHERE CONCEPT_CD LIKE 'RxNorm:%'").size());
	}

	@Test
	public void rxNormExpressionNotMatchingTheConceptSetLoadsNothing() throws Exception {
		seedAspirin();
		runRxNorm("rxnorm-mismatch", "Ketorolac");

		assertTrue(rows(RXNORM_FACTS).isEmpty());
		assertTrue(rows("SELECT 1 FROM I2B2METADATA.I2B2").isEmpty());
		assertEquals(Arrays.asList("P"), rows("SELECT STATUS FROM I2B2DEMODATA.MAP_DIMENSION"));
	}

	@Test
	public void rxNormByNdcWritesFactsToAFile() throws Exception {
		concept("\\Drugs\\Ketorolac\\", "NDC:0517-6110-25", "0517-6110-25");
		fact(202, 22, "NDC:0517-6110-25", "given", null, "PHARM");
		setProperty("WRITE_TO_FILE", "Y");
		// With RxNORM_NDC=Y the expression is an NDC code, here resolving to the Ketorolac
		// ingredient 6130.
		setProperty("RxNORM_NDC", "Y");
		runMap("rxnorm-file", "ON", "RxNorm", "", pathSet("\\Drugs\\Ketorolac\\"),
				column("TVAL_CHAR", "STRING", "0517-6110-25"), "");

		List<Path> files = outputFiles();
		assertEquals(1, files.size());
		List<String> lines = Files.readAllLines(files.get(0));
		assertTrue(lines.get(0), lines.get(0).startsWith("ENCOUNTER_NUM\tPATIENT_NUM\tCONCEPT_CD\tPROVIDER_ID\t"));
		// A header plus four fact lines, all in one file, and none of them in OBSERVATION_FACT.
		assertEquals(5, lines.size());
		// The tab split keeps RxNorm:IN|6130 as one field; the fourth field is DR1|<mapId>|1.
		assertEquals(Arrays.asList("202", "22", "RxNorm:IN|6130", "DR1|" + lastMapId() + "|1"),
				Arrays.asList(lines.get(1).split("\t")).subList(0, 4));
		assertTrue(lines.get(1), lines.get(1).contains("\tRxNorm\t") && lines.get(1).contains("\tKetorolac\t"));
		assertTrue(rows(RXNORM_FACTS).isEmpty());
	}

	@Test
	public void fileModeStartsANewFilePastTheSizeLimit() throws Exception {
		concept("\\Drugs\\Aspirin\\", "NDC:0000-0081-01", ASPIRIN);
		for (int encounter = 1; encounter <= 100; encounter++) {
			fact(encounter, encounter, "NDC:0000-0081-01", "given", null, "PHARM");
		}
		setProperty("WRITE_TO_FILE", "Y");
		setProperty("FILE_SIZE_LIMIT", "300");
		runRxNorm("rxnorm-files", ASPIRIN);

		// The size is checked on what the buffered writer has flushed, so a file ends some lines past the limit.
		List<Path> files = outputFiles();
		assertTrue(files.toString(), files.size() >= 2);
		int facts = 0;
		for (Path file : files) {
			List<String> lines = Files.readAllLines(file);
			assertTrue(lines.get(0).startsWith("ENCOUNTER_NUM\t"));
			facts += lines.size() - 1;
		}
		// 100 encounters times the three RxNorm concepts aspirin yields (IN, DF, SCDF) gives 300
		// fact lines, counted per file minus its header.
		assertEquals(300, facts);
		assertTrue(Files.size(files.get(0)) > 300);
	}

	@Test
	public void rxNormBulkTakesTheDrugNameFromEachRow() throws Exception {
		concept("\\Drugs\\Orders\\", "ORDER:DRUG", "Drug order");
		concept("\\Drugs\\Orders\\Other\\", "ORDER:OTHER", "Other order");
		fact(203, 23, "ORDER:DRUG", ASPIRIN, null, "PHARM");
		fact(204, 24, "ORDER:OTHER", "Ketorolac Tromethamine 30 MG/ML Injectable Solution", null, "PHARM");
		// The drug names come from each fact's TVAL_CHAR rather than from the expression x, and
		// \Drugs\Orders\ also takes in the ORDER:OTHER fact below it.
		runMap("rxnorm-bulk", "ON", "RxNormBulk", "", pathSet("\\Drugs\\Orders\\"), column("TVAL_CHAR", "STRING", "x"), "");

		// Aspirin gives three concepts and the Ketorolac solution four, adding PIN 10029, so seven
		// rows in all.
		assertEquals(Arrays.asList("203|RxNorm:DF|317300", "203|RxNorm:IN|1191", "203|RxNorm:SCDF|1154070",
				"204|RxNorm:DF|316949", "204|RxNorm:IN|6130", "204|RxNorm:PIN|10029", "204|RxNorm:SCDF|1154980"),
				rows("SELECT ENCOUNTER_NUM, CONCEPT_CD FROM I2B2DEMODATA.OBSERVATION_FACT WHERE CONCEPT_CD LIKE 'RxNorm:%'"
						+ " ORDER BY 1, 2"));
	}

	@Test
	public void dispositionMapWritesHl7CodesFromTheJexlExpression() throws Exception {
		concept("\\Visit\\Disposition\\", "DISP", "Disposition");
		fact(301, 31, "DISP", "Home", null, "ADT");
		fact(302, 32, "DISP", "Expired", null, "ADT");
		// JEXL evaluates this per fact with TVAL_CHAR bound to the fact's value: Home gives 01 and
		// Expired 20; the 99 branch is not reached here.
		String expression = "TVAL_CHAR == 'Home' ? '01' : (TVAL_CHAR == 'Expired' ? '20' : '99')";
		runMap("disposition", "ON", "Disposition", "", pathSet("\\Visit\\"), column("TVAL_CHAR", "STRING", expression), "");

		// The result becomes both TVAL_CHAR and the code after DISPOSITION:, and every fact gets
		// source DISPOSITION-HL7.
		assertEquals(Arrays.asList("301|DISPOSITION:01|01|DISPOSITION-HL7", "302|DISPOSITION:20|20|DISPOSITION-HL7"),
				rows("SELECT ENCOUNTER_NUM, CONCEPT_CD, TVAL_CHAR, SOURCESYSTEM_CD FROM I2B2DEMODATA.OBSERVATION_FACT"
						+ " WHERE CONCEPT_CD LIKE 'DISPOSITION:%' ORDER BY 1"));

		// Three lines: the header plus the two facts.
		assertFileRun("disposition-file", "Disposition", "\\Visit\\", expression, 3, "301\t31\tDISPOSITION:01\t",
				"DISPOSITION-HL7");
	}

	@Test
	public void diagnosisMapPrefixesTheCodeWithTheExpression() throws Exception {
		concept("\\Diagnoses\\", "DX", "Diagnoses");
		fact(401, 41, "DX", "250.00", null, "EMR");
		runMap("diagnosis", "ON", "Diagnosis", "", pathSet("\\Diagnoses\\"), column("TVAL_CHAR", "STRING", "ICD9"), "");

		// CONCEPT_CD is expression:value (ICD9:250.00), and SOURCESYSTEM_CD is the fact's source
		// plus -expression (EMR-ICD9).
		assertEquals(Arrays.asList("401|ICD9:250.00|250.00|EMR-ICD9"),
				rows("SELECT ENCOUNTER_NUM, CONCEPT_CD, TVAL_CHAR, SOURCESYSTEM_CD FROM I2B2DEMODATA.OBSERVATION_FACT"
						+ " WHERE CONCEPT_CD LIKE 'ICD9:%'"));

		assertFileRun("diagnosis-file", "Diagnosis", "\\Diagnoses\\", "ICD9", 2, "401\t41\tICD9:250.00\t", "EMR-ICD9");
	}

	@Test
	public void patientEncMappingMapsSourceFactsOntoMatchingTargetFacts() throws Exception {
		concept("\\Source\\Mrn\\", "SRC:MRN", "MRN");
		concept("\\Target\\Mrn\\", "TGT:MRN", "MRN");
		fact(501, 51, "SRC:MRN", "MRN-1", null, "EMR");
		fact(502, 52, "SRC:MRN", "MRN-2", null, "EMR");
		fact(9001, 901, "TGT:MRN", "MRN-1", null, "EMR");
		runMap("patenc", "ON", "PatientEncMapping", "", pathSet("\\Source\\Mrn\\"),
				column("TVAL_CHAR", "STRING", "encounter"), target("\\Target\\Mrn\\"));

		// PATIENT_IDE and PATIENT_NUM take source patient 51; PATIENT_IDE_SOURCE takes the matched
		// target patient 901.
		assertEquals(Arrays.asList("51|901|51|EMR"),
				rows("SELECT PATIENT_IDE, PATIENT_IDE_SOURCE, PATIENT_NUM, SOURCESYSTEM_CD FROM I2B2DEMODATA.PATIENT_MAPPING"));
		// The encounter mapping likewise pairs source encounter 501 with target 9001 and carries
		// both patient numbers.
		assertEquals(Arrays.asList("501|9001|501|51|901"), rows("SELECT ENCOUNTER_IDE, ENCOUNTER_IDE_SOURCE, ENCOUNTER_NUM,"
				+ " PATIENT_IDE, PATIENT_IDE_SOURCE FROM I2B2DEMODATA.ENCOUNTER_MAPPING"));

		// Both tables are cleared so that the second run, with expression patient, is seen to
		// write only PATIENT_MAPPING.
		update("DELETE FROM I2B2DEMODATA.PATIENT_MAPPING");
		update("DELETE FROM I2B2DEMODATA.ENCOUNTER_MAPPING");
		runMap("patenc-patient", "ON", "PatientEncMapping", "", pathSet("\\Source\\Mrn\\"),
				column("TVAL_CHAR", "STRING", "patient"), target("\\Target\\Mrn\\"));
		assertEquals(1, rows("SELECT 1 FROM I2B2DEMODATA.PATIENT_MAPPING").size());
		assertTrue(rows("SELECT 1 FROM I2B2DEMODATA.ENCOUNTER_MAPPING").isEmpty());
	}
}
