/*
 * Maps source drug rows to RxNorm concepts and loads the results into i2b2-style tables. For each
 * row of the caller's result set, processRxNorm takes a drug name or NDC code: the row's TVAL_CHAR
 * in bulk mode, otherwise the scriptlet's validated column expression. It resolves that value to
 * RxCUIs through the RxNav web service and expands each RxCUI into related concepts of four term
 * types. Each concept gets a CONCEPT_DIMENSION row and an I2B2/TABLE_ACCESS hierarchy if its
 * padded path is new, plus one observation, written either as a line in size-limited upload files
 * or as an OBSERVATION_FACT insert. The properties, map id and mapper given to the constructor
 * drive every step.
 */
package com.renvedex.mapper.common;

import BeanService.RxConcept;
import BeanService.RxConceptGroup;

import com.renvedex.mapper.jaxbgen.Column;
import com.renvedex.mapper.jaxbgen.LanguageType;
import com.renvedex.mapper.jaxbgen.Mapper;
import com.renvedex.mapper.jaxbgen.Scriptlet;
import com.renvedex.mapper.jaxbgen.SourceConceptSet;

import gov.nih.nlm.mor.axis.services.RxNormDBService.DBManager;
import gov.nih.nlm.mor.axis.services.RxNormDBService.DBManagerService;
import gov.nih.nlm.mor.axis.services.RxNormDBService.DBManagerServiceLocator;

