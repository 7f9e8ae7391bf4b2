/*
 * Checks PivotView.main, which takes a view name and a page number and writes a '^'-separated
 * pivot to <view>_<page>.txt under user.home. Before each test, pivot_test.facts and the vitals
 * view are rebuilt and user.home is pointed at a new temp directory, so the output file lands
 * there. After each test, the original user.home is put back.
 */
package com.renvedex.mapper.view;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PivotViewTest {

	private Path home;
	private String userHome;

	@Before
	public void createView() throws Exception {
		Properties props = new Properties();
		props.load(ClassLoader.getSystemResourceAsStream("view.properties"));
		try (Connection conn = DriverManager.getConnection(props.getProperty("JDBC_URL"), props.getProperty("DB_USER"),
				props.getProperty("DB_PASSWORD")); Statement stmt = conn.createStatement()) {
			stmt.execute("CREATE SCHEMA IF NOT EXISTS pivot_test");
			// CASCADE also drops the vitals view, which depends on the table, so the CREATE VIEW
			// below does not collide with an earlier run's view.
			stmt.execute("DROP TABLE IF EXISTS pivot_test.facts CASCADE");
			stmt.execute("CREATE TABLE pivot_test.facts (encounter_num integer, concept_cd varchar(50), tval_char varchar(255))");
			stmt.execute("INSERT INTO pivot_test.facts VALUES (3, 'BP', NULL)");
			// Encounters 1 to 103 each get BP 'bp'+e; encounter 3 also has an earlier NULL BP and
			// encounter 1 a later 'again', while encounters 2 and 102 each get an HR.
			stmt.execute("INSERT INTO pivot_test.facts SELECT e, 'BP', 'bp' || e FROM generate_series(1, 103) e");
			stmt.execute("INSERT INTO pivot_test.facts VALUES (1, 'BP', 'again'), (2, 'HR', '70'), (102, 'HR', '80')");
			stmt.execute("CREATE VIEW pivot_test.vitals AS SELECT encounter_num, concept_cd, tval_char FROM pivot_test.facts");
		}
		userHome = System.getProperty("user.home");
		home = Files.createTempDirectory("pivot-home");
		System.setProperty("user.home", home.toString());
	}

	@After
	public void restoreHome() {
		System.setProperty("user.home", userHome);
	}

	@Test
	public void pivotsOneRowPerEncounterWithNumberedColumnsForRepeatedConcepts() throws Exception {
		PivotView.main(new String[] { "pivot_test.vitals", "1" });

		List<String> lines = Files.readAllLines(home.resolve("vitals_1.txt"));
		// 101 lines: the header plus encounters 1 to 100, the first page.
		assertEquals(101, lines.size());
		// Repeated BP facts become BP_1 and BP_2; encounter 3's NULL, inserted first, shows as the
		// text null, and missing cells are left empty between the '^' separators.
		assertEquals(Arrays.asList("ENCOUNTER_NUM^BP_1^BP_2^HR", "1^bp1^again^", "2^bp2^^70", "3^null^bp3^"), lines.subList(0, 4));
		assertEquals("100^bp100^^", lines.get(100));
	}

	@Test
	public void secondPageHoldsTheEncountersPastTheFirstHundred() throws Exception {
		PivotView.main(new String[] { "pivot_test.vitals", "2" });

		// The expected header still includes BP_2, although no encounter on this page has two BP
		// facts.
		assertEquals(Arrays.asList("ENCOUNTER_NUM^BP_1^BP_2^HR", "101^bp101^^", "102^bp102^^80", "103^bp103^^"),
				Files.readAllLines(home.resolve("vitals_2.txt")));
	}
}
