/*
 * Builds jdoe.Discharged4_Obsfact, a view over a fresh table, in the database named in
 * view.properties. It then runs PivotTest.main with System.out captured and expects exactly one
 * "Row id :" line for each id from 1 to 100.
 */
package com.renvedex.mapper.view;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class PivotTestTest {

	@Test
	public void printsTheRowIdsOfTheFirstPage() throws Exception {
		Properties props = new Properties();
		props.load(new FileInputStream("view.properties"));
		try (Connection conn = DriverManager.getConnection(props.getProperty("JDBC_URL"), props.getProperty("DB_USER"),
				props.getProperty("DB_PASSWORD")); Statement stmt = conn.createStatement()) {
			stmt.execute("CREATE SCHEMA IF NOT EXISTS jdoe");
			// The view is dropped first and the table with CASCADE, so the test can rerun on a
			// database that an earlier run left populated.
			stmt.execute("DROP VIEW IF EXISTS jdoe.Discharged4_Obsfact");
			stmt.execute("DROP TABLE IF EXISTS jdoe.discharge_facts CASCADE");
			stmt.execute("CREATE TABLE jdoe.discharge_facts (encounter_num integer, concept_cd varchar(50), tval_char varchar(255))");
			// 101 encounters with one fact each, and one with a second fact: page 1 holds 101 rows.
			stmt.execute("INSERT INTO jdoe.discharge_facts SELECT e, 'DISCH', 'home' FROM generate_series(1, 101) e");
			stmt.execute("INSERT INTO jdoe.discharge_facts VALUES (7, 'DX', '250.00')");
			stmt.execute("CREATE VIEW jdoe.Discharged4_Obsfact AS SELECT * FROM jdoe.discharge_facts");
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			PivotTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}

		List<String> expected = new ArrayList<String>();
		for (int id = 1; id <= 100; id++) {
			expected.add("Row id :" + id);
		}
		// \R matches any line break, so the split works whatever separator println used; trim
		// removes the final break.
		assertEquals(expected, Arrays.asList(printed.toString().trim().split("\\R")));
	}
}
