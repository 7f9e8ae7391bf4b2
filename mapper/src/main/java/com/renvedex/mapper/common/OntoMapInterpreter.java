/*
 * Loads a mapping specification, validates it against the XSD and uses it to copy rows from
 * OBSERVATION_FACT back into OBSERVATION_FACT through a processor chosen by the scriptlet
 * language. With id=<n>, main reads the spec path from an existing MAP_DIMENSION row; with
 * file=<path>, it copies the file into an upload directory and later records a new MAP_DIMENSION
 * row with its source concept sets. populateTarget then opens two I2B2DEMODATA connections and one
 * I2B2METADATA connection, builds a parameterized SELECT and a matching INSERT, and commits or
 * rolls back both writing connections together. State shared between steps lives in instance
 * fields: mapperProps (loaded on first connection or upload), mapper, mapperXml, mapperXmlValue
 * and mapId, so the calls must run in the order main uses.
 */
package com.renvedex.mapper.common;

import com.renvedex.mapper.jaxbgen.Column;
import com.renvedex.mapper.jaxbgen.InputSet;
import com.renvedex.mapper.jaxbgen.LanguageType;
import com.renvedex.mapper.jaxbgen.Mapper;
import com.renvedex.mapper.jaxbgen.Provenance;
import com.renvedex.mapper.jaxbgen.Scriptlet;
import com.renvedex.mapper.jaxbgen.SourceConceptSet;
import com.renvedex.mapper.jaxbgen.TargetDataModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;

/**
 * Entry point into the application. Reads Onto-Script Specification files (based on defined XSD) and populates the
 * observation fact table.
 */
public class OntoMapInterpreter {
	// Schema constant
	private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	// XSD
	private static final String MAPPER_XSD = "mapperSchema.xsd";
	// Properties file
	private static final String MAPPER_PROPERTIES = "mapper.properties";
	// Logger
	private static final Logger LOGGER = Logger.getLogger(OntoMapInterpreter.class);
	//parameter type id
	private static final String ID = "id";
	//parameter type file
	private static final String FILE = "file";
	//database name i2b2demodata
	private static final String I2B2DEMODATA = "I2B2DEMODATA";
	//database name i2b2metadata
	private static final String I2B2METADATA = "I2B2METADATA";
	//onto-rule xml file location
	private String mapperXml;
	// Mapper object
	private Mapper mapper;
	// Map xml for storing in the DB
	private String mapperXmlValue;
	// Target concept code
	private String conceptCode;
	// Target concept path
	private String conceptPath;
	// Id of the map record in the database
	private int mapId;
	//source encoding code
	private String sourceEncodingCode;
	//target encoding code
	private String targetEncodingCode;
	// Mapper properties
	private Properties mapperProps;
	
	/**
	 * Null until getConnection or uploadFile loads mapper.properties from the working directory; a
	 * value set here beforehand stops both methods from reading that file.
	 */
	public Properties getMapperProps() {
		return mapperProps;
	}

	public void setMapperProps(Properties mapperProps) {
		this.mapperProps = mapperProps;
	}

	public String getSourceEncodingCode() {
		return sourceEncodingCode;
	}

	public void setSourceEncodingCode(String sourceEncodingCode) {
		this.sourceEncodingCode = sourceEncodingCode;
	}

	public String getTargetEncodingCode() {
		return targetEncodingCode;
	}

	public void setTargetEncodingCode(String targetEncodingCode) {
		this.targetEncodingCode = targetEncodingCode;
	}

	/**
	 * Starts at 1001 from the constructor and is replaced by the id= argument or by
	 * insertMapDimension; every MAP_DIMENSION status and last-run update uses the current value.
	 */
	public int getMapId() {
		return mapId;
	}

	public void setMapId(int mapId) {
		this.mapId = mapId;
	}

	public String getMapperXml() {
		return mapperXml;
	}

	public void setMapperXml(String mapperXml) {
		this.mapperXml = mapperXml;
	}

	public Mapper getMapper() {
		return mapper;
	}

	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * Filled only by uploadFile, so it stays null on the id= path, where insertMapDimension is
	 * never called.
	 */
	public String getMapperXmlValue() {
		return mapperXmlValue;
	}

	public void setMapperXmlValue(String mapperXmlValue) {
		this.mapperXmlValue = mapperXmlValue;
	}

	public String getConceptCode() {
		return conceptCode;
	}

	public void setConceptCode(String conceptCode) {
		this.conceptCode = conceptCode;
	}

	public String getConceptPath() {
		return conceptPath;
	}

	public void setConceptPath(String conceptPath) {
		this.conceptPath = conceptPath;
	}	

	/**
	 * Private constructor - sets the default map id.
	 */
	private OntoMapInterpreter() { 
		// 1001 stays the map id only if neither the id= argument nor insertMapDimension replaces
		// it.
		setMapId(1001);
	}

