/*
 * Holds static helpers for a mapping job that writes OBSERVATION_FACT records and maintains
 * mapping tables. Most methods run a single query against the schema named by the
 * I2B2DEMODATA_SCHEMA_NAME property and reduce the first row, or all rows, to a boolean, a code or
 * a number. The code-and-number lookups return "" or 0 when no row exists, and callers read 0 as
 * "no mapping". checkObservationFact calls getSourceEncounter before it searches. The remaining
 * helpers evaluate JEXL expressions, open and name output files, call a REST endpoint and build
 * SHA-512 hex strings.
 */
package com.renvedex.mapper.common;

import com.renvedex.mapper.jaxbgen.Column;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.apache.log4j.Logger;

public class MapperUtils {
	
	private static final Logger LOGGER = Logger.getLogger(MapperUtils.class);

	/**
     * Check whether concept path exists in the concept dimension table
     * 
     * @param conceptPath
     * @param conn
     * @param mapperProps
     * @throws SQLException
     */
    public static boolean checkConceptPath(String conceptPath, Connection conn, 
    		Properties mapperProps) throws SQLException {
    	boolean result = false;
    	String sql = new StringBuilder()
    			.append("SELECT CONCEPT_CD FROM ")
    			.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
    			.append(".CONCEPT_DIMENSION WHERE CONCEPT_PATH = ?")
    			.toString();
        // The result becomes true if the query returns at least one row, and the values of that
        // row are never read.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setString(1, conceptPath);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * Check if already exists an entry in observation_fact
     * 
     * @param conceptCd
     * @param encounterNum
     * @param modifierCd
     * @param providerId
     * @param startDate
     * @param conn
     * @throws SQLException 
     */
    public static boolean checkObservationFact(String conceptCd, int encounterNum, String modifierCd, 
    		String providerId, java.sql.Date startDate, Connection conn, 
    		Properties mapperProps) throws SQLException {
    	boolean result = false;
    	// The facts are inserted under the mapped source encounter where one exists, so the check
    	// looks for that number too.
    	int sourceEncounterNum = getSourceEncounter(encounterNum, conn, mapperProps);
    	// getSourceEncounter returns 0 when ENCOUNTER_MAPPING has no row for this encounter, so in
    	// that case the caller's own number stays in the search.
    	if (sourceEncounterNum != 0) {
    		encounterNum = sourceEncounterNum;
    	}
    	// The encounter number is written into the SQL text as an int literal, and the other three
    	// values are bound as parameters in the order concept, provider, modifier.
    	String sql = new StringBuilder()
    			.append("SELECT START_DATE FROM ")
    					.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
    					.append(".OBSERVATION_FACT WHERE CONCEPT_CD = ?")
    					.append(" AND ENCOUNTER_NUM = ")
    					.append(encounterNum)
    					.append(" AND PROVIDER_ID = ?")
    					.append(" AND MODIFIER_CD = ?")
    					.toString();
    	try (PreparedStatement stmt = conn.prepareStatement(sql)) {
    		stmt.setString(1, conceptCd);
    		stmt.setString(2, providerId);
    		stmt.setString(3, modifierCd);
    		try (ResultSet rs = stmt.executeQuery()) {
    			// Every fact with the same concept, encounter, provider and modifier is scanned,
    			// and the result is true only when one start date compares equal to startDate, so
    			// the same fact on a different date still gives false.
    			while (rs.next()) {
    				if (rs.getDate(1).compareTo(startDate) == 0) {
    					result = true;
    					break;
    				}
    			}
    		}
    	}
    	return result;
    }
    
    /**
     * Returns the highest value of the column in the table plus one
     */
    public static int generateNextSequence(Connection conn, String tableName,
    		String columnName) throws SQLException {
    	int currentSequence = 0;
    	int nextSequence = 0;
    	String sql = new StringBuilder()
    			.append("SELECT MAX(")
				.append(columnName)
				.append(") FROM ")
				.append(tableName)
				.toString();
    	// MAX over an empty table yields SQL NULL, which getInt reads as 0, so an empty table
    	// gives 1. A maximum of 41 gives 42.
    	try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
    		if (rs.next()) {
    			currentSequence = rs.getInt(1);
    		}
    	}
    	nextSequence = currentSequence + 1;
    	return nextSequence;
    }

