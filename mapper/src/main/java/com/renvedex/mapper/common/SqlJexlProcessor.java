/*
 * Copies each row of a source result set into the target insert statement, one insert per row, and
 * returns how many rows it inserted. The provenance map type decides how parameters 1 to 20 are
 * filled: "ON" and "AR" copy them from the row, with the patient and encounter numbers translated
 * to source ids, while "AG" first creates a new patient and visit row and binds fixed values.
 * Scriptlet columns follow, optionally rewritten by a JEXL expression. Then come any allowed
 * columns the scriptlet did not supply, and the map id is bound last.
 */
package com.renvedex.mapper.common;

import com.renvedex.mapper.jaxbgen.Column;
import com.renvedex.mapper.jaxbgen.DataType;
import com.renvedex.mapper.jaxbgen.LanguageType;
import com.renvedex.mapper.jaxbgen.Mapper;
import com.renvedex.mapper.jaxbgen.Scriptlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class SqlJexlProcessor {

	/**
	 * Used as the source system code of the patient and visit rows created for aggregate maps, and
	 * bound at parameter 17 of their fact insert.
	 */
	private static final String AGGREGATE_MAP = "Aggregate_Map";
	/**
	 * Stored as the state, city and zip path and as the location path of rows created for
	 * aggregate maps.
	 */
	private static final String NOT_APPLICABLE = "NA";
	private static final String AT_THE_RATE = "@";
	

	/**
	 * Supplies the schema name, I2B2DEMODATA_SCHEMA_NAME, used by both dimension inserts and by
	 * the source id lookups.
	 */
	private Properties mapperProps;
	/**
	 * Bound as the final parameter of every insert.
	 */
	private int mapId;
	private Mapper mapper;
	
	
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

	public SqlJexlProcessor(Properties mapperProps, int mapId, Mapper mapper) {
		setMapperProps(mapperProps);
		setMapId(mapId);
		setMapper(mapper);
	}

	/**
	 * Example for a one-to-one map with two scriptlet columns: parameters 1 to 20 come from the
	 * row, result set columns 21 and 22 go to parameters 21 and 22, and each unsupplied allowed
	 * column takes the next position before the map id. The result set is consumed to its end.
	 */
	public int processSQLorJEXL(final ResultSet rs, final Connection targetConn, final String insertSql,
			final String targetConceptCd) throws Exception {
		int noOfRecords = 0;
		final Scriptlet scriptlet = getMapper().getScriptlet();
		while (rs.next()) {
			// A new statement is prepared for each row and closed after it executes.
			PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
			int columnIndex = 0;
			// If the map type matches none of the three codes, columnIndex stays 0, so scriptlet
			// columns bind from parameter 1.
			if ((getMapper().getProvenance().getMapType().equalsIgnoreCase("ON"))
					|| (getMapper().getProvenance().getMapType().equalsIgnoreCase("AR"))) {
				columnIndex = setValuesOneToOneMap(pstmt, rs, targetConceptCd, targetConn);
			} else if (getMapper().getProvenance().getMapType().equalsIgnoreCase("AG")) {
				columnIndex = setValuesAggregateMap(pstmt, rs, targetConceptCd, targetConn);
			}
			final Set<String> columnSet = new HashSet<String>();
			final List<Column> columnList = scriptlet.getColumn();
			for (int index = 0; index < columnList.size(); index++) {
				final Column column = columnList.get(index);
				String value = null;
				// In aggregate mode columnIndex starts at 20, so the first scriptlet value is read
				// from result set column 2, the next from column 3, and so on.
				if (getMapper().getProvenance().getMapType().equalsIgnoreCase("AG"))
					value = rs.getString((columnIndex - 18));
				else {
					value = rs.getString((columnIndex + 1));
				}
				// The expression's result is turned back into a string before it is bound, so a
				// numeric result still passes through Double.parseDouble below.
				if (scriptlet.getLanguage().equals(LanguageType.JEXL)) {
					
					Object result = MapperUtils.evalJexl(column, value);
					value = result.toString();
				}
				// Any other target type binds nothing at this position, but the index still
				// advances.
				if (column.getTargetType().equals(DataType.STRING)) {
					pstmt.setString((columnIndex + 1), value);
				} else if (column.getTargetType().equals(DataType.DOUBLE)) {
					if (value == null) {
						pstmt.setString((columnIndex + 1), null);
					} else {
						// The parsed number is bound as a double.
						pstmt.setDouble((columnIndex + 1), Double.parseDouble(value));
					}

				}
				// Upper-cased so it matches the entries of ALLOWED_COLS in the loop below.
				columnSet.add(column.getSourceColumn().toString().toUpperCase());
				columnIndex += 1;
			}

			// sets the other allowed columns
			for (int t = 0; t < MapperConstants.ALLOWED_COLS.length; t++) {
				// In the aggregate layout these values stay null, so allowed columns are bound as
				// SQL NULL. A column the scriptlet supplies has no source column left to read.
				String value = null;
				if (!getMapper().getProvenance().getMapType().equalsIgnoreCase("AG")
						&& !columnSet.contains(MapperConstants.ALLOWED_COLS[t])) {
					value = rs.getString((columnIndex + 1));
				}
				if (!(columnSet.contains(MapperConstants.ALLOWED_COLS[t])))
				{
					
					// Only the first two allowed columns are bound: as a string and as a double.
					// Later entries advance the index without binding a value.
					if (t == 0) {
						pstmt.setString((columnIndex + 1), value);
					} else if (t == 1) {
						if (value == null) {
							pstmt.setString((columnIndex + 1), null);
						} else {
							pstmt.setDouble((columnIndex + 1), Double.parseDouble(value));
						}
					}
					columnIndex += 1;
				}
				

			}
			// MAPPER_MAP_ID
			pstmt.setInt((columnIndex + 1), getMapId());

			pstmt.execute();
			pstmt.close();
			// Counts only rows whose insert executed; an exception leaves the loop and the method
			// returns no count.
			noOfRecords++;
		}
		return noOfRecords;
	}

	/**
	 * Inserts a placeholder patient row with a newly generated PATIENT_NUM and returns that
	 * number. Only the three dates, source system, upload id and path carry values;
	 * AGE_IN_YEARS_NUM is 0 and the rest are SQL NULL.
	 */
	private int insertPatientDimension(final String sourceSystemCd, final int uploadId, final String stateCityZipPath,
			final Connection targetConn) throws SQLException {
		final String insertSql = new StringBuilder("INSERT INTO ").append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
				.append(".PATIENT_DIMENSION (PATIENT_NUM, VITAL_STATUS_CD, ").append("BIRTH_DATE, DEATH_DATE, SEX_CD, AGE_IN_YEARS_NUM, LANGUAGE_CD, RACE_CD, ")
				.append("MARITAL_STATUS_CD, RELIGION_CD, ZIP_CD, UPDATE_DATE, DOWNLOAD_DATE, IMPORT_DATE,  ")
				.append("SOURCESYSTEM_CD, UPLOAD_ID, STATECITYZIP_PATH) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
		final PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
		// The next number is taken from the table before the insert, so the returned value is the
		// key of the row inserted here.
		final int patientNum = MapperUtils.generateNextSequence(targetConn, mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME")
				+ ".PATIENT_DIMENSION", "PATIENT_NUM");
		pstmt.setInt(1, patientNum);
		// VITAL_STATUS_CD
		pstmt.setString(2, null);
		// BIRTH_DATE
		pstmt.setDate(3, null);
		// DEATH_DATE
		pstmt.setDate(4, null);
		// SEX_CD
		pstmt.setString(5, null);
		// AGE_IN_YEARS_NUM
		pstmt.setInt(6, 0);
		// LANGUAGE_CD
		pstmt.setString(7, null);
		// RACE_CD
		pstmt.setString(8, null);
		// MARITAL_STATUS_CD
		pstmt.setString(9, null);
		// RELIGION_CD
		pstmt.setString(10, null);
		// ZIP_CD
		pstmt.setString(11, null);
		// UPDATE_DATE, DOWNLOAD_DATE, IMPORT_DATE
		final Date currentDate = new Date();
		// All three dates share one instant, truncated to a java.sql.Date.
		pstmt.setDate(12, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(13, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(14, new java.sql.Date(currentDate.getTime()));
		// SOURCESYSTEM_CD
		pstmt.setString(15, sourceSystemCd);
		// UPLOAD_ID
		pstmt.setInt(16, uploadId);
		// STATECITYZIP_PATH
		pstmt.setString(17, stateCityZipPath);

		pstmt.execute();
		pstmt.close();
		return patientNum;
	}

	/**
	 * Inserts a visit row for the given patient with a newly generated ENCOUNTER_NUM and returns
	 * it; dates, source system, upload id and path are set as in the patient insert.
	 */
	private int insertVisitDimension(final int patientNum, final String sourceSystemCd, final int uploadId,
			final String stateCityZipPath, final Connection targetConn) throws SQLException {
		final String insertSql = new StringBuilder("INSERT INTO ").append(mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME"))
				.append(".VISIT_DIMENSION (ENCOUNTER_NUM, PATIENT_NUM, ACTIVE_STATUS_CD, ").append("START_DATE, END_DATE, INOUT_CD, LOCATION_CD, ")
				.append("UPDATE_DATE, DOWNLOAD_DATE, IMPORT_DATE,  ").append("SOURCESYSTEM_CD, UPLOAD_ID, LOCATION_PATH) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)").toString();
		final PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
		final int encounterNum = MapperUtils.generateNextSequence(targetConn, mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME")
				+ ".VISIT_DIMENSION", "ENCOUNTER_NUM");
		pstmt.setInt(1, encounterNum);
		pstmt.setInt(2, patientNum);
		// ACTIVE_STATUS_CD
		pstmt.setString(3, null);
		// START_DATE
		pstmt.setDate(4, null);
		// END_DATE
		pstmt.setDate(5, null);
		// INOUT_CD
		pstmt.setString(6, null);

		// LOCATION_CD
		pstmt.setString(7, null);
		// UPDATE_DATE, DOWNLOAD_DATE, IMPORT_DATE
		final Date currentDate = new Date();
		pstmt.setDate(8, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(9, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(10, new java.sql.Date(currentDate.getTime()));
		// SOURCESYSTEM_CD
		pstmt.setString(11, sourceSystemCd);
		// UPLOAD_ID
		pstmt.setInt(12, uploadId);
		// LOCATION_PATH
		pstmt.setString(13, stateCityZipPath);

		pstmt.execute();
		pstmt.close();
		return encounterNum;
	}

	private int setValuesOneToOneMap(final PreparedStatement pstmt, final ResultSet rs, final String targetConceptCd,
			final Connection targetConn) throws SQLException {
		// Result set columns 1 and 2 hold the encounter and patient numbers of the row being
		// copied.
		final int encounterNum = rs.getInt(1);
		final int patientNum = rs.getInt(2);
		final int sourceEncounterNum = MapperUtils.getSourceEncounter(encounterNum, targetConn,mapperProps);
		final int sourcePatientNum = MapperUtils.getSourcePatient(patientNum, targetConn,mapperProps);

		// A lookup result of 0 means no source id was found, so the row's own number is kept.
		if (sourceEncounterNum != 0) {
			pstmt.setInt(1, sourceEncounterNum);
		} else {
			pstmt.setInt(1, encounterNum);
		}

		if (sourcePatientNum != 0) {
			pstmt.setInt(2, sourcePatientNum);
		} else {
			pstmt.setInt(2, patientNum);
		}
		// Result set column 3 is never read; the target concept code replaces it.
		pstmt.setString(3, targetConceptCd);
		pstmt.setString(4, rs.getString(4));
		pstmt.setDate(5, rs.getDate(5));
		pstmt.setString(6, rs.getString(6));
		pstmt.setString(7, rs.getString(7));
		pstmt.setString(8, rs.getString(8));
		// The numeric columns keep SQL NULL, except the getInt columns 18 to 20, which write it as 0.
		pstmt.setBigDecimal(9, rs.getBigDecimal(9));
		pstmt.setString(10, rs.getString(10));
		pstmt.setDate(11, rs.getDate(11));
		pstmt.setString(12, rs.getString(12));
		pstmt.setBigDecimal(13, rs.getBigDecimal(13));
		final Date currentDate = new Date();
		// Parameter 14 is always the current date rather than the row's value.
		pstmt.setDate(14, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(15, rs.getDate(15));
		pstmt.setDate(16, rs.getDate(16));
		pstmt.setString(17, rs.getString(17));
		pstmt.setInt(18, rs.getInt(18));
		pstmt.setInt(19, rs.getInt(19));

		pstmt.setInt(20, rs.getInt(20));
		// Returns 20, the last parameter it bound, which the caller uses as the base for scriptlet
		// positions.
		return 20;
	}

	/**
	 * Ignores the result set's values. Each source row gets its own new patient and visit, so N
	 * rows create N patient rows and N visit rows.
	 */
	private int setValuesAggregateMap(final PreparedStatement pstmt, final ResultSet rs, final String targetConceptCd,
			final Connection targetConn) throws SQLException {
		// The patient is inserted first because the visit row stores the new PATIENT_NUM.
		// insert patient dim
		final int patientNum = insertPatientDimension(AGGREGATE_MAP, 0, NOT_APPLICABLE, targetConn);
		// insert visit dim
		final int encounterNum = insertVisitDimension(patientNum, AGGREGATE_MAP, 0, NOT_APPLICABLE, targetConn);
		final Date currentDate = new Date();
		// ENCOUNTER_NUM, PATIENT_NUM
		pstmt.setInt(1, encounterNum);
		pstmt.setInt(2, patientNum);
		// CONCEPT_CD
		pstmt.setString(3, targetConceptCd);
		// PROVIDER_ID
		pstmt.setString(4, AT_THE_RATE);
		// START_DATE
		pstmt.setDate(5, new java.sql.Date(currentDate.getTime()));
		// MODIFIER_CD
		pstmt.setString(6, AT_THE_RATE);
		// Parameters 7 to 13 are bound as SQL NULL.
		pstmt.setString(7, null);
		pstmt.setString(8, null);
		pstmt.setString(9, null);
		pstmt.setString(10, null);
		pstmt.setDate(11, null);
		pstmt.setString(12, null);
		pstmt.setString(13, null);
		pstmt.setDate(14, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(15, new java.sql.Date(currentDate.getTime()));
		pstmt.setDate(16, new java.sql.Date(currentDate.getTime()));
		pstmt.setString(17, AGGREGATE_MAP);
		pstmt.setInt(18, 0);
		pstmt.setInt(19, 0);
		pstmt.setInt(20, 0);
		// Also returns 20, so both layouts hand the scriptlet loop the same starting index.
		return 20;
	}

}