	/**
	 * The entry point.
	 * 
	 * @param args -
	 *            id=&lt;map_id&gt; or file=&lt;filename&gt;
	 */
	public static void main(String[] args) {
		OntoMapInterpreter mappingInterpreter = new OntoMapInterpreter();
		if (args != null && args.length > 0) {
			File uploadedFile = null;
			LOGGER.info(new StringBuilder("Args[0] : ").append(args[0]).toString());
			String argument = args[0];
			// Check the type of runtime parameter provided
			if (argument.substring(0, 2).equalsIgnoreCase(ID)) {
				mappingInterpreter.setMapId(Integer.parseInt(argument.substring(3)));
				// loadMapInfo sets mapperXml and conceptPath from the stored row; loadMapper needs
				// mapperXml, so this call must come first.
				if (mappingInterpreter.loadMapInfo()) {
					LOGGER.info(new StringBuilder("Mapper xml :").append(mappingInterpreter.getMapperXml()).toString());
					if (mappingInterpreter.loadMapper()) {
						// The whole argument is passed on because populateTarget checks the prefix
						// again to decide whether a new MAP_DIMENSION row is inserted or the
						// existing one is reused.
						mappingInterpreter.populateTarget(argument);
					} else {
						LOGGER.error("Mapper xml load failure..");
					}
				} else {
					LOGGER.error("Map info retrieval failure..");
				}
			} else if (argument.substring(0, 4).equalsIgnoreCase(FILE)) {
				// uploadFile also fills mapperXmlValue as a side effect, which insertMapDimension
				// later stores in MAP_XML.
				uploadedFile = mappingInterpreter.uploadFile(argument.substring(5));				
				if (uploadedFile != null) {
					// From here on mapperXml points at the copy in the upload directory, so that
					// copy is what gets parsed and what is recorded as MAP_PATH.
					mappingInterpreter.setMapperXml(uploadedFile.getPath());					
					if (mappingInterpreter.loadMapper()) {
						mappingInterpreter.populateTarget(argument);
					} else {
						LOGGER.error("Mapper xml load failure..");
					}
				} 				
			} else {
				LOGGER.error("Incorrect parameters - Filename or Map Id required. Usage: id=<map_id> or file=<filename>");
			}
		} else {
			LOGGER.error("Insufficient arguments - Filename or Map Id required. Usage: id=<map_id> or file=<filename>");
		}
	}

