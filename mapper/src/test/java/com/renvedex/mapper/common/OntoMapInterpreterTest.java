/*
 * End-to-end checks of OntoMapInterpreter on the emptied database. Each test seeds two glucose
 * concepts and two lab facts with seedGlucose, runs a generated map, then queries MAP_DIMENSION,
 * MAP_SRC_CONCEPT_SET, OBSERVATION_FACT and the dimension tables for the result. The cases cover
 * SQL and JEXL ON maps, an AG aggregate map, and a rerun of a registered map by id. Two further
 * maps must register nothing: one with an unknown target concept and one with a language the
 * schema rejects.
 */
package com.renvedex.mapper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OntoMapInterpreterTest extends MapperTestSupport {

	/**
	 * A column with a constant in place of an expression, written out by hand because column()
	 * always emits an expression element; the SQL test expects it back as 1234567.89100.
	 */
	private static final String CONSTANT_NVAL = "<column sourceColumn=\"NVAL_NUM\" targetColumn=\"NVAL_NUM\" targetType=\"DOUBLE\">"
			+ "<constant>1234567.891</constant></column>";

	private void seedGlucose() throws Exception {
		concept("\\Labs\\Glucose\\", "LAB:GLU", "Glucose");
		concept("\\Harmonized\\Glucose\\", "HARM:GLU", "Glucose");
		// The value has more digits than the constant; the JEXL test, which maps no NVAL_NUM,
		// expects it back unchanged as 12345678.12345.
		fact(101, 1, "LAB:GLU", "high", 12345678.12345, "LAB");
		fact(102, 2, "LAB:GLU", "normal", 95.0, "LAB");
	}

	@Test
	public void sqlMapCopiesFactsToTargetConceptAndCompletesTheMap() throws Exception {
		seedGlucose();
		runMap("sql-on", "ON", "SQL", "", pathSet("\\Labs\\Glucose\\"),
				column("TVAL_CHAR", "STRING", "UPPER(TVAL_CHAR)") + CONSTANT_NVAL, target("\\Harmonized\\Glucose\\"));

		int mapId = lastMapId();
		assertEquals(Arrays.asList("C|sql-on|\\Harmonized\\Glucose\\"),
				rows("SELECT STATUS, MAP_NAME, TARGET_CONCEPT_PATH FROM I2B2DEMODATA.MAP_DIMENSION WHERE MAP_ID = ?", mapId));
		assertEquals(Arrays.asList("\\Labs\\Glucose\\"),
				rows("SELECT SOURCE_CONCEPT_PATH FROM I2B2DEMODATA.MAP_SRC_CONCEPT_SET WHERE MAP_ID = ?", mapId));
		// Both source facts are copied under HARM:GLU, keeping their encounter, patient and
		// provider; TVAL_CHAR is upper-cased by the SQL expression, and NVAL_NUM is replaced by
		// the constant.
		assertEquals(Arrays.asList("101|1|HIGH|1234567.89100|DR1", "102|2|NORMAL|1234567.89100|DR1"),
				rows("SELECT ENCOUNTER_NUM, PATIENT_NUM, TVAL_CHAR, NVAL_NUM, PROVIDER_ID FROM I2B2DEMODATA.OBSERVATION_FACT"
						+ " WHERE CONCEPT_CD = 'HARM:GLU' AND MAP_ID = ? ORDER BY ENCOUNTER_NUM", mapId));
	}

	@Test
	public void jexlMapRunsEachValueThroughTheExpression() throws Exception {
		seedGlucose();
		runMap("jexl", "ON", "JEXL", "", pathSet("\\Labs\\Glucose\\"),
				column("TVAL_CHAR", "STRING", "TVAL_CHAR.toUpperCase() + '!'"), target("\\Harmonized\\Glucose\\"));

		// NVAL_NUM has no column in this map and passes through unchanged, shown with five
		// decimals (95.0 becomes 95.00000).
		assertEquals(Arrays.asList("HIGH!|12345678.12345", "NORMAL!|95.00000"),
				rows("SELECT TVAL_CHAR, NVAL_NUM FROM I2B2DEMODATA.OBSERVATION_FACT WHERE CONCEPT_CD = 'HARM:GLU'"
						+ " ORDER BY ENCOUNTER_NUM"));
	}

	@Test
	public void aggregateMapWritesOneFactPerSourceConceptWithNewPatientAndVisit() throws Exception {
		seedGlucose();
		concept("\\Labs\\Sodium\\", "LAB:NA", "Sodium");
		fact(103, 3, "LAB:NA", "ok", 140.0, "LAB");
		// COUNT(*) is taken per source concept: glucose has two facts and sodium one, so the two
		// new facts carry 1 and 2.
		runMap("aggregate", "AG", "SQL", "", pathSet("\\Labs\\Glucose\\") + pathSet("\\Labs\\Sodium\\"),
				"<column sourceColumn=\"NVAL_NUM\" targetColumn=\"NVAL_NUM\" targetType=\"DOUBLE\">"
						+ "<expression>COUNT(*)</expression></column>",
				target("\\Harmonized\\Glucose\\"));

		List<String> facts = rows("SELECT F.NVAL_NUM, F.SOURCESYSTEM_CD, P.SOURCESYSTEM_CD, V.PATIENT_NUM = F.PATIENT_NUM"
				+ " FROM I2B2DEMODATA.OBSERVATION_FACT F JOIN I2B2DEMODATA.PATIENT_DIMENSION P ON P.PATIENT_NUM = F.PATIENT_NUM"
				+ " JOIN I2B2DEMODATA.VISIT_DIMENSION V ON V.ENCOUNTER_NUM = F.ENCOUNTER_NUM"
				+ " WHERE F.CONCEPT_CD = 'HARM:GLU' ORDER BY F.NVAL_NUM");
		// The last column checks that each new visit belongs to the fact's own patient, and both
		// the fact and the patient are tagged Aggregate_Map.
		assertEquals(Arrays.asList("1.00000|Aggregate_Map|Aggregate_Map|t", "2.00000|Aggregate_Map|Aggregate_Map|t"), facts);
		// fact() never inserts into PATIENT_DIMENSION, so both patients counted here were created
		// by the aggregate run.
		assertEquals(Arrays.asList("2"), rows("SELECT COUNT(DISTINCT PATIENT_NUM) FROM I2B2DEMODATA.PATIENT_DIMENSION"));
	}

	@Test
	public void idRunsARegisteredMapAgain() throws Exception {
		seedGlucose();
		runMap("rerun", "ON", "SQL", "", pathSet("\\Labs\\Glucose\\"), column("TVAL_CHAR", "STRING", "TVAL_CHAR"),
				target("\\Harmonized\\Glucose\\"));
		int mapId = lastMapId();
		// Clearing the status and run date lets the assertions below prove that the id run set
		// them again.
		update("UPDATE I2B2DEMODATA.MAP_DIMENSION SET STATUS = 'X', LAST_RUN_DATE = NULL");

		OntoMapInterpreter.main(new String[] { "id=" + mapId });

		assertEquals(Arrays.asList("C|t"), rows("SELECT STATUS, LAST_RUN_DATE = CURRENT_DATE FROM I2B2DEMODATA.MAP_DIMENSION"));
		// Four rows carry this MAP_ID, two from the file run and two from the id run, so a rerun
		// adds facts rather than replacing them.
		assertEquals(Arrays.asList("4"), rows("SELECT COUNT(*) FROM I2B2DEMODATA.OBSERVATION_FACT WHERE MAP_ID = ?", mapId));
	}

	@Test
	public void missingTargetConceptPathRegistersAndLoadsNothing() throws Exception {
		seedGlucose();
		runMap("no-target", "ON", "SQL", "", pathSet("\\Labs\\Glucose\\"), column("TVAL_CHAR", "STRING", "TVAL_CHAR"),
				target("\\Nowhere\\"));

		// 0 means MAP_DIMENSION stayed empty, and the count of 2 below is only the seeded facts.
		assertEquals(0, lastMapId());
		assertEquals(Arrays.asList("2"), rows("SELECT COUNT(*) FROM I2B2DEMODATA.OBSERVATION_FACT"));
	}

	@Test
	public void mapRejectedByTheSchemaLoadsNothing() throws Exception {
		seedGlucose();
		// The test relies on mapperSchema.xsd rejecting COBOL as a scriptlet language.
		runMap("bad-language", "ON", "COBOL", "", pathSet("\\Labs\\Glucose\\"),
				column("TVAL_CHAR", "STRING", "TVAL_CHAR"), target("\\Harmonized\\Glucose\\"));

		assertEquals(0, lastMapId());
		assertTrue(rows("SELECT 1 FROM I2B2DEMODATA.OBSERVATION_FACT WHERE CONCEPT_CD = 'HARM:GLU'").isEmpty());
	}
}