	/**
	 * 
	 * Evaluate the jexl expression
	 * 
	 * @param column
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public static Object evalJexl(Column column, String value)
			throws Exception {
		// A new engine is created on each call, and the raw string is bound under the name of the
		// column's source column, so the expression must refer to the value by that name.
		JexlEngine jexl = new JexlEngine();
		Expression expr = jexl.createExpression(column.getExpression());
		JexlContext context = new MapContext();
		context.set(column.getSourceColumn().value(), value);
		return expr.evaluate(context);
	}
	
	/**
	 * 
	 * Initialize File
	 * 
	 * @param outputFile
	 * @param fileCount
	 * @param obsFactColumns
	 * @param mapperProps
	 * @return
	 * @throws Exception
	 */
	public static PrintWriter initializeFile(File outputFile, int fileCount, String obsFactColumns,
			Properties mapperProps) throws Exception {
		// FileWriter truncates an existing file. PRINT_COL_LIST must be set, because its value is
		// dereferenced directly, and "Y" in any case writes the column list as the first line.
		PrintWriter outputStream = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));
		if (mapperProps.getProperty("PRINT_COL_LIST").equalsIgnoreCase("Y")) {
			outputStream.println(obsFactColumns);
		}
		LOGGER.info(new StringBuilder().append("Output File ").append(fileCount).append(" : ")
				.append(outputFile.getPath()).toString());
		return outputStream;
	}
	
	/**
	 * Get File Name
	 * 
	 * @return
	 */
	public static String getFileName(String uploadDir, int fileCount, int mapId) {
		// For example, upload directory "/data", mapId 3 and fileCount 2 give
		// "/data/OBSERVATION_FACT_3_2.txt" with a "/" separator.
		String fileName = new StringBuilder().append(uploadDir)
				.append(System.getProperty("file.separator")).append("OBSERVATION_FACT")
				.append("_").append(mapId).append("_").append(fileCount)
				.append(".txt").toString();
		return fileName;
	}
	
	public static String getConceptCode(String conceptPath, Connection conn, 
    		Properties mapperProps) throws SQLException {
    	// The result stays "" when the path has no row, and only the first row is used if several
    	// match.
    	String targetConceptCd = "";
    	String sql = new StringBuilder()
    			.append("SELECT CONCEPT_CD FROM ")
    			.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
    			.append(".CONCEPT_DIMENSION WHERE CONCEPT_PATH = ?")
    			.toString();
        PreparedStatement stmt = conn.prepareStatement(sql);
        stmt.setString(1, conceptPath);
        ResultSet rs = stmt.executeQuery();
        if (rs.next()) {
        	targetConceptCd = rs.getString(1);
        }
        rs.close();
        stmt.close();
    	return targetConceptCd;
    }
	
	public static int getSourceEncounter(int encounterNum, Connection conn, 
    		Properties mapperProps) throws SQLException {
    	// The result stays 0 when no mapping row exists. Integer.parseInt throws
    	// NumberFormatException if the stored source value is not numeric.
    	int sourceEncounterNum = 0;
    	String sql = new StringBuilder()
    			.append("SELECT ENCOUNTER_IDE_SOURCE FROM ")
    			.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
    			.append(".ENCOUNTER_MAPPING WHERE ENCOUNTER_IDE = '")
    			.append(String.valueOf(encounterNum))
    			.append("'")
    			.toString();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
            	sourceEncounterNum = Integer.parseInt(rs.getString(1));
            }
        }
    	return sourceEncounterNum;
    }
	
	public static int getSourcePatient(int patientNum, Connection conn, 
    		Properties mapperProps) throws SQLException {
    	// This reads the PATIENT_IDE_SOURCE that PatientEncMappingProcessor.insertPatientMapping
    	// stores for a patient number, and returns 0 when no row exists.
    	int sourcePatientNum = 0;
    	String sql = new StringBuilder()
    			.append("SELECT PATIENT_IDE_SOURCE FROM ")
    			.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
    			.append(".PATIENT_MAPPING WHERE PATIENT_IDE = '")
    			.append(String.valueOf(patientNum))
    			.append("'")
    			.toString();
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
            	sourcePatientNum = Integer.parseInt(rs.getString(1));
            }
        }
    	return sourcePatientNum;
    }
	
	public static OMElement getWebServiceResult(String endPointReferenceUrl) throws AxisFault {
		// The request goes out as REST over HTTP with the addressing module engaged. A new
		// ServiceClient is built on each call, and sendReceive blocks until the response element
		// arrives.
		Options options = new Options();
		options.setTo(new EndpointReference(endPointReferenceUrl));
		options.setTransportInProtocol("http");
		options.setProperty("enableREST", "true");
		ServiceClient sender = new ServiceClient();
		sender.engageModule("addressing");
		sender.setOptions(options);
		OMElement result = sender.sendReceive(getPayload());
		return result;
	}
	
	/**
	 * This builds an element holding one child element with a text node, and both elements share
	 * one namespace.
	 */
	private static OMElement getPayload() {
		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace omNs = fac.createOMNamespace(
				"test", "test");
		OMElement method = fac.createOMElement("test", omNs);
		OMElement value = fac.createOMElement("test", omNs);
		value.addChild(fac.createOMText(value, "test"));
		method.addChild(value);
		return method;
	}

	public static boolean isSybase(String jdbcDriver) {
		// The match is case-sensitive, so a driver class name containing "Sybase" but not "sybase"
		// returns false.
		if (jdbcDriver.contains("sybase")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compute SHA-512 Hash
	 * 
	 * @param x
	 * @return
	 * @throws Exception
	 */
	public static byte[] computeHash(String x) throws Exception {
		// getBytes uses the platform default charset. The digest is always 64 bytes, which
		// byteArrayToHexString turns into 128 characters.
		java.security.MessageDigest d = java.security.MessageDigest.getInstance("SHA-512");
		d.reset();
		d.update(x.getBytes());
		return d.digest();
	}
	
	/**
	 * byte array 2 Hex
	 * 
	 * @param b
	 * @return
	 */
	public static String byteArrayToHexString(byte[] b) {

		StringBuffer sb = new StringBuffer(b.length * 2);

		for (int i = 0; i < b.length; i++) {

			// Masking removes sign extension. Byte -5 becomes 251 and then "fb", while byte 10
			// becomes "a" and gets a leading '0' so that each byte fills exactly two characters.
			int v = b[i] & 0xff;

			if (v < 16)
				sb.append('0');

			sb.append(Integer.toHexString(v));

		}

		// The result is upper-cased, so 0xFB and 0x0A come out as "FB0A".
		return sb.toString().toUpperCase();
	}
    

}