import java.io.File;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class RxNormProcessor {

	private static final String RxNORM_NDC = "RxNORM_NDC";
	private static final String RxNAV_URI = "http://mor.nlm.nih.gov/axis/services/RxNormDBService";
	private static final Logger LOGGER = Logger.getLogger(RxNormProcessor.class);
	private static final String INGREDIENT = "IN";
	private static final String PRECISE_INGREDIENT = "PIN";
	private static final String DOSE_FORM = "DF";
	private static final String CLINICAL_DRUG_FORM = "SCDF";
	/**
	 * Term types requested from getRelatedByType for every RxCUI; constructCnameMap gives a
	 * display name only to these four.
	 */
	private static final String RxNORM_TYPES[] = { INGREDIENT, PRECISE_INGREDIENT, DOSE_FORM, CLINICAL_DRUG_FORM };
	/**
	 * Padding digit used by constructTargetConceptPath to widen the two alphabet levels of the
	 * concept path.
	 */
	private static final String ZERO = "0";
	private static final String NDC_TYPE = "NDC";
	private Properties mapperProps;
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

	/**
	 * Stores the configuration that later reads; mapperProps must hold the keys the other methods
	 * look up, such as WRITE_TO_FILE, I2B2DEMODATA_SCHEMA_NAME and JDBC_DRIVER.
	 */
	public RxNormProcessor(Properties mapperProps, int mapId, Mapper mapper) {
		setMapperProps(mapperProps);
		setMapId(mapId);
		setMapper(mapper);
	}

	/**
	 * Returns the number of observations written or inserted, or -1 when the non-bulk expression
	 * fails validation. rs must expose the observation columns by position, 1 through 22. The
	 * incoming targetConceptCd is overwritten for each concept. Concept rows and facts use
	 * targetConn, while the I2B2 and TABLE_ACCESS hierarchy uses targetConn2.
	 */
	public int processRxNorm(ResultSet rs, Connection targetConn, String insertSql, String targetConceptCd, Connection targetConn2) throws Exception {

		int noOfRecords = 0;
		Scriptlet scriptlet = getMapper().getScriptlet();
		// Caches that last for this call only: expression to RxCUIs, and RxCUI to related concept
		// groups. Repeated drug values therefore cost one service call each.
		Map<String, String[]> expressionMap = new HashMap<String, String[]>();
		Map<String, RxConceptGroup[]> rxcuiMap = new HashMap<String, RxConceptGroup[]>();
		DBManager dbmanager = locateRxNAV();
		String uploadDir = mapperProps.getProperty("UPLOAD_DIR");
		PrintWriter outputStream = null;
		File outputFile = null;
		int fileCount = 0;
		// In file mode the first file is numbered 1, and a header line of column names is written
		// when the file is opened.
		if (mapperProps.getProperty("WRITE_TO_FILE").equalsIgnoreCase("Y")) {
			fileCount++;
			outputFile = new File(MapperUtils.getFileName(uploadDir, fileCount, mapId));
			outputStream = MapperUtils.initializeFile(outputFile, fileCount, getObsFactColumns(),mapperProps);
		}
		while (rs.next()) {
			String expression = "";
			// In non-bulk mode the same scriptlet expression is validated again for every row, and
			// a failure on any row ends the call with -1 after the open file is closed.
			if (scriptlet.getLanguage().equals(LanguageType.RX_NORM_BULK)) {
				expression = rs.getString("TVAL_CHAR");
			} else {
				expression = processExpression(scriptlet, targetConn);
				if(expression.equalsIgnoreCase("")) {
					if (outputStream != null) {
						outputStream.close();
					}
					return -1;
				}
			}
			String rxcuis[] = null;
			// Empty result arrays are cached too, so a value with no RxNav match is looked up and
			// logged as an error only once.
			if (expressionMap.containsKey(expression)) {
				rxcuis = expressionMap.get(expression);
				LOGGER.info("Fetching RxCUI from memory for " + expression);
			} else {
				rxcuis = getRxcuis(expression, dbmanager);
				expressionMap.put(expression, rxcuis);
				if (rxcuis.length == 0) {
					LOGGER.error("RxNAV match not found for " + expression);
				} else {
					LOGGER.info("RxNAV match found for " + expression);
				}
			}
			for (int t = 0; t < rxcuis.length; t++) {
				String rxcui = rxcuis[t];
				RxConceptGroup rxConceptGroups[] = null;
				if (rxcuiMap.containsKey(rxcui)) {
					rxConceptGroups = rxcuiMap.get(rxcui);
				} else {
					rxConceptGroups = dbmanager.getRelatedByType(rxcui, RxNORM_TYPES);
					rxcuiMap.put(rxcui, rxConceptGroups);
				}
				for (int j = 0; j < rxConceptGroups.length; j++) {
					RxConcept rxConcepts[] = rxConceptGroups[j].getRxConcept();
					for (int i = 0; i < rxConcepts.length; i++) {
						RxConcept rxConcept = rxConcepts[i];
						String rxcTty = constructRxNormType(rxConcept);
						String rxcRxcui = constructRxCUI(rxConcept);

						// Concept code is built from the unpadded values, e.g. TTY "IN" and RXCUI
						// "123" give "RxNorm:IN|123".
						targetConceptCd = "RxNorm:" + rxConcept.getTTY() + "|" + rxConcept.getRXCUI();

						// Alphabet levels come from the concept string: STR "aspirin" gives
						// chlevel2 "A" and chlevel3 "As".
						String chlevel2 = rxConcept.getSTR().substring(0, 1).toUpperCase();
						String chlevel3 = rxConcept.getSTR().substring(0, 1).toUpperCase() + rxConcept.getSTR().substring(1, 2).toLowerCase();
						String targetConceptPath = constructTargetConceptPath(rxcTty, rxcRxcui, chlevel2, chlevel3);
						Map<Integer, String> cNameMap = constructCnameMap(rxConcept, chlevel2, chlevel3);
						// The concept row and its hierarchy are inserted only when
						// CONCEPT_DIMENSION has no row for this path, so concepts shared by many
						// source rows are created once.
						if (!MapperUtils.checkConceptPath(targetConceptPath, targetConn, mapperProps)) {

							insertTargetConcept(targetConceptCd, targetConceptPath, rxConcept.getSTR(), "RxNorm", 0, targetConn);
							insertI2b2(targetConceptCd, targetConceptPath, rxConcept.getSTR(), "RxNorm", cNameMap, targetConn2);
						}
						if (mapperProps.getProperty("WRITE_TO_FILE").equalsIgnoreCase("Y")) {
							outputStream.println(getOutputLine(rs, noOfRecords, targetConceptCd, rxConcept, targetConn));

							// The size check runs after the line is written, so the line that
							// crosses FILE_SIZE_LIMIT stays in the old file and the next line
							// starts a new numbered file with its own header.
							if (outputFile.length() > Integer.parseInt(mapperProps.getProperty("FILE_SIZE_LIMIT"))) {
								outputStream.flush();
								outputStream.close();

								fileCount++;
								outputFile = new File(MapperUtils.getFileName(uploadDir, fileCount, mapId));
								outputStream = MapperUtils.initializeFile(outputFile, fileCount, getObsFactColumns(),mapperProps);
							}
							// noOfRecords also feeds the per-record suffix that getOutputLine
							// appends to the provider id.
							noOfRecords++;
						} else {
							// Duplicate facts are skipped by matching concept code, encounter
							// (column 1), modifier (6), provider (4) and start date (5). Only real
							// inserts are counted.
							if (!MapperUtils.checkObservationFact(targetConceptCd, rs.getInt(1), rs.getString(6), rs.getString(4), rs.getDate(5), targetConn, mapperProps)) {
								insertObservationFact(insertSql, targetConn, rs, targetConceptCd, rxConcept);
								noOfRecords++;
							}
						}
					}

				} // End Of Loop J
			} // End Of RXCUIS Loop
		} // End Of While
		// Flushes and closes the last file, which may be partly filled, before returning the
		// count.
		if (outputStream != null) {
			outputStream.flush();
			outputStream.close();
		}
		return noOfRecords;
	}

	/**
	 * Only the first Column of the scriptlet is examined. With no columns the result is "", which
	 * processRxNorm treats as a failure. A non-empty expression is returned only if every source
	 * concept set matches it.
	 */
	private String processExpression(Scriptlet scriptlet, Connection targetConn) throws Exception {
		String expression = "";
		List<Column> columnList = scriptlet.getColumn();
		Iterator<Column> columnListItr = columnList.iterator();
		if (columnListItr.hasNext()) {
			Column column = columnListItr.next();
			if (column.getExpression() != null && !column.getExpression().equals("")) {
				expression = column.getExpression();

				// Every source concept set must match the expression
				Iterator<SourceConceptSet> conceptSetItr = getMapper().getInputSet().getSourceConceptSet().iterator();
				while (conceptSetItr.hasNext()) {
					SourceConceptSet conceptSet = conceptSetItr.next();
					if(!validateExpression(conceptSet, expression, targetConn)) {
						LOGGER.error("Drug-name/NDC-code and Concept-path/Concept-code combination specified in xml does not match with NAME_CHAR and CONCEPT_PATH/CONCEPT_CD values in CONCEPT_DIMENSION.");
						LOGGER.error("Drug-name/NDC-code in expression tag : " + expression);
						LOGGER.error("Concept-path in sourceConceptPath tag : " + conceptSet.getSourceConceptPath());
						LOGGER.error("Concept-code in sourceConceptCode tag : " + conceptSet.getSourceConceptCode());
						return "";
					}
				}

			} else {
				LOGGER.error("Expression tag missing within Column element in xml file..");
				return "";
			}
		}
		return expression;
	}

	/**
	 * Checks that CONCEPT_DIMENSION holds a row whose NAME_CHAR equals the expression and whose
	 * path, or code, equals the set's value. A source path takes precedence over a source code
	 * when both are present. Any returned row counts as a match.
	 */
	private boolean validateExpression(SourceConceptSet conceptSet, String expression, Connection conn) throws SQLException {
		boolean result = false;
		String sql = "";
		String conceptValue = null;
		if(conceptSet.getSourceConceptPath() != null) { 
			sql = "SELECT CONCEPT_CD FROM " + mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".CONCEPT_DIMENSION " + 
					"WHERE CONCEPT_PATH = ? " +
					"AND NAME_CHAR = ?";
			conceptValue = conceptSet.getSourceConceptPath();
		} else if(conceptSet.getSourceConceptCode() != null) {
			sql = "SELECT CONCEPT_PATH FROM " + mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".CONCEPT_DIMENSION " + 
					"WHERE CONCEPT_CD = ? " +
					"AND NAME_CHAR = ?";
			conceptValue = conceptSet.getSourceConceptCode();
		}
		PreparedStatement stmt = conn.prepareStatement(sql);
		stmt.setString(1, conceptValue);
		stmt.setString(2, expression);
		ResultSet rs = stmt.executeQuery();
		if(rs.next()) {
			result = true;
		}
		rs.close();
		stmt.close();
		return result;
	}

	/**
	 * Builds an Axis client stub for the RxNav database service at the fixed endpoint. No remote
	 * call is made until a lookup method runs.
	 */
	private DBManager locateRxNAV() throws Exception {
		URL rxURL = new URL(RxNAV_URI);
		DBManagerService rxnormService = new DBManagerServiceLocator();
		DBManager dbmanager = rxnormService.getRxNormDBService(rxURL);
		return dbmanager;
	}

	private String[] getRxcuis(String expression, DBManager dbmanager) throws Exception {
		String[] rxcuis = null;
		// RxNORM_NDC = Y treats the value as an NDC identifier; otherwise it is matched as a drug
		// name string.
		if (getMapperProps().getProperty(RxNORM_NDC).equalsIgnoreCase("Y")) {
			LOGGER.info("Fetching RxCUI by NDC from RxNAV for " + expression);
			rxcuis = dbmanager.findRxcuiById(NDC_TYPE, expression);
		} else {
			LOGGER.info("Fetching RxCUI from RxNAV for " + expression);
			rxcuis = dbmanager.findRxcuiByString(expression);
		}
		return rxcuis;
	}

	/**
	 * Inserts one CONCEPT_DIMENSION row whose three date columns all receive the same current
	 * date. processRxNorm always passes upload id 0.
	 */
	private void insertTargetConcept(String conceptCd,String conceptPath,String nameChar,String sourceSystemCd,int uploadId,Connection targetConn) throws SQLException {
		// The table lock is taken only when MapperUtils.isSybase accepts the JDBC driver and
		// IQ_12_7 is not Y. The same condition guards every lock in this class.
		if(MapperUtils.isSybase(mapperProps.getProperty("JDBC_DRIVER")) && !mapperProps.getProperty("IQ_12_7").equalsIgnoreCase("Y")) {
			String lockSql = "LOCK TABLE " + mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".CONCEPT_DIMENSION IN WRITE MODE WAIT";
			Statement lockStmt = targetConn.createStatement();
			lockStmt.execute(lockSql);
			lockStmt.close();
		}
		String insertSql = "INSERT INTO " + mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".CONCEPT_DIMENSION " 
				+ "(CONCEPT_CD, CONCEPT_PATH, " + "NAME_CHAR, UPDATE_DATE, DOWNLOAD_DATE, IMPORT_DATE,  " 
				+ "SOURCESYSTEM_CD, UPLOAD_ID) VALUES (?,?,?,?,?,?,?,?)";
		PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
		pstmt.setString(1, conceptCd);
		pstmt.setString(2, conceptPath);
		pstmt.setString(3, nameChar);
		java.util.Date currentDate = new java.util.Date();
		pstmt.setDate(4, new Date(currentDate.getTime()));
		pstmt.setDate(5, new Date(currentDate.getTime()));
		pstmt.setDate(6, new Date(currentDate.getTime()));
		pstmt.setString(7, sourceSystemCd);
		pstmt.setInt(8, uploadId);
		pstmt.execute();
		pstmt.close();
		LOGGER.info("Inserted target concept path : " + conceptPath);
	}

	/**
	 * Walks the concept path one backslash-terminated prefix at a time and inserts any missing
	 * I2B2 node. For "\0000RxNorm\00000000IN\000000000A\00000000As\0000000123\" the prefixes get
	 * levels 0 to 4 and names "RxNorm", "Ingredient", "A", "As" and the concept string, because
	 * the segment count of each prefix is the key into cNameMap.
	 */
	private void insertI2b2(String conceptCd, String conceptPath, String nameChar,
			String sourceSystemCd, Map<Integer, String> cNameMap, Connection targetConn) throws SQLException {
		int lastIndex = 0;
		int level = 0;
		String cFullName = "";
		// The loop ends once a prefix equals the whole path. It relies on the trailing backslash
		// that constructTargetConceptPath adds.
		while (cFullName.length() < conceptPath.length()) {
			lastIndex = conceptPath.indexOf("\\", lastIndex + 1);
			cFullName = conceptPath.substring(0, lastIndex + 1);
			boolean exists = false;
			String selectSql = "SELECT C_FULLNAME FROM " + mapperProps.getProperty("I2B2METADATA_SCHEMA_NAME") + ".I2B2 " + 
					"WHERE C_SYNONYM_CD = 'N' AND C_FULLNAME = ?";
			PreparedStatement stmt = targetConn.prepareStatement(selectSql);
			stmt.setString(1, cFullName);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()) {
				exists = true;
			}
			rs.close();
			stmt.close();
			// level advances for existing prefixes too, so each node's C_HLEVEL is its depth and
			// not the number of inserts.
			if(!exists) {
				StringTokenizer strTokens = new StringTokenizer(cFullName, "\\");
				int noOfTokens = strTokens.countTokens();
				// A root node that is not yet in I2B2 also gets a TABLE_ACCESS entry, keyed by the
				// root name.
				if(level == 0) {
					insertTableAccess(cNameMap.get(noOfTokens), cFullName, cNameMap.get(noOfTokens), targetConn);
				}
				if(MapperUtils.isSybase(mapperProps.getProperty("JDBC_DRIVER")) && !mapperProps.getProperty("IQ_12_7").equalsIgnoreCase("Y")) {
					String lockSql = "LOCK TABLE " + mapperProps.getProperty("I2B2METADATA_SCHEMA_NAME") + ".I2B2 IN WRITE MODE WAIT";
					Statement lockStmt = targetConn.createStatement();
					lockStmt.execute(lockSql);
					lockStmt.close();
				}
				String insertSql = "INSERT INTO " + mapperProps.getProperty("I2B2METADATA_SCHEMA_NAME") + ".I2B2 " + 
						"(C_HLEVEL, C_FULLNAME, C_NAME, C_SYNONYM_CD, " + 
						"C_VISUALATTRIBUTES, C_BASECODE, C_FACTTABLECOLUMN, C_TABLENAME, C_COLUMNNAME, " + 
						"C_COLUMNDATATYPE, C_OPERATOR, C_DIMCODE, C_TOOLTIP, UPDATE_DATE, DOWNLOAD_DATE, " +
						"IMPORT_DATE, SOURCESYSTEM_CD) " +
						"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
				pstmt.setInt(1, level);
				pstmt.setString(2, cFullName);
				pstmt.setString(3, cNameMap.get(noOfTokens));
				pstmt.setString(4, "N");
				String cVisualAttributes = "";
				// Root is a container (CA), the full path is the leaf (LA), and the levels between
				// are folders (FA).
				if(level == 0) {
					cVisualAttributes = "CA";
				} else if(cFullName.equals(conceptPath)) {
					cVisualAttributes = "LA";
				} else {
					cVisualAttributes = "FA";
				}
				pstmt.setString(5, cVisualAttributes);
				// Only the leaf row carries the concept code as C_BASECODE; folder rows leave it
				// null.
				pstmt.setString(6, (cFullName.equals(conceptPath))? conceptCd: null);
				pstmt.setString(7, "concept_cd");
				pstmt.setString(8, "concept_dimension");
				pstmt.setString(9, "concept_path");
				pstmt.setString(10, "T");
				pstmt.setString(11, "LIKE");
				pstmt.setString(12, cFullName);				
				pstmt.setString(13, cNameMap.get(noOfTokens));
				java.util.Date currentDate = new java.util.Date();
				pstmt.setDate(14, new Date(currentDate.getTime()));
				pstmt.setDate(15, new Date(currentDate.getTime()));
				pstmt.setDate(16, new Date(currentDate.getTime()));
				pstmt.setString(17, sourceSystemCd);
				pstmt.execute();
				pstmt.close();
			}
			level++;
		}
	}

	/**
	 * Adds a TABLE_ACCESS row only when no row already has this C_TABLE_CD. insertI2b2 passes the
	 * root name as both the table code and the display name.
	 */
	private void insertTableAccess(String cTableCd, String cFullName,
			String cName,Connection targetConn) throws SQLException {
		String sql = "SELECT C_TABLE_CD FROM " + mapperProps.getProperty("I2B2METADATA_SCHEMA_NAME") + ".TABLE_ACCESS " + 
				"WHERE " + 
				"C_TABLE_CD = ?";
		PreparedStatement stmt = targetConn.prepareStatement(sql);
		stmt.setString(1, cTableCd);
		ResultSet rs = stmt.executeQuery();
		if(!rs.next()) {
			if(MapperUtils.isSybase(mapperProps.getProperty("JDBC_DRIVER")) && !mapperProps.getProperty("IQ_12_7").equalsIgnoreCase("Y")) {
				String lockSql = "LOCK TABLE " + mapperProps.getProperty("I2B2METADATA_SCHEMA_NAME") + ".TABLE_ACCESS IN WRITE MODE WAIT";
				Statement lockStmt = targetConn.createStatement();
				lockStmt.execute(lockSql);
				lockStmt.close();
			}
			String insertSql = "INSERT INTO " + mapperProps.getProperty("I2B2METADATA_SCHEMA_NAME") + ".TABLE_ACCESS " + 
					"(C_TABLE_CD, C_TABLE_NAME, C_PROTECTED_ACCESS, C_HLEVEL, " + 
					"C_FULLNAME, C_NAME, C_SYNONYM_CD, C_VISUALATTRIBUTES, C_FACTTABLECOLUMN, C_DIMTABLENAME, C_COLUMNNAME, " + 
					"C_COLUMNDATATYPE, C_OPERATOR, C_DIMCODE, C_TOOLTIP, C_ENTRY_DATE) " +
					"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
			pstmt.setString(1, cTableCd);
			pstmt.setString(2, "i2b2");
			pstmt.setString(3, "N");
			pstmt.setInt(4, 0);
			pstmt.setString(5, cFullName);
			pstmt.setString(6, cName);
			pstmt.setString(7, "N");
			pstmt.setString(8, "CA");
			pstmt.setString(9, "concept_cd");
			pstmt.setString(10, "concept_dimension");
			pstmt.setString(11, "concept_path");
			pstmt.setString(12, "T");
			pstmt.setString(13, "LIKE");
			pstmt.setString(14, cFullName);
			pstmt.setString(15, cName);
			java.util.Date currentDate = new java.util.Date();
			pstmt.setDate(16, new Date(currentDate.getTime()));
			pstmt.execute();
			pstmt.close();
		}
		rs.close();
		stmt.close();
	}

	/**
	 * insertSql comes from the caller and must take 23 parameters in the order bound here. The
	 * concept code, update date, source system and TVAL_CHAR replace the source columns 3, 14, 17
	 * and 21.
	 */
	private void insertObservationFact(String insertSql, Connection targetConn, ResultSet rs, String targetConceptCd,
			RxConcept rxConcept) throws SQLException {
		if(MapperUtils.isSybase(mapperProps.getProperty("JDBC_DRIVER")) && !mapperProps.getProperty("IQ_12_7").equalsIgnoreCase("Y")) {
			String lockSql = "LOCK TABLE " + mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".OBSERVATION_FACT IN WRITE MODE WAIT";
			Statement lockStmt = targetConn.createStatement();
			lockStmt.execute(lockSql);
			lockStmt.close();
		}
		PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
		int encounterNum = rs.getInt(1);
		int patientNum = rs.getInt(2);
		// A nonzero source encounter or patient number found by MapperUtils replaces the row's own
		// number; zero means none was found and keeps the original.
		int sourceEncounterNum = MapperUtils.getSourceEncounter(encounterNum, targetConn, mapperProps);
		int sourcePatientNum = MapperUtils.getSourcePatient(patientNum, targetConn, mapperProps);
		if(sourceEncounterNum != 0) {
			pstmt.setInt(1, sourceEncounterNum);
		} else {
			pstmt.setInt(1, encounterNum);
		}
		if(sourcePatientNum != 0) {
			pstmt.setInt(2, sourcePatientNum);
		} else {
			pstmt.setInt(2, patientNum);
		}
		pstmt.setString(3, targetConceptCd);
		pstmt.setString(4, rs.getString(4));
		pstmt.setDate(5, rs.getDate(5));
		pstmt.setString(6, rs.getString(6));
		pstmt.setString(7, rs.getString(7));
		pstmt.setString(8, rs.getString(8));
		pstmt.setBigDecimal(9, rs.getBigDecimal(9));
		pstmt.setString(10, rs.getString(10));
		pstmt.setDate(11, rs.getDate(11));
		pstmt.setString(12, rs.getString(12));
		pstmt.setBigDecimal(13, rs.getBigDecimal(13));
		java.util.Date currentDate = new java.util.Date();
		pstmt.setDate(14, new Date(currentDate.getTime()));
		pstmt.setDate(15, rs.getDate(15));
		pstmt.setDate(16, rs.getDate(16));
		pstmt.setString(17, "RxNorm");
		pstmt.setInt(18, rs.getInt(18));
		pstmt.setInt(19, rs.getInt(19));
		pstmt.setInt(20, rs.getInt(20));
		pstmt.setString(21, rxConcept.getSTR());
		pstmt.setBigDecimal(22, rs.getBigDecimal(22));
		pstmt.setInt(23, mapId);
		// mapId goes into the 23rd parameter so facts can be traced to this mapping run.
		LOGGER.info("RXCUI = " + rxConcept.getRXCUI() + " TTY: " + rxConcept.getTTY() + " STR: " + rxConcept.getSTR());
		pstmt.execute();
		pstmt.close();
	}

	/**
	 * Keys are the segment count of each path prefix: 1 root, 2 term type, 3 and 4 alphabet
	 * levels, 5 concept string. A term type outside the four known ones leaves key 2 without an
	 * entry.
	 */
	private Map<Integer, String> constructCnameMap(RxConcept rxConcept, String chlevel2, String chlevel3) {
		Map<Integer, String> cNameMap = new HashMap<Integer, String>();
		cNameMap.put(1, "RxNorm");
		if(rxConcept.getTTY().equalsIgnoreCase(INGREDIENT)) {
			cNameMap.put(2, "Ingredient");
		} else if(rxConcept.getTTY().equalsIgnoreCase(PRECISE_INGREDIENT)) {
			cNameMap.put(2, "Precise Ingredient");
		} else if(rxConcept.getTTY().equalsIgnoreCase(DOSE_FORM)) {
			cNameMap.put(2, "Dose Form");
		} else if(rxConcept.getTTY().equalsIgnoreCase(CLINICAL_DRUG_FORM)) {
			cNameMap.put(2, "Clinical Drug Form");
		}
		cNameMap.put(3, chlevel2);
		cNameMap.put(4, chlevel3);
		cNameMap.put(5, rxConcept.getSTR());
		return cNameMap;
	}

	/**
	 * Both alphabet levels are padded to ten characters when chlevel2 has one character and
	 * chlevel3 has two, e.g. "000000000A" and "00000000As".
	 */
	private String constructTargetConceptPath(String rxcTty, String rxcRxcui, String chlevel2, String chlevel3) {
		String targetConceptPath = "\\0000RxNorm\\" + rxcTty + "\\"
				+ ZERO + ZERO + ZERO + ZERO + ZERO + ZERO + ZERO + ZERO + ZERO + chlevel2 + "\\"
				+ ZERO + ZERO + ZERO + ZERO + ZERO + ZERO + ZERO + ZERO + chlevel3 + "\\"
				+ rxcRxcui + "\\";
		return targetConceptPath;
	}

	/**
	 * Left-pads the TTY with zeros to a width of ten, counted on the trimmed value: "IN" becomes
	 * "00000000IN". A value of ten or more characters gets no padding.
	 */
	private String constructRxNormType(RxConcept rxConcept) {
		String rxcTty = "";
		for (int m = 0; m < (10 - rxConcept.getTTY().trim().length()); m++) {
			rxcTty += "0";
		}
		rxcTty = rxcTty + rxConcept.getTTY();
		return rxcTty;
	}

	/**
	 * Pads the RXCUI the same way, so "123" becomes "0000000123" and concept paths sort by number.
	 */
	private String constructRxCUI(RxConcept rxConcept) {
		String rxcui = "";
		for (int n = 0; n < (10 - rxConcept.getRXCUI().trim().length()); n++) {
			rxcui += "0";
		}
		rxcui = rxcui + rxConcept.getRXCUI();
		return rxcui;
	}
	
	/**
	 * Builds one delimited line in the column order of getObsFactColumns. The provider id gets a
	 * map-id and record-number suffix and is capped at 50 characters: with mapId 7 and the first
	 * record, the suffix "|7|1" is 4 characters long, so the provider value is cut to 46.
	 */
	private String getOutputLine(ResultSet rs,int noOfRecords, String targetConceptCd, RxConcept rxConcept, Connection targetConn) throws Exception {
		String outputLine = "";
		String colSeparator = mapperProps.getProperty("COL_SEPARATOR");
		String providerId = rs.getString(4) + "|" + mapId + "|" + (noOfRecords + 1);
		if(providerId.length() > 50) {
			String tmpStr = "|" + mapId + "|" + (noOfRecords + 1); 
			String tmpProvId = rs.getString(4).substring(0, 50 - tmpStr.length());
			providerId = tmpProvId + tmpStr;
		}
		int encounterNum = rs.getInt(1);
		int patientNum = rs.getInt(2);
		// Uses the same source encounter and patient substitution as insertObservationFact, so
		// file output and direct inserts carry the same numbers.
		int sourceEncounterNum = MapperUtils.getSourceEncounter(encounterNum, targetConn, mapperProps);
		int sourcePatientNum = MapperUtils.getSourcePatient(patientNum, targetConn, mapperProps);
		if(sourceEncounterNum != 0) {
			outputLine = sourceEncounterNum + colSeparator;
		} else {
			outputLine = encounterNum + colSeparator;
		}
		if(sourcePatientNum != 0) {
			outputLine += sourcePatientNum + colSeparator;
		} else {
			outputLine += patientNum + colSeparator;
		}
		outputLine += targetConceptCd + colSeparator;
		outputLine += providerId  + colSeparator;
		outputLine += rs.getDate(5) + colSeparator;
		outputLine += rs.getString(6) + colSeparator;
		outputLine += rs.getString(7) + colSeparator;
		outputLine += rs.getString(8) + colSeparator;
		// getDouble turns SQL NULL into 0.0, so null numeric values appear as 0.0 in the file.
		outputLine += rs.getDouble(9) + colSeparator;
		outputLine += rs.getString(10)  + colSeparator;
		outputLine += rs.getDate(11) + colSeparator;
		outputLine += rs.getString(12) + colSeparator;
		outputLine += rs.getDouble(13) + colSeparator;
		java.util.Date currentDate = new java.util.Date();
		outputLine += new Date(currentDate.getTime()) + colSeparator;
		outputLine += rs.getDate(15) + colSeparator;
		outputLine += rs.getDate(16) + colSeparator;
		outputLine += "RxNorm" + colSeparator;
		outputLine += rs.getInt(18) + colSeparator;
		outputLine += rs.getInt(19) + colSeparator;
		outputLine += rs.getInt(20) + colSeparator;
		outputLine += rxConcept.getSTR() + colSeparator;
		outputLine += rs.getDouble(22) + colSeparator;
		outputLine += mapId;
		// PARALLEL_PROCESSING_BULK_LOAD_IQ = Y adds a trailing separator after the last field.
		if(mapperProps.getProperty("PARALLEL_PROCESSING_BULK_LOAD_IQ").equalsIgnoreCase("Y")) {
			outputLine += colSeparator;
		}
		LOGGER.info(outputLine);
		return outputLine;
	}
	

	/**
	 * Header line naming the 23 fields in the order getOutputLine writes them;
	 * MapperUtils.initializeFile receives it for each new file.
	 */
	private String getObsFactColumns() {
		String colSeparator = mapperProps.getProperty("COL_SEPARATOR");
		String obsFactColumns = "ENCOUNTER_NUM" + colSeparator + "PATIENT_NUM" + colSeparator + "CONCEPT_CD" + colSeparator + "PROVIDER_ID" + colSeparator +  
		"START_DATE" + colSeparator + "MODIFIER_CD" + colSeparator + "VALTYPE_CD" + colSeparator + "VALUEFLAG_CD" + colSeparator +
		"QUANTITY_NUM" + colSeparator + "UNITS_CD" + colSeparator + "END_DATE" + colSeparator + "LOCATION_CD" + colSeparator +
		"CONFIDENCE_NUM" + colSeparator + "UPDATE_DATE" + colSeparator + "DOWNLOAD_DATE" + colSeparator + "IMPORT_DATE" + colSeparator +
		"SOURCESYSTEM_CD" + colSeparator + "UPLOAD_ID" + colSeparator + "SOURCE_FACT_ID" + colSeparator + "INSTANCE_NUM" + colSeparator +
		"TVAL_CHAR" + colSeparator + "NVAL_NUM" + colSeparator + "MAP_ID";
		return obsFactColumns;
	}

}
