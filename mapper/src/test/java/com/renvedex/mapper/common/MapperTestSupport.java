/*
 * Base for mapper tests that run the interpreter end to end against a live database. Before each
 * test it keeps a byte copy of mapper.properties, connects with the I2B2DEMODATA credentials from
 * that file, deletes leftover OBSERVATION_FACT_ files from upload and empties the demo and
 * metadata tables; after each test it writes the copy back and closes the connection. Subclasses
 * seed rows with concept and fact, build a map document with mapXml from the pathSet, column and
 * target fragments, run it through runMap, and check the outcome with rows and lastMapId. The
 * shared conn field is only open between the two hooks.
 */
package com.renvedex.mapper.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;

/**
 * Runs OntoMapInterpreter.main on map files the tests write, against the database of
 * db/start-db.sh, from the module folder (mapper.properties and mapperSchema.xsd).
 */
public abstract class MapperTestSupport {

	protected static final String SCHEMA = "I2B2DEMODATA";
	private static final Path PROPERTIES = Paths.get("mapper.properties");
	private byte[] originalProperties;
	protected Connection conn;

	@Before
	public void connectAndClean() throws Exception {
		// Kept as raw bytes so restore can write the file back exactly, undoing whatever
		// setProperty changed during the test.
		originalProperties = Files.readAllBytes(PROPERTIES);
		Properties props = new Properties();
		props.load(new FileInputStream(PROPERTIES.toFile()));
		conn = DriverManager.getConnection(props.getProperty("I2B2DEMODATA_JDBC_URL"),
				props.getProperty("I2B2DEMODATA_DB_USER"), props.getProperty("I2B2DEMODATA_DB_PASSWORD"));
		// Files.list holds the directory open until its stream is closed, hence the
		// try-with-resources; the upload folder must exist, or Files.list throws.
		try (java.util.stream.Stream<Path> files = Files.list(Paths.get("upload"))) {
			// Casting the method reference to Iterable lets the stream's iterator drive a for-each
			// loop.
			for (Path file : (Iterable<Path>) files::iterator) {
				if (file.getFileName().toString().startsWith("OBSERVATION_FACT_")) {
					Files.delete(file);
				}
			}
		}
		// DELETE, not TRUNCATE: a failed run may leave a connection open on these tables.
		for (String table : new String[] { "I2B2DEMODATA.OBSERVATION_FACT", "I2B2DEMODATA.CONCEPT_DIMENSION",
				"I2B2DEMODATA.PATIENT_DIMENSION", "I2B2DEMODATA.VISIT_DIMENSION", "I2B2DEMODATA.PATIENT_MAPPING",
				"I2B2DEMODATA.ENCOUNTER_MAPPING", "I2B2DEMODATA.MAP_SRC_CONCEPT_SET", "I2B2DEMODATA.MAP_DIMENSION",
				"I2B2METADATA.I2B2", "I2B2METADATA.TABLE_ACCESS" }) {
			// The table names are fixed literals, so nothing outside this list is concatenated
			// into the SQL; the I2B2METADATA tables are emptied too, so metadata from one run does
			// not carry into the next test.
			update("DELETE FROM " + table);
		}
	}

	@After
	public void restore() throws Exception {
		// The properties file is written back before the connection is closed, so an exception
		// from close cannot leave a test's setProperty change in place.
		Files.write(PROPERTIES, originalProperties);
		conn.close();
	}

	/** Changes one key of mapper.properties for this test; restored after it. */
	protected void setProperty(String key, String value) throws IOException {
		// Only lines that start with exactly key followed by '=' are replaced; a key missing from
		// the file adds no line, and the value is written unescaped, so backslashes in it are read
		// as escapes by Properties.load.
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(PROPERTIES, StandardCharsets.ISO_8859_1)) {
			// Example: setProperty("A", "2") turns "A=1" into "A=2" but leaves "AB=1" and "A = 1"
			// unchanged.
			lines.add(line.startsWith(key + "=") ? key + "=" + value : line);
		}
		Files.write(PROPERTIES, lines, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Binds params to the placeholders in order (JDBC counts from 1) with setObject, so the driver
	 * chooses the SQL type from each Java type, and returns the affected row count; the statement
	 * is closed on return or on failure.
	 */
	protected int update(String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		}
	}