	/**
	 * This method will read the xml of the mapping/transform (located at
	 * mapperXml) and load it into the Mapper object.
	 * 
	 * @return true / false based on whether / not an exception occurred
	 */
	private boolean loadMapper() {
		boolean result = false;
		try {
			// The JAXB context is built from the generated package; the schema file is resolved
			// relative to the working directory. Setting the schema on the unmarshaller makes
			// unmarshal fail on XML that does not validate, and any such failure is logged and
			// reported as false.
			JAXBContext jc = JAXBContext.newInstance("com.renvedex.mapper.jaxbgen");
			Unmarshaller unmarshaller = jc.createUnmarshaller();
			SchemaFactory schemaFactory = SchemaFactory.newInstance(XML_SCHEMA);
			Schema schema = schemaFactory.newSchema(new File(MAPPER_XSD));
			unmarshaller.setSchema(schema);
			// The root element is cast straight to Mapper; every later step reads its scriptlet,
			// provenance, input set and target data model from this field.
			setMapper((Mapper) unmarshaller.unmarshal(new File(getMapperXml())));
			result = true;
			LOGGER.info("Mapper loaded successfully..");
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return result;
	}

	/**
	 * This method will populate the target observation fact table based on the
	 * mapping in the MapperXML file.
	 */
	private void populateTarget(String argument) {
		// sourceConn only reads, so it keeps its default auto-commit; the two writing connections
		// run as one manual transaction, committed or rolled back together.
		Connection sourceConn = null;
		Connection targetConn = null;
		Connection targetConn2 = null;
		int noOfRecords = 0;
		
		try {
			sourceConn = getConnection(I2B2DEMODATA);
			targetConn = getConnection(I2B2DEMODATA);
			targetConn.setAutoCommit(false);
			// The metadata connection is passed only to the RxNorm and BioPortal processors, but
			// it is committed or rolled back on every path alongside targetConn.
			targetConn2 = getConnection(I2B2METADATA);
			targetConn2.setAutoCommit(false);
			
			if (argument.substring(0, 4).equalsIgnoreCase(FILE)) {
				// insertMapDimension works on its own connection and commits before loading
				// starts, so its MAP_DIMENSION row with status P stays in place even if the load
				// below is rolled back.
				if (insertMapDimension()) {
						noOfRecords = readSourceAndLoadTarget(sourceConn, targetConn, targetConn2);
						if (noOfRecords != -1) {
							// The status change to C runs on targetConn, so it becomes visible
							// only together with the loaded facts in the commit that follows.
							updateMapStatus("C", targetConn);
							targetConn.commit();
							targetConn2.commit();
							// WRITE_TO_FILE changes only the log wording here; the count comes
							// from the processor either way.
							if (mapperProps.getProperty("WRITE_TO_FILE").equalsIgnoreCase("Y")) {
								LOGGER.info(new StringBuilder("No. of records written : ")
								.append(noOfRecords).toString());
							} else {
								LOGGER.info(new StringBuilder("No. of records loaded : ")
								.append(noOfRecords).toString());
							}
						} else {
							targetConn.rollback();
							targetConn2.rollback();
						}					
				} else {
					// On false, insertMapDimension has already rolled back and closed its own
					// connection, and no load is attempted.
					targetConn.rollback();
				}				
			} else {
				// On the id= path the P status is written inside the same transaction as the load,
				// so a rollback also undoes it.
				updateMapStatus("P", targetConn);
				noOfRecords = readSourceAndLoadTarget(sourceConn, targetConn, targetConn2);
				if (noOfRecords != -1) {
					updateMapStatus("C", targetConn);
					targetConn.commit();
					targetConn2.commit();
					if (mapperProps.getProperty("WRITE_TO_FILE").equalsIgnoreCase("Y")) {
						LOGGER.info(new StringBuilder("No. of records written : ")
						.append(noOfRecords).toString());
					} else {
						LOGGER.info(new StringBuilder("No. of records loaded : ")
								.append(noOfRecords).toString());
					}
				} else {
					targetConn.rollback();
					targetConn2.rollback();
				}
			}
		} catch (Exception e) {
			// Any exception, including one from a processor, rolls back both writing connections;
			// on the file= path the MAP_DIMENSION row committed earlier is not touched by this
			// rollback.
			LOGGER.error(e);
			try {
				if (targetConn != null) {
					targetConn.rollback();
				}
				if (targetConn2 != null) {
					targetConn2.rollback();
				}
			} catch (SQLException sqle) {
				LOGGER.error(sqle);
			}
		} finally {
			// All three connections are closed here whatever happened; a failure while closing one
			// is logged and stops the remaining closes in this block.
			try {
				if (sourceConn != null) {
					sourceConn.close();
				}
				if (targetConn != null) {
					targetConn.close();
				}
				if (targetConn2 != null) {
					targetConn2.close();
				}
			} catch (SQLException sqle) {
				LOGGER.error(sqle);
			}
		}
	}

	/**
	 * This method reads from source and loads to target and returns the number
	 * of records written.
	 * 
	 * @param sourceConn -
	 *            Source connection
	 * @param targetConn -
	 *            Target connection
	 * @param targetConn2 - 
	 *            Target2 connection
	 * @return Number of records written - or -1 in case of an exception
	 * @throws Exception -
	 *             Exception thrown during record processing
	 */
	private int readSourceAndLoadTarget(Connection sourceConn, Connection targetConn, Connection targetConn2) throws Exception {		
		TargetDataModel targetDataModel = mapper.getTargetDataModel();
		int noOfRecords = 0;
		Scriptlet scriptlet = mapper.getScriptlet();
		String targetConceptCd = "";
		String selectSql = null;
		String insertSql = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A target concept code is looked up only for SQL and JEXL; every other language receives
		// an empty string.
		if (scriptlet.getLanguage().equals(LanguageType.SQL)
				|| scriptlet.getLanguage().equals(LanguageType.JEXL)) {
			targetConceptCd = MapperUtils.getConceptCode(targetDataModel.getTargetConceptPath(), targetConn, mapperProps);
		}
		// BIO_PORTAL with ontologyRetrieval equal to "true" (any case) skips the source query
		// entirely, so rs and stmt stay null and both SQL strings are empty when handed to the
		// processor.
		if (scriptlet.getLanguage().equals(LanguageType.BIO_PORTAL) 
				&& getMapper().getScriptlet().getOntologyRetrieval() != null 
				&& getMapper().getScriptlet().getOntologyRetrieval().equalsIgnoreCase("true")) {				
			selectSql = "";
			insertSql = "";
		} else {						
			// The order matters: the SELECT text decides how many placeholders exist,
			// setSourceConceptParams fills them in the same order, and only then is the query run.
			selectSql = prepareSelectSql();
			LOGGER.info(new StringBuilder("SelectSql : ").append(selectSql)
					.toString());
			stmt = sourceConn.prepareStatement(selectSql);
			setSourceConceptParams(stmt);
			rs = stmt.executeQuery();			
			insertSql = prepareInsertSql();
			LOGGER.info(new StringBuilder("InsertSql : ").append(insertSql)
					.toString());
		}
		
		// Exactly one processor runs per language; a language matching no branch leaves the count
		// at 0. PATIENT_ENC_MAPPING receives neither the insert text nor the target code. A -1 can
		// reach populateTarget only as a processor's return value, since exceptions here propagate
		// instead.
		if (scriptlet.getLanguage().equals(LanguageType.SQL)
				|| scriptlet.getLanguage().equals(LanguageType.JEXL)) {
			SqlJexlProcessor sqlJexlProcessor = new SqlJexlProcessor(mapperProps, mapId, mapper);
			noOfRecords = sqlJexlProcessor.processSQLorJEXL(rs, targetConn, insertSql, targetConceptCd);
		} else if (scriptlet.getLanguage().equals(LanguageType.RX_NORM) 
				|| scriptlet.getLanguage().equals(LanguageType.RX_NORM_BULK)) {			
			RxNormProcessor rxNormProcessor = new RxNormProcessor(mapperProps, mapId, mapper);
			noOfRecords = rxNormProcessor.processRxNorm(rs, targetConn, insertSql, targetConceptCd, targetConn2);
		} else if (scriptlet.getLanguage().equals(LanguageType.DISPOSITION)) {			
			DispositionProcessor dispositionProcessor = new DispositionProcessor(mapperProps, mapId, mapper);
			noOfRecords = dispositionProcessor.processDisposition(rs, targetConn, insertSql, targetConceptCd);
		} else if (scriptlet.getLanguage().equals(LanguageType.PATIENT_ENC_MAPPING)) {			
			PatientEncMappingProcessor patEncProcessor = new PatientEncMappingProcessor(mapperProps, mapId, mapper);
			noOfRecords = patEncProcessor.processPatientEncMapping(rs, targetConn);			
		} else if (scriptlet.getLanguage().equals(LanguageType.DIAGNOSIS)) {
			DiagnosisProcessor diagnosisProcessor = new DiagnosisProcessor(mapperProps, mapId, mapper);
			noOfRecords = diagnosisProcessor.processDiagnosis(rs, targetConn, insertSql, targetConceptCd);
		} else if (scriptlet.getLanguage().equals(LanguageType.BIO_PORTAL)) {
			BioPortalProcessor bioPortalProcessor = new BioPortalProcessor(mapperProps, mapId, mapper);
			noOfRecords = bioPortalProcessor.processBioPortal(rs, targetConn, insertSql, targetConn2);
		}
		
		// The result set and statement are closed only after the processor returns, so processors
		// must finish reading rs before returning.
		if (rs != null) {
			rs.close();
		}
		if (stmt != null) {
			stmt.close();
		}
		// The last-run date is written on targetConn, so it is committed or rolled back together
		// with the loaded rows.
		updateLastRunDate(targetConn);
		return noOfRecords;
	}	

	/**
	 * Binds the source concept paths/codes of the input set to the select statement.
	 * 
	 * @param pstmt -
	 *            The select statement prepared from prepareSelectSql
	 * @throws SQLException -
	 *             Exception thrown while setting parameters
	 */
	private void setSourceConceptParams(PreparedStatement pstmt) throws SQLException {
		// The index advances only when a value is bound, matching prepareSelectSql, which adds a
		// placeholder only for a non-empty path or code, and path wins over code. For sets [path
		// \A\, code B] the binding is 1=\A\ and 2=B; a set with neither binds nothing.
		int index = 1;
		for (SourceConceptSet conceptSet : getMapper().getInputSet().getSourceConceptSet()) {
			if (conceptSet.getSourceConceptPath() != null
					&& !conceptSet.getSourceConceptPath().equals("")) {
				if (!mapper.getScriptlet().getLanguage().equals(LanguageType.RX_NORM_BULK) 
						&& !mapper.getScriptlet().getLanguage().equals(LanguageType.DISPOSITION)) {
					// Exact match: the path is bound unchanged for the CONCEPT_PATH = ? form.
					pstmt.setString(index++, conceptSet.getSourceConceptPath());
				} else {
					// Backslash is the default LIKE escape on PostgreSQL, so the path's own backslashes are doubled.
					pstmt.setString(index++, conceptSet.getSourceConceptPath().replace("\\", "\\\\") + "%");
				}
			} else if (conceptSet.getSourceConceptCode() != null
					&& !conceptSet.getSourceConceptCode().equals("")) {
				// A code is used only when the path is null or empty.
				pstmt.setString(index++, conceptSet.getSourceConceptCode());
			}
		}
	}

	/**
	 * Prepares the select statement based on parameters provided.
	 * 
	 * @return String - The select statement
	 */
	private String prepareSelectSql() {
		Scriptlet scriptlet = getMapper().getScriptlet();
		String colStr = "";
		// ON and AR select the full fact row, while AG selects only CONCEPT_CD so the result can
		// be grouped by concept.
		if (getMapper().getProvenance().getMapType().equalsIgnoreCase("ON")
				|| getMapper().getProvenance().getMapType()
						.equalsIgnoreCase("AR")) {
			colStr = "ENCOUNTER_NUM, PATIENT_NUM, CONCEPT_CD, PROVIDER_ID, START_DATE, MODIFIER_CD, VALTYPE_CD,"
					+ "VALUEFLAG_CD, QUANTITY_NUM, UNITS_CD, END_DATE, LOCATION_CD, CONFIDENCE_NUM,"
					+ " UPDATE_DATE,DOWNLOAD_DATE, IMPORT_DATE, SOURCESYSTEM_CD, UPLOAD_ID,"
					+ " OBSERVATION_FACT_ID, INSTANCE_NUM";
		} else if (getMapper().getProvenance().getMapType()
				.equalsIgnoreCase("AG")) {
			colStr = "CONCEPT_CD";
		}

		List<Column> columnList = scriptlet.getColumn();
		Iterator<Column> columnListItr = columnList.iterator();
		Set<String> columnSet = new HashSet<String>();
		// For SQL scriptlets a column contributes a quoted constant (single quotes doubled, so
		// O'Brien becomes 'O''Brien'), else a raw expression, else the source column. Its source
		// column name is recorded in every case, so the later ALLOWED_COLS check treats it as
		// already selected.
		if (scriptlet.getLanguage().equals(LanguageType.SQL)) {
			while (columnListItr.hasNext()) {
				Column column = columnListItr.next();
				if (column.getConstant() != null) {
					colStr = colStr + ", '"
							+ column.getConstant().replace("'", "''") + "'";
				} else if (column.getExpression() != null) {
					colStr = colStr + ", "
							+ column.getExpression();
				} else {
					colStr = colStr + ", "
							+ column.getSourceColumn();
				}
				columnSet.add(column.getSourceColumn().toString().toUpperCase());
			}
		} else {
			// Other languages always select the plain source column.
			while (columnListItr.hasNext()) {
				Column column = columnListItr.next();
				colStr = colStr + ", " + column.getSourceColumn();
				columnSet.add(column.getSourceColumn().toString().toUpperCase());
			}
		}
		// For non-AG maps each ALLOWED_COLS entry not already recorded (compared in upper case) is
		// appended, so a scriptlet column named foo suppresses an entry FOO. prepareInsertSql
		// applies the same rule in the same order, which keeps the extra columns of the two
		// statements aligned.
		if (!getMapper().getProvenance().getMapType().equalsIgnoreCase("AG")) {
			for (int t = 0 ; t < MapperConstants.ALLOWED_COLS.length ; t++) {				
				if (!columnSet.contains(MapperConstants.ALLOWED_COLS[t])) {
					colStr = colStr + ", " + MapperConstants.ALLOWED_COLS[t];
				}
			}
		}
		InputSet inputSet = getMapper().getInputSet();
		List<SourceConceptSet> srcCptSetList = inputSet.getSourceConceptSet();
		Iterator<SourceConceptSet> conceptSetItr = srcCptSetList.iterator();
		String selectSql = "SELECT " + colStr + " FROM "
				+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") 
				+ ".OBSERVATION_FACT WHERE ";
		boolean firstItem = true;
		// One predicate per concept set, joined with OR, each holding one placeholder that
		// setSourceConceptParams binds in the same order.
		while (conceptSetItr.hasNext()) {
			SourceConceptSet conceptSet = conceptSetItr
					.next();
			if (firstItem) {
				firstItem = false;
			} else {
				selectSql = selectSql + " OR ";
			}
			if (conceptSet.getSourceConceptPath() != null
					&& !conceptSet.getSourceConceptPath().equals("")) {
				// RX_NORM_BULK and DISPOSITION match by LIKE on the path, every other language by
				// exact equality.
				if (!mapper.getScriptlet().getLanguage().equals(LanguageType.RX_NORM_BULK) 
						&& !mapper.getScriptlet().getLanguage().equals(LanguageType.DISPOSITION)) {
					selectSql = selectSql
							+ "CONCEPT_CD IN (SELECT CONCEPT_CD FROM " 
							+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".CONCEPT_DIMENSION"
							+ " WHERE CONCEPT_PATH = ?)"; 
				} else {
					selectSql = selectSql
							+ "CONCEPT_CD IN (SELECT CONCEPT_CD FROM " 
							+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".CONCEPT_DIMENSION"
							+ " WHERE CONCEPT_PATH LIKE ?)"; 
				}
			} else if (conceptSet.getSourceConceptCode() != null
					&& !conceptSet.getSourceConceptCode().equals("")) {
				selectSql = selectSql + "CONCEPT_CD = ?";
			}
		}
		// GROUP BY CONCEPT_CD matches the single CONCEPT_CD column that AG selects.
		if (getMapper().getProvenance().getMapType().equalsIgnoreCase("AG")) {
			selectSql = selectSql + " GROUP BY CONCEPT_CD ";
		}
		return selectSql;
	}

	/**
	 * Prepares the insert statement based on parameters provided
	 * 
	 * @return String - The insert statement
	 */
	private String prepareInsertSql() {
		String colStr = "";
		String commaStr = "";
		String targetTable = "";
		// The 20 fixed columns mirror the SELECT list position by position, except that the
		// source's OBSERVATION_FACT_ID is written into SOURCE_FACT_ID; commaStr holds one
		// placeholder for each.
		colStr = "ENCOUNTER_NUM, PATIENT_NUM, CONCEPT_CD, PROVIDER_ID, START_DATE, MODIFIER_CD, VALTYPE_CD,"
				+ "VALUEFLAG_CD, QUANTITY_NUM, UNITS_CD, END_DATE, LOCATION_CD, CONFIDENCE_NUM,"
				+ " UPDATE_DATE,DOWNLOAD_DATE, IMPORT_DATE, SOURCESYSTEM_CD, UPLOAD_ID,"
				+ " SOURCE_FACT_ID, INSTANCE_NUM";
		commaStr = "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?";
		Scriptlet scriptlet = getMapper().getScriptlet();
		List<Column> columnList = scriptlet.getColumn();
		Iterator<Column> columnListItr = columnList.iterator();
		Set<String> columnSet = new HashSet<String>();
		// Each scriptlet column adds its target column and a placeholder, but the set records the
		// source column name, so the ALLOWED_COLS check below is made against source names.
		while (columnListItr.hasNext()) {
			Column column = columnListItr.next();
			colStr = colStr + ", " + column.getTargetColumn();
			commaStr = commaStr + ",?";
			columnSet.add(column.getSourceColumn().toString().toUpperCase());
		}
		// Worked count: with 2 scriptlet columns and 3 ALLOWED_COLS entries not among their source
		// names, the statement has 20 + 2 + 3 + 1 = 26 placeholders. Unlike the SELECT, these
		// entries are added whatever the map type.
		for (int t = 0 ; t < MapperConstants.ALLOWED_COLS.length ; t++) {
			if (!columnSet.contains(MapperConstants.ALLOWED_COLS[t])) {
				colStr = colStr + ", " + MapperConstants.ALLOWED_COLS[t];
				commaStr = commaStr + ",?";
			}
		}
		
		// MAP_ID is always the last column, so processors bind it after every other value.
		colStr = colStr + ", MAP_ID";
		commaStr = commaStr + ",?";
				
		targetTable = mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".OBSERVATION_FACT";
		
		String insertSql = "INSERT INTO " + targetTable + "(" + colStr
				+ ") VALUES(" + commaStr + ")";

		return insertSql; 

	}
	
	/**
	 * This method will load the map info from the database based on mapId
	 */
	private boolean loadMapInfo() {
		boolean result = false;
		// Resources are opened before the SQL text is built, so getConnection has already loaded
		// mapperProps when the schema name is read. A null connection makes createStatement throw,
		// which is logged and reported as false.
		try (Connection conn = getConnection(I2B2DEMODATA);
				Statement stmt = conn.createStatement()) {
			String sql = "SELECT TARGET_CONCEPT_PATH, MAP_PATH FROM " 
					+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".MAP_DIMENSION WHERE MAP_ID ="
					+ getMapId();
			ResultSet rs = stmt.executeQuery(sql);
			// Only the first matching row is read; no row leaves the method returning false, and
			// main stops.
			if (rs.next()) {
				setConceptPath(rs.getString("TARGET_CONCEPT_PATH"));
				setMapperXml(rs.getString("MAP_PATH"));
				result = true;
			}
			rs.close();
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return result;
	}
	
	/**
	 * Updates last run date
	 * 
	 * @param conn -
	 *            Target connection
	 * @throws SQLException -
	 *             Exception raised when updating last run date/status.
	 */
	private void updateLastRunDate(Connection conn) throws SQLException {
		// The table lock is taken only when the driver is recognised by isSybase and IQ_12_7 is
		// not "Y"; it runs on the caller's connection and so belongs to the caller's transaction.
		if (MapperUtils.isSybase(mapperProps.getProperty("JDBC_DRIVER"))
				&& !mapperProps.getProperty("IQ_12_7")
						.equalsIgnoreCase("Y")) {
			String lockSql = "LOCK TABLE "
					+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") 
					+ ".MAP_DIMENSION IN WRITE MODE WAIT";
			Statement lockStmt = conn.createStatement();
			lockStmt.execute(lockSql);
			lockStmt.close();
		}
		String sql = "UPDATE "
				+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") 
				+ ".MAP_DIMENSION SET LAST_RUN_DATE = ? WHERE MAP_ID = ?";
		PreparedStatement pstmt = conn.prepareStatement(sql);
		// java.sql.Date is built from the current time in milliseconds and bound as a DATE.
		Date currentDate = new Date((new java.util.Date()).getTime());
		pstmt.setDate(1, currentDate);
		// On the file= path insertMapDimension has already replaced mapId, so the new row is
		// updated here.
		pstmt.setInt(2, getMapId());
		pstmt.executeUpdate();
		pstmt.close();
	}
	
	/**
	 * This method will return a database connection based on user (source or
	 * target).
	 * 
	 * @return The Connection
	 */
	private Connection getConnection(String user) {
		Connection conn = null;
		try {
			String dbUserProp = "";
			String dbPwdProp = "";
			String jdbcUrl = "";
			String jdbcDriver = "";
			// Properties are loaded once, from the working directory, and reused by every later
			// call.
			if (mapperProps == null) {
				mapperProps = new Properties();
				try (FileInputStream in = new FileInputStream(MAPPER_PROPERTIES)) {
					mapperProps.load(in);
				}
			}
			// Any user name other than I2B2METADATA falls through to the demodata settings; both
			// share the same JDBC_DRIVER property.
			if (user.equalsIgnoreCase(I2B2METADATA)) {
				dbUserProp = "I2B2METADATA_DB_USER";
				dbPwdProp = "I2B2METADATA_DB_PASSWORD";
				jdbcUrl = "I2B2METADATA_JDBC_URL";
				jdbcDriver = "JDBC_DRIVER";
			} else {
				dbUserProp = "I2B2DEMODATA_DB_USER";
				dbPwdProp = "I2B2DEMODATA_DB_PASSWORD";
				jdbcUrl = "I2B2DEMODATA_JDBC_URL";
				jdbcDriver = "JDBC_DRIVER";
			} 
			// Class.forName loads the driver class so DriverManager can find it.
			Class.forName(mapperProps.getProperty(jdbcDriver));
			conn = DriverManager.getConnection(mapperProps
					.getProperty(jdbcUrl), mapperProps
					.getProperty(dbUserProp), mapperProps
					.getProperty(dbPwdProp));
		} catch (IOException ioe) {
			LOGGER.error(ioe);
		} catch (ClassNotFoundException cnfe) {
			LOGGER.error(cnfe);
		} catch (SQLException sqle) {
			LOGGER.error(sqle);
		} catch (Exception e) {
			LOGGER.error(e);
		}
		// On any failure the error is only logged and null is returned, so callers fail at their
		// first use of the connection.
		return conn;
	}
	
	/**
	 * Uploads a file to specified location
	 * 
	 * @param file -
	 *            The file to be uploaded
	 * 
	 * @return The uploaded file, or null if it could not be created
	 */
	private File uploadFile(String file) {
		// The file name is whatever follows the last platform separator: "/data/maps/m.xml" gives
		// "m.xml" on a "/" system, and a path with no separator gives lastIndexOf -1 + 1 = 0, the
		// whole string.
		String fileName = file.substring(file.lastIndexOf(System
				.getProperty("file.separator")) + 1);
		File xmlFile = new File(file);
		File outputFile = null;
		if (xmlFile.exists() && xmlFile.canRead() && xmlFile.isFile()) {
			try {
				if (mapperProps == null) {
					mapperProps = new Properties();
					try (FileInputStream in = new FileInputStream(MAPPER_PROPERTIES)) {
						mapperProps.load(in);
					}
				}
				// The copy keeps the original file name inside UPLOAD_DIR, replacing any file
				// already there with that name.
				String uploadDir = mapperProps.getProperty("UPLOAD_DIR");
				outputFile = new File(uploadDir
						+ System.getProperty("file.separator") + fileName);
				BufferedReader inputStream = null;
				PrintWriter outputStream = null;
				try {
					inputStream = new BufferedReader(new FileReader(xmlFile));
					outputStream = new PrintWriter(new BufferedWriter(
							new FileWriter(outputFile)));
					String line = "";
					// readLine drops line terminators, so mapperXmlValue holds the file's lines
					// joined with no breaks, while the copied file keeps one line per line.
					mapperXmlValue = "";
					while ((line = inputStream.readLine()) != null) {
						outputStream.println(line);
						mapperXmlValue = mapperXmlValue + line;
					}
					// The return happens inside the try, but the finally block still closes both
					// streams first, flushing the copy to disk before main parses it.
					return outputFile;
				} catch (IOException ioe) {
					LOGGER.error(new StringBuilder("Error during file read / write : ")
							.append(ioe).toString());
					// A null result makes main skip loading entirely.
					outputFile = null;
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.flush();
						outputStream.close();
					}
				}
			} catch (Exception e) {
				LOGGER.error(new StringBuilder("Error during file read / write : ")
				.append(e).toString());
			}
		} else {
			LOGGER.error("The file specified as param does not exist / cannot"
					+ " be read / is not a file");
		}
		return outputFile;
	}
	
	/**
	 * Inserts the map record and its source concept sets on a new connection
	 * with autoCommit switched off.
	 * 
	 * @return -
	 *         true (on success), false (if a target or source concept path is
	 *         missing or not found in the database)
	 * @throws SQLException -
	 *             Exception thrown while executing SQL/preparing statements
	 * @throws ParseException -
	 *             Exception thrown while preparing statements/parsing dates
	 */
	private boolean insertMapDimension() throws SQLException, ParseException {
		// This method uses its own connection with auto-commit off and, on each path that returns,
		// commits or rolls back and closes it itself.
		Connection conn = getConnection(I2B2DEMODATA);
		conn.setAutoCommit(false);
		if (MapperUtils.isSybase(mapperProps.getProperty("JDBC_DRIVER"))
				&& !mapperProps.getProperty("IQ_12_7")
						.equalsIgnoreCase("Y")) {
			String lockSql = "LOCK TABLE "
				+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".MAP_DIMENSION IN WRITE MODE WAIT";
			Statement lockStmt = conn.createStatement();
			lockStmt.execute(lockSql);
			lockStmt.close();
		}
		// The lock, when taken, is acquired before the next MAP_ID is computed, and both run on
		// this connection ahead of the insert.
		int mapIdSeq = MapperUtils
				.generateNextSequence(conn, mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") 
				+ ".MAP_DIMENSION", 
				"MAP_ID");
		
		String insertSql = "INSERT INTO "
				+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") 
				+ ".MAP_DIMENSION ("
				+ "MAP_ID, MAP_NAME, MAP_PATH, IMPORT_DATE, "
				+ "UPLOAD_USER, LAST_RUN_DATE, MAP_TYPE_CD, AUTHOR, CREATOR, CURATOR, CONTRIBUTOR, CREATE_DATE,"
				+ "ID, LICENSE, LICENSE_TYPE, IS_LICENSE_RESTRICTED, RELEASE_DATE, RELEASE_URI, RELEASE_VERSION, "
				+ "RESTRICTION_TYPE, RIGHTS_HOLDER, PURPOSE, ORG_NAME, ORG_TYPE, SOURCE_SOFTWARE_ENV, "
				+ "ETL_SCRIPT_URL, RELEASE_REPO_NAME, TARGET_CONCEPT_PATH, MAP_XML, STATUS) "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";
		Provenance provenance = mapper.getProvenance();
		TargetDataModel targetDataModel = mapper.getTargetDataModel();
		// Only SQL and JEXL maps require a target concept path, and it must already exist in the
		// database.
		if (mapper.getScriptlet().getLanguage().equals(LanguageType.SQL)
				|| mapper.getScriptlet().getLanguage().equals(LanguageType.JEXL)) {
			if (targetDataModel.getTargetConceptPath() == null
					|| targetDataModel.getTargetConceptPath().equals("")) {
				LOGGER.error("Target concept path not specified. Data transform aborted.");
				conn.rollback();
				conn.close();
				return false;
			} else {			
				if (!MapperUtils.checkConceptPath(targetDataModel.getTargetConceptPath(), conn, mapperProps)) {
					LOGGER.error(new StringBuilder("Target concept path does not exist in the database - ")
							.append(targetDataModel.getTargetConceptPath()).toString());
					conn.rollback();
					conn.close();
					return false;
				}
			}
		}
		PreparedStatement pstmt = conn.prepareStatement(insertSql);
		pstmt.setInt(1, mapIdSeq);
		pstmt.setString(2, provenance.getName());
		pstmt.setString(3, getMapperXml());
		pstmt.setDate(4, new Date((new java.util.Date()).getTime()));
		pstmt.setString(5, "DEFAULT USER"); // TBD
		pstmt.setDate(6, new Date((new java.util.Date()).getTime()));
		pstmt.setString(7, provenance.getMapType());
		pstmt.setString(8, provenance.getAuthor());
		pstmt.setString(9, provenance.getCreator());
		pstmt.setString(10, provenance.getCurator());
		pstmt.setString(11, provenance.getContributor()
				);
		// Dates are parsed in the default locale's MEDIUM style; text that does not parse throws
		// ParseException, which populateTarget catches.
		pstmt.setDate(12,
				new Date(DateFormat.getDateInstance(DateFormat.MEDIUM).parse(provenance
						.getCreateDate()).getTime()));
		pstmt.setString(13, provenance.getId());
		pstmt.setString(14, provenance.getLicense());
		pstmt.setString(15, provenance.getLicenseType());
		pstmt
				.setString(16, provenance.getLicenseIsRestricted());
		pstmt.setDate(17,
				new Date(DateFormat.getDateInstance(DateFormat.MEDIUM).parse(provenance
						.getReleaseDate()).getTime()));
		pstmt.setString(18, provenance.getReleaseUri());
		pstmt.setString(19, provenance.getReleaseVersion());
		pstmt.setString(20, provenance.getRestrictionType());
		pstmt.setString(21, provenance.getRightsHolder());
		pstmt.setString(22, provenance.getPurpose());
		pstmt.setString(23, provenance.getOrgName());
		pstmt.setString(24, provenance.getOrgType());
		pstmt.setString(25, provenance.getSourceSoftwareEnv());
		pstmt.setString(26, provenance.getEtlScriptUrl());
		pstmt.setString(27, provenance.getReleaseRepoName());
		pstmt.setString(28, targetDataModel.getTargetConceptPath());
		pstmt.setString(29, getMapperXmlValue());
		// New maps start with status P; populateTarget changes it to C on a successful load.
		pstmt.setString(30, "P");
		LOGGER.info(getMapperXmlValue());
		pstmt.execute();
		pstmt.close();
		// A failure here rolls back the MAP_DIMENSION insert as well, since both share this
		// uncommitted connection.
		if (!insertMapSrcConceptSet(mapIdSeq, conn)) {
			conn.rollback();
			conn.close();
			return false; 
		}
		// mapId is replaced only after both inserts succeed, so the later status and last-run
		// updates address the new row.
		setMapId(mapIdSeq);
		conn.commit();
		conn.close();
		return true;
	}

	/**
	 * Load map source concept path/code details (InputSet) to database.
	 * 
	 * @param mapIdSeq -
	 *            The map_id to assign to this map
	 * @param conn -
	 *            Database connection
	 * @return true on success, false if a source concept path does not exist
	 * @throws SQLException -
	 *             Exception thrown while preparing statements
	 */
	private boolean insertMapSrcConceptSet(int mapIdSeq, Connection conn) throws SQLException {
		if (MapperUtils.isSybase(mapperProps.getProperty("JDBC_DRIVER"))
				&& !mapperProps.getProperty("IQ_12_7")
						.equalsIgnoreCase("Y")) {
			String lockSql = "LOCK TABLE "
				+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") 
				+ ".MAP_SRC_CONCEPT_SET IN WRITE MODE WAIT";
			Statement lockStmt = conn.createStatement();
			lockStmt.execute(lockSql);
			lockStmt.close();
		}
		InputSet inputSet = mapper.getInputSet();
		List<SourceConceptSet> srcCptSetList = inputSet.getSourceConceptSet();
		Iterator<SourceConceptSet> srcCptSetListItr = srcCptSetList.iterator();
		String insertSql = "INSERT INTO "
				+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") + ".MAP_SRC_CONCEPT_SET "
				+ "(MAP_SRC_CONCEPT_ID, MAP_ID, "
				+ "SOURCE_CONCEPT_PATH, SOURCE_CONCEPT_CD) "
				+ "VALUES (?,?,?,?)";
		PreparedStatement pstmt = conn.prepareStatement(insertSql);
		while (srcCptSetListItr.hasNext()) {
			SourceConceptSet sourceConceptSet = srcCptSetListItr
					.next();
			// Existence of the source path is checked only for SQL, JEXL and RX_NORM; RX_NORM_BULK
			// and DISPOSITION, which match by prefix, store their path unchecked.
			if (sourceConceptSet.getSourceConceptPath() != null
					&& !sourceConceptSet.getSourceConceptPath().equals("")
					&& (mapper.getScriptlet().getLanguage().equals(LanguageType.SQL)
						|| mapper.getScriptlet().getLanguage().equals(LanguageType.JEXL)
						|| mapper.getScriptlet().getLanguage().equals(LanguageType.RX_NORM))) {
				if (!MapperUtils.checkConceptPath(sourceConceptSet.getSourceConceptPath(), conn, mapperProps)) {
					LOGGER.error(new StringBuilder("Source concept path does not exist in the database - ")
							.append(sourceConceptSet.getSourceConceptPath()).toString());
					pstmt.close();
					// Rows already inserted in this loop are undone by the caller's rollback.
					return false;
				}
			}
			// A new MAP_SRC_CONCEPT_ID is generated for each concept set, on the same connection
			// as the inserts.
			int mapSrcCptIdSeq = MapperUtils
					.generateNextSequence(conn, mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME")
					+ ".MAP_SRC_CONCEPT_SET",
					"MAP_SRC_CONCEPT_ID");
			pstmt.setInt(1, mapSrcCptIdSeq);
			pstmt.setInt(2, mapIdSeq);
			// Path and code are both stored as given; either may be null.
			pstmt.setString(3, sourceConceptSet.getSourceConceptPath());
			pstmt.setString(4, sourceConceptSet.getSourceConceptCode());
			pstmt.execute();
		}
		pstmt.close();
		return true;
	}
	
	/**
	 * Updates the map status
	 * 
	 * @param status -
	 *            The new status
	 * @param conn -
	 *            Target connection
	 * @throws SQLException -
	 *             Exception raised when updating last run date/status.
	 */
	private void updateMapStatus(String status, Connection conn) throws SQLException {
		// Statuses written in this class are P and C. The update runs on the caller's connection
		// and is not committed here.
		if (MapperUtils.isSybase(mapperProps.getProperty("JDBC_DRIVER"))
				&& !mapperProps.getProperty("IQ_12_7")
						.equalsIgnoreCase("Y")) {
			String lockSql = "LOCK TABLE "
				+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") 
				+ ".MAP_DIMENSION IN WRITE MODE WAIT";
			Statement lockStmt = conn.createStatement();
			lockStmt.execute(lockSql);
			lockStmt.close();
		}
		String sql = "UPDATE "
				+ mapperProps.getProperty("I2B2DEMODATA_SCHEMA_NAME") 
				+ ".MAP_DIMENSION SET STATUS = ? WHERE MAP_ID = ?";
		PreparedStatement pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, status);
		pstmt.setInt(2, getMapId());
		pstmt.executeUpdate();
		pstmt.close();
	}

}
