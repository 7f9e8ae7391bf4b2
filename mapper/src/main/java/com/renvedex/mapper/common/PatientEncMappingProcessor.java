/*
 * Fills PATIENT_MAPPING and ENCOUNTER_MAPPING from a stream of source rows. The target concept
 * code is resolved once, and then each row's TVAL_CHAR and source system code are matched against
 * OBSERVATION_FACT under that code. The matched fact's encounter and patient numbers act as the
 * source numbers for new mapping rows. A mapping row is written only when an identical pair is not
 * already there. The properties and the Mapper are set through the constructor and must be in
 * place before processPatientEncMapping runs.
 */
package com.renvedex.mapper.common;

import com.renvedex.mapper.jaxbgen.Column;
import com.renvedex.mapper.jaxbgen.Mapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PatientEncMappingProcessor {
	
	private Logger LOGGER = Logger.getLogger(PatientEncMappingProcessor.class);
	private Properties mapperProps;
	private int mapId;
	private Mapper mapper; 
	private static final String PATIENT = "patient";

	public Mapper getMapper() {
		return mapper;
	}

	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
	}

	public Properties getMapperProps() {
		return mapperProps;
	}

	public void setMapperProps(Properties mapperProps) {
		this.mapperProps = mapperProps;
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}
	
	/**
	 * The fields are filled through the setters, so later calls to those setters swap the
	 * properties or mapper used by the next run.
	 */
	public PatientEncMappingProcessor(Properties mapperProps, int mapId, Mapper mapper) {
		this.setMapperProps(mapperProps);
		this.setMapId(mapId);
		this.setMapper(mapper);
	}
	
	/**
	 * Expects rs columns 1, 2, 17 and 21 to hold encounter number, patient number, source system
	 * code and TVAL_CHAR. Returns only the number of patient mappings inserted.
	 */
	public int processPatientEncMapping(ResultSet rs, Connection targetConn) throws Exception {		
		int noOfRecords = 0;
		// This is looked up once per call. If the target concept path is missing, the code is ""
		// and the per-row query searches for an empty CONCEPT_CD.
		String concept_cd = MapperUtils.getConceptCode(
				mapper.getTargetDataModel().getTargetConceptPath(), 
				targetConn, mapperProps);
		// The caller's result set is read to its end, and each row triggers its own query on the
		// target connection.
		while (rs.next()) {
			int encounterNum = rs.getInt(1);
			int patientNum = rs.getInt(2);
			String sourceSystemCd = rs.getString(17);
			String tvalChar = rs.getString(21);
			
			// Look up the target observation fact holding the matching encounter and patient numbers
			String selectSql = new StringBuilder()
					.append("SELECT ENCOUNTER_NUM, PATIENT_NUM FROM ")
					.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
					.append(".OBSERVATION_FACT WHERE ")
					.append("CONCEPT_CD = ?")
					.append(" AND TVAL_CHAR = ?")
					.append(" AND SOURCESYSTEM_CD = ?")
					.toString();
			
			PreparedStatement stmt = targetConn.prepareStatement(selectSql);
			stmt.setString(1, concept_cd);
			stmt.setString(2, tvalChar);
			stmt.setString(3, sourceSystemCd);
			ResultSet rs2 = stmt.executeQuery();
			int sourceEncounterNum = 0;
			int sourcePatientNum = 0;
			boolean mappingFound = false;
			// Only the first matching fact supplies the source numbers, even if several facts
			// share the same TVAL_CHAR and source system.
			if (rs2.next()) {
				sourceEncounterNum = rs2.getInt(1);
				sourcePatientNum = rs2.getInt(2);
				mappingFound = true;
			}
			rs2.close();
			stmt.close();
			// Rows with no matching fact are skipped and add nothing to the count.
			if (mappingFound) {
				LOGGER.info(new StringBuilder()
						.append("Mapping found for patientNum: ")
						.append(patientNum)
						.append(" encounterNum: ")
						.append(encounterNum)
						.toString());
				List<Column> columnList = mapper.getScriptlet().getColumn();
				Iterator<Column> columnListItr = columnList.iterator();
				// Both branches end with break, so only the first scriptlet column decides the
				// action. With an empty column list, no mapping is written for the row.
				while (columnListItr.hasNext()) {
					Column column = columnListItr.next();
					if (column.getExpression() != null && !column.getExpression().equals("") 
							&& column.getExpression().equalsIgnoreCase(PATIENT)) {
						// Only the patient mapping is needed for the patient script
						if (!checkPatientMapping(patientNum, sourcePatientNum, targetConn, 
					    		mapperProps)) {
							insertPatientMapping(patientNum, sourcePatientNum, sourceSystemCd, targetConn);
							noOfRecords++;
						}						
						break;
					} else {
						// Any first column whose expression is not "patient" in any case,
						// including a null expression, also creates the encounter mapping.
						if (!checkPatientMapping(patientNum, sourcePatientNum, targetConn, 
					    		mapperProps)) {
							insertPatientMapping(patientNum, sourcePatientNum, sourceSystemCd, targetConn);
							noOfRecords++;
						}
						// Encounter mappings are inserted here but are not added to noOfRecords.
						if (!checkEncounterMapping(encounterNum, sourceEncounterNum, targetConn, 
					    		mapperProps)) {
							insertEncounterMapping(encounterNum, sourceEncounterNum, 
									patientNum, sourcePatientNum, 
									sourceSystemCd, targetConn);
						}
						break;
					}										
				}
			}			
		}
		return noOfRecords;
	}
	
	private void insertPatientMapping(int patientNum, int sourcePatientNum, String sourceSystemCd,
			Connection targetConn) throws SQLException {
		// For example, patient 1001 matched to source 57 stores PATIENT_IDE "1001",
		// PATIENT_IDE_SOURCE "57" and PATIENT_NUM 1001. MapperUtils.getSourcePatient later reads
		// this row back.
		String insertSql = new StringBuilder()
				.append("INSERT INTO ")
				.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
				.append(".PATIENT_MAPPING (PATIENT_IDE, PATIENT_IDE_SOURCE, ")
				.append("PATIENT_NUM, UPDATE_DATE, DOWNLOAD_DATE, IMPORT_DATE,  ")
				.append("SOURCESYSTEM_CD) VALUES (?,?,?,?,?,?,?)")
				.toString();
		PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
		pstmt.setString(1, String.valueOf(patientNum));
		pstmt.setString(2, String.valueOf(sourcePatientNum));
		pstmt.setInt(3, patientNum);
		// A single timestamp feeds all three date columns, and conversion to java.sql.Date keeps
		// that instant.
		Date currentDate = new Date();
		pstmt.setDate(4, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(5, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(6, new java.sql.Date(currentDate.getTime()));
		pstmt.setString(7, sourceSystemCd);
		pstmt.execute();
		pstmt.close();
		LOGGER.info(new StringBuilder()
				.append("Inserted patient mapping for ")
				.append(patientNum)
				.toString());
	}
	
	private void insertEncounterMapping(int encounterNum, int sourceEncounterNum,
			int patientNum, int sourcePatientNum,
			String sourceSystemCd, Connection targetConn) throws SQLException {
		String insertSql = new StringBuilder()
				.append("INSERT INTO ")
				.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
				.append(".ENCOUNTER_MAPPING (ENCOUNTER_IDE, ENCOUNTER_IDE_SOURCE, ")
				.append("ENCOUNTER_NUM, PATIENT_IDE, PATIENT_IDE_SOURCE, ")
				.append("UPDATE_DATE, DOWNLOAD_DATE, IMPORT_DATE,  ")
				.append("SOURCESYSTEM_CD) VALUES (?,?,?,?,?,?,?,?,?)")
				.toString();
		PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
		// The identifiers are stored as strings and ENCOUNTER_NUM as an int.
		// MapperUtils.getSourceEncounter reads ENCOUNTER_IDE_SOURCE back through ENCOUNTER_IDE.
		pstmt.setString(1, String.valueOf(encounterNum));
		pstmt.setString(2, String.valueOf(sourceEncounterNum));
		pstmt.setInt(3, encounterNum);
		pstmt.setString(4, String.valueOf(patientNum));
		pstmt.setString(5, String.valueOf(sourcePatientNum));
		Date currentDate = new Date();
		pstmt.setDate(6, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(7, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(8, new java.sql.Date(currentDate.getTime()));
		pstmt.setString(9, sourceSystemCd);
		pstmt.execute();
		pstmt.close();
		LOGGER.info(new StringBuilder()
				.append("Inserted encounter mapping for ")
				.append(encounterNum)
				.toString());
	}
	
	/**
     * Check whether patient mapping entry exists
     * 
     * @param patientNum
     * @param sourcePatientNum
     * @param conn
     * @param mapperProps
     * @throws SQLException
     */
    private boolean checkPatientMapping(int patientNum, int sourcePatientNum, Connection conn, 
    		Properties mapperProps) throws SQLException {
    	boolean result = false;
    	// Both identifiers must match, so a patient already mapped to a different source number
    	// counts as unmapped and gets an extra row.
    	String sql = new StringBuilder()
    			.append("SELECT PATIENT_NUM FROM ")
    			.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
    			.append(".PATIENT_MAPPING WHERE PATIENT_IDE = '")
    			.append(String.valueOf(patientNum))
    			.append("' AND PATIENT_IDE_SOURCE = '")
    			.append(String.valueOf(sourcePatientNum))
    			.append("'")
    			.toString();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
        	result = true;
        }
        rs.close();
        stmt.close();
        return result;
    }
    
    /**
     * Check whether encounter mapping exists
     * 
     * @param encounterNum
     * @param sourceEncounterNum
     * @param conn
     * @param mapperProps
     * @return
     * @throws SQLException
     */
    private boolean checkEncounterMapping(int encounterNum, int sourceEncounterNum, Connection conn, 
    		Properties mapperProps) throws SQLException {
    	boolean result = false;
    	// As for patients, the pair of encounter identifiers must match exactly for the mapping to
    	// count as present.
    	String sql = new StringBuilder()
    			.append("SELECT ENCOUNTER_NUM FROM ")
    			.append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
    			.append(".ENCOUNTER_MAPPING WHERE ENCOUNTER_IDE = '")
    			.append(String.valueOf(encounterNum))
    			.append("' AND ENCOUNTER_IDE_SOURCE = '")
    			.append(String.valueOf(sourceEncounterNum))
    			.append("'")
    			.toString();
        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
        	result = true;
        }
        rs.close();
        stmt.close();
        return result;
    }

}