	/** Rows of a query, each column as a string, columns joined by "|". */
	protected List<String> rows(String sql, Object... params) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (PreparedStatement stmt = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			// The ResultSet is closed along with its statement when the try block ends.
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					// getString gives null for SQL NULL, which StringBuilder appends as the text
					// "null"; numbers come back in the driver's text form, e.g. a five-decimal
					// NUMERIC as 1234567.89100, and the tests compare against those exact strings.
					row.append(c > 1 ? "|" : "").append(rs.getString(c));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	protected void concept(String path, String code, String name) throws SQLException {
		// Only path, code and name are set; every other column takes its table default.
		update("INSERT INTO I2B2DEMODATA.CONCEPT_DIMENSION (CONCEPT_PATH, CONCEPT_CD, NAME_CHAR) VALUES (?,?,?)", path, code,
				name);
	}

	protected void fact(int encounterNum, int patientNum, String conceptCd, String tvalChar, Double nvalNum,
			String sourceSystemCd) throws SQLException {
		// The remaining key columns get fixed values (provider DR1, a fixed start date, modifier
		// '@'); tvalChar and nvalNum may be null.
		update("INSERT INTO I2B2DEMODATA.OBSERVATION_FACT (ENCOUNTER_NUM, PATIENT_NUM, CONCEPT_CD, PROVIDER_ID, START_DATE,"
				+ " MODIFIER_CD, TVAL_CHAR, NVAL_NUM, SOURCESYSTEM_CD) VALUES (?,?,?,'DR1',DATE '2026-12-01','@',?,?,?)",
				encounterNum, patientNum, conceptCd, tvalChar, nvalNum, sourceSystemCd);
	}

	/**
	 * Writes a map file and runs OntoMapInterpreter file=<it>. scriptletAttributes go on the
	 * scriptlet element after the language; sourceConceptSets is the inner XML of inputSet.
	 */
	protected void runMap(String name, String mapType, String language, String scriptletAttributes,
			String sourceConceptSets, String columns, String targetDataModel) throws IOException {
		// Maps go to target/test-maps, created when needed, and a later call with the same name
		// overwrites the file.
		Path dir = Files.createDirectories(Paths.get("target", "test-maps"));
		Path file = dir.resolve(name + ".xml");
		Files.write(file, mapXml(name, mapType, language, scriptletAttributes, sourceConceptSets, columns, targetDataModel)
				.getBytes(StandardCharsets.UTF_8));
		// The interpreter is called directly in this JVM, so its output and any exception it
		// throws appear in the test.
		OntoMapInterpreter.main(new String[] { "file=" + file });
	}

	protected static String mapXml(String name, String mapType, String language, String scriptletAttributes,
			String sourceConceptSets, String columns, String targetDataModel) {
		StringBuilder provenance = new StringBuilder();
		for (String element : new String[] { "name", "mapType", "author", "creator", "curator", "contributor",
				"createDate", "id", "license", "licenseType", "licenseIsRestricted", "releaseDate", "releaseUri",
				"releaseVersion", "restrictionType", "rightsHolder", "purpose", "orgName", "orgType",
				"sourceSoftwareEnv", "etlScriptUrl", "releaseRepoName" }) {
			// Every provenance element gets a value: name and mapType get their arguments,
			// elements ending in Date get the same date text, and all others get "test".
			String value = element.equals("name") ? name : element.equals("mapType") ? mapType
					: element.endsWith("Date") ? "Dec 17, 2026" : "test";
			provenance.append('<').append(element).append('>').append(value).append("</").append(element).append('>');
		}
		// Arguments are spliced in without escaping, so they must already be well-formed XML
		// fragments; language sits inside a double-quoted attribute, and scriptletAttributes
		// follows it after a space.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapper><provenance>" + provenance + "</provenance>"
				+ "<inputSet>" + sourceConceptSets + "</inputSet>"
				+ "<scriptlet language=\"" + language + "\" " + scriptletAttributes + ">" + columns + "</scriptlet>"
				+ "<targetDataModel>" + targetDataModel + "</targetDataModel></mapper>\n";
	}

	protected static String pathSet(String path) {
		return "<sourceConceptSet><sourceConceptPath>" + path + "</sourceConceptPath></sourceConceptSet>";
	}

	protected static String column(String source, String targetType, String expression) {
		// sourceColumn and targetColumn both take source; only the expression is escaped, with &
		// replaced before <, so the & of &lt; is not escaped a second time. Example: "A<B & C"
		// becomes "A&lt;B &amp; C".
		return "<column sourceColumn=\"" + source + "\" targetColumn=\"" + source + "\" targetType=\"" + targetType
				+ "\"><expression>" + expression.replace("&", "&amp;").replace("<", "&lt;") + "</expression></column>";
	}

	protected static String target(String path) {
		return "<targetConceptPath>" + path + "</targetConceptPath>";
	}

	protected int lastMapId() throws SQLException {
		// COALESCE yields 0 when MAP_DIMENSION is empty, which the tests read as "no map
		// registered"; otherwise the value is the highest MAP_ID.
		return Integer.parseInt(rows("SELECT COALESCE(MAX(MAP_ID), 0) FROM I2B2DEMODATA.MAP_DIMENSION").get(0));
	}
}
