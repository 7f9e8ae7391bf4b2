package com.renvedex.mapper.common;

import com.renvedex.mapper.jaxbgen.Column;
import com.renvedex.mapper.jaxbgen.DataType;
import com.renvedex.mapper.jaxbgen.Mapper;

import java.io.File;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

/**
 * 
 * The DispositionProcessor class is used for getting HL7 code values
 * from the disposition 
 *
 */
public class DispositionProcessor {

	private static final Logger LOGGER = Logger.getLogger(DispositionProcessor.class);

	/**
	 * Prefix for every concept code ("DISPOSITION:<code>") and part of the source system code
	 * "DISPOSITION-HL7".
	 */
	private static final String DISPOSITION = "DISPOSITION";
	private static final String HL7 = "HL7";

	//open mdr constants
	private static final String MAPPING_FROM = "mapping-from";
	/**
	 * The web service elements below are matched by local name only, so their namespaces are not
	 * checked.
	 */
	private static final String COMMENT = "comment";
	private static final String DATA_ELEMENT = "data-element";
	private static final String VALUES = "values";
	private static final String ENUMERATED = "enumerated";
	private static final String VALID_VALUE = "valid-value";
	private static final String CODE = "code";
	private static final String MEANING = "meaning";

	private Properties mapperProps;

	private int mapId;

	private Mapper mapper;

	/**
	 * Keys are lowercased meaning texts from OpenMDR and values are HL7 codes. The map is filled
	 * once, on the first BioPortal lookup that finds it empty, and reused for all later rows.
	 */
	private HashMap<String, String> dispositionHL7Map = new HashMap<String, String> ();


	public HashMap<String, String> getDispositionHL7Map() {
		return dispositionHL7Map;
	}

	public void setDispositionHL7Map(HashMap<String, String> dispositionHL7Map) {
		this.dispositionHL7Map = dispositionHL7Map;
	}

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
	 * The DispositionProcessor class constructor sets all instance variables in class 
	 * 
	 * @param mapperProps
	 * @param mapId
	 * @param mapper
	 */
	public DispositionProcessor (Properties mapperProps, int mapId, 
			Mapper mapper) {
		setMapperProps(mapperProps);
		setMapId(mapId);
		setMapper(mapper);
	}

	/**
	 * processDisposition is used to process all the data from source data  
	 * to the target data
	 * 
	 * @param rs
	 * @param targetConn
	 * @param insertSql
	 * @param targetConceptCd
	 * @return noOfRecords
	 * @throws Exception 
	 */
	public int processDisposition (ResultSet rs, Connection targetConn, 
			String insertSql, String targetConceptCd) throws Exception {

		int noOfRecords = 0;
		String hl7Code = "";
		DataType targetType = getTargetType ();
		Set <String> columnSet = buildColumnSet (); //get column set

		//get upload directory
		String uploadDir = mapperProps.getProperty ("UPLOAD_DIR");
		PrintWriter outputStream = null;
		File outputFile = null;
		int fileCount = 0;

		// WRITE_TO_FILE must be set, because a missing property throws here. "Y" in any case
		// writes rows to files, and any other value inserts them into the target database.
		if (mapperProps.getProperty (MapperConstants.WRITE_TO_FILE).equalsIgnoreCase ("Y")) {
			fileCount = fileCount + 1;
			// File numbering starts at 1, and each new file starts with its own header line.
			outputFile = new File (MapperUtils.getFileName (uploadDir, fileCount, mapId));
			outputStream = MapperUtils.initializeFile (outputFile, fileCount, 
					getObsFactColumns (), mapperProps); //get all the columns for creating header columns in file
		}
		
		//loop through result set to get all the column values for source data
		while (rs.next ()) {

			//get hl7 code values from source data
			hl7Code = getHl7Code (rs);

			//format code value to start with DISPOSITION:
			targetConceptCd = DISPOSITION + ":" + 
			hl7Code;

			if (mapperProps.getProperty (MapperConstants.WRITE_TO_FILE).equalsIgnoreCase ("Y")) {				
				//write to file
				outputStream.println (getOutputLine (rs, noOfRecords, targetConceptCd, hl7Code, targetConn));

				//start a new file once the size limit is exceeded
				if (outputFile.length () > Integer.parseInt (mapperProps.getProperty (MapperConstants.FILE_SIZE_LIMIT))) {
					outputStream.flush ();
					outputStream.close ();
					fileCount = fileCount + 1;
					outputFile = new File (MapperUtils.getFileName (uploadDir, fileCount, mapId));
					outputStream = MapperUtils.initializeFile (outputFile, fileCount, getObsFactColumns (), mapperProps);
				}
				// In file mode every row is counted. In database mode only inserted rows are
				// counted.
				noOfRecords = noOfRecords + 1;
			} else {

				//check if this record already exists in target DB
				if (!MapperUtils.checkObservationFact (targetConceptCd, rs.getInt (1),	rs.getString (6), rs.getString (4), 
							rs.getDate (5), targetConn, mapperProps)) {
					// Rows already in the target are skipped and not counted. A new statement is
					// prepared and closed for each inserted row.
					PreparedStatement pstmt = targetConn.prepareStatement (insertSql);
					// Parameters 1 to 20 are filled here, so the value column is parameter 21.
					int columnIndex = setStatementValues (pstmt, rs, targetConceptCd, targetConn); //set all the common values

					//now  handle target type and value column
					if (targetType != null) {

						if (targetType.equals (DataType.STRING)) {
							pstmt.setString (columnIndex + 1, hl7Code);
						} else if (targetType.equals (DataType.DOUBLE)) {

							if (hl7Code == null) {
								pstmt.setString (columnIndex + 1, null);
							} else {
								// The code is parsed as a double before binding. For example
								// "20" binds as 20.0, while a non-numeric code such as ""
								// throws NumberFormatException.
								pstmt.setDouble (columnIndex + 1, Double.parseDouble(hl7Code));
							}
						}
						columnIndex = columnIndex + 1;
					}

					// Index 0 (TVAL_CHAR) binds as text and index 1 (NVAL_NUM) as a number. A
					// column already named as the mapper source column is skipped. Each value is
					// read from the source column at the same position as the parameter, so the
					// source query must keep the insert's column order.
					for (int t = 0; t < MapperConstants.ALLOWED_COLS.length; t++) {
						//get that value by index
						String value = rs.getString (columnIndex + 1);

						//if not already set
						if (!columnSet.contains(MapperConstants.ALLOWED_COLS [t])) {

							if (t ==0) {
								pstmt.setString (columnIndex + 1, value);
							} else if (t == 1) {

								if (value == null) {
									pstmt.setString (columnIndex + 1, null);
								} else {
									pstmt.setDouble (columnIndex + 1, Double.parseDouble(value));
								}
							}
							columnIndex = columnIndex + 1;
						}
					}
					// MAP_ID is always the last parameter.
					pstmt.setInt (columnIndex + 1, getMapId ());

					//execute insert
					pstmt.execute ();
					pstmt.close ();
					noOfRecords = noOfRecords + 1;
					LOGGER.info ("Concept_cd: " + targetConceptCd + " Encounter_num: " + rs.getInt (1) + " Provider_id: " 
							+ rs.getString (4) + " Modifier_cd: " + rs.getString (6) + " Start_dt: " + rs.getDate (5));
				}
			}
		}

		if (outputStream != null) {
			outputStream.flush ();
			outputStream.close ();
		}
		return noOfRecords;
	}

	/**
	 * setStatementValues is used to build an insert statement for all the common 
	 * columns in Observation Fact table
	 *  
	 * @param pstmt
	 * @param rs
	 * @param targetConceptCd
	 * @param targetConn
	 * @return columnIndex
	 * @throws SQLException
	 */
	private int setStatementValues (PreparedStatement pstmt, ResultSet rs, 
			String targetConceptCd, Connection targetConn) throws SQLException {

		int encounterNum = rs.getInt (1);
		int patientNum = rs.getInt (2);
		int sourceEncounterNum = MapperUtils.getSourceEncounter 
		(encounterNum, targetConn, mapperProps);

		int sourcePatientNum = MapperUtils.getSourcePatient (patientNum, targetConn, 
				mapperProps);

		// A source number of 0 means no mapping was found, so the incoming number is kept.
		if (sourceEncounterNum != 0) {
			pstmt.setInt (1, sourceEncounterNum);
		} else {
			pstmt.setInt (1, encounterNum);
		}

		if (sourcePatientNum != 0) {
			pstmt.setInt (2, sourcePatientNum);
		} else {
			pstmt.setInt (2, patientNum);
		}

		pstmt.setString (3, targetConceptCd);
		pstmt.setString (4, rs.getString (4));

		pstmt.setDate (5, rs.getDate (5));

		pstmt.setString (6, rs.getString (6));
		pstmt.setString (7, rs.getString (7));
		pstmt.setString (8, rs.getString (8));
		pstmt.setBigDecimal (9, rs.getBigDecimal (9));
		pstmt.setString (10, rs.getString (10));
		pstmt.setDate (11, rs.getDate (11));
		pstmt.setString (12, rs.getString (12));
		pstmt.setBigDecimal (13, rs.getBigDecimal (13));

		Date currentDate = new Date ();

		// UPDATE_DATE is the load date, not a source value.
		pstmt.setDate (14, new java.sql.Date (currentDate.getTime ()));
		pstmt.setDate (15, rs.getDate (15));
		pstmt.setDate (16, rs.getDate (16));
		String sourceSystemCd = DISPOSITION + MapperConstants.HYPHEN + HL7;
		pstmt.setString (17, sourceSystemCd);
		pstmt.setInt (18, rs.getInt (18));
		pstmt.setInt (19, rs.getInt (19));
		pstmt.setInt (20, rs.getInt (20));
		// 20 parameters are now bound, and the caller continues from 21.
		int columnIndex = 20;

		return columnIndex;
	}

	/**
	 * getHl7Code is used to return hl7 code value from source data value and
	 * set it to HL7 code
	 * 
	 * @param rs
	 * @return hl7Code
	 */
	private String getHl7Code (ResultSet rs) throws Exception {

		String hl7Code = "";
		List<Column> columnList = getMapper ().getScriptlet ().getColumn ();
		Iterator<Column> columnListItr = columnList.iterator ();


		// Only the first mapper column is used. With no columns the code stays "".
		if (columnListItr.hasNext ()) {
			Column column = columnListItr.next ();

			//get value of the disposition variable from target i.e. resultset passed as parameter
			String value = rs.getString (21);
			
			//if the evaluation located is BioPortal
			if (mapper.getScriptlet ().getLocation () != null && 
				mapper.getScriptlet ().getLocation ().equalsIgnoreCase(MapperConstants.BIOPORTAL)) {
				//if map is empty get HL7 code from BioPortal
				if (dispositionHL7Map.isEmpty ()) {
					// The BioPortal result only supplies the OpenMDR URL. If no URL comes back,
					// the map stays empty and both calls repeat on the next row.
					String bioPortalEpr = column.getExpression();
					OMElement omElementBP = MapperUtils.getWebServiceResult (bioPortalEpr);
					String openMDREpr = processBioPortalResult (omElementBP);
					LOGGER.info ("OpenMDR URL: " + openMDREpr);
					
					if (openMDREpr != null && !openMDREpr.equals ("")) {						
						OMElement omElementMDR = MapperUtils.getWebServiceResult (openMDREpr);
						processOpenMDRResult (omElementMDR);
					} 					
				} 
				
				// The lookup ignores case because the keys were lowercased when stored. A
				// disposition that is null or missing from the map gets "20".
				if (value == null || dispositionHL7Map.get (value.toLowerCase ()) == null) {
					hl7Code = "20"; //unknown
				} else {
					hl7Code = dispositionHL7Map.get (value.toLowerCase ());
				}				
			} else {
				
				//evaluate the column expression against the source value
				Object result = MapperUtils.evalJexl (column, value);
				// The JEXL result must not be null, or toString throws.
				hl7Code = result.toString ();
			}			
		}
		return hl7Code;
	}
	
	/**
	 * getTargetType is used to get target type from mapper.xml file
	 * 
	 * @return targettype
	 */
	private DataType getTargetType () {
		// Taken from the first mapper column only. Null means no value column is bound.
		DataType targetType = null;		
		List<Column> columnList = getMapper ().getScriptlet ().getColumn ();
		Iterator<Column> columnListItr = columnList.iterator ();

		if (columnListItr.hasNext ()) {
			Column column = columnListItr.next ();

			targetType = column.getTargetType ();
		}
		return targetType;
	}

	/**
	 * buildColumnSet is used to return the set of source columns that are
	 * set in the etl conf file
	 * 
	 * @return columnSet
	 */
	private Set <String> buildColumnSet () {

		// Holds at most one name, the uppercased source column of the first mapper column, so it
		// can be compared with ALLOWED_COLS.
		Set <String> columnSet = new HashSet <String> ();
		List<Column> columnList = getMapper ().getScriptlet ().getColumn ();
		Iterator<Column> columnListItr = columnList.iterator ();

		if (columnListItr.hasNext ()) {
			Column column = columnListItr.next ();

			columnSet.add (column.getSourceColumn ().toString ().toUpperCase ()); //get source column
		}
		return columnSet;
	}
	
	
	/**
	 * getOutputLine is used to build separated values of a record before writing
	 * to file
	 * 
	 * @param rs
	 * @param noOfRecords
	 * @param targetConceptCd
	 * @param hl7Code
	 * @param targetConn
	 * @return outputLine
	 * @throws Exception
	 */
	private String getOutputLine (ResultSet rs, int noOfRecords, String targetConceptCd, 
			String hl7Code, Connection targetConn) throws Exception {
		String outputLine = "";
		String colSeparator = mapperProps.getProperty (MapperConstants.COL_SEPARATOR);
		// Provider id is "<source provider>|<mapId>|<row number>", with the row number starting at
		// 1. For example provider "DR1", map 7, third row gives "DR1|7|3".
		String providerId =  rs.getString (4) + MapperConstants.PIPE_SYMBOL + mapId + MapperConstants.PIPE_SYMBOL + (noOfRecords + 1);
		
		//provider id is limited to 50 characters, so the source value is truncated
		if (providerId.length () > 50){
			String tmpStr = MapperConstants.PIPE_SYMBOL + mapId + MapperConstants.PIPE_SYMBOL + (noOfRecords + 1);
		    // The suffix is kept whole and only the source part is trimmed to make 50 characters.
		    // For example map 12, row 100 gives suffix "|12|100" (7 characters), so the first 43
		    // source characters are kept.
		    String tmpProvId = rs.getString (4).substring (0, 50 - tmpStr.length ());
			providerId = tmpProvId + tmpStr;			
		}		

		int encounterNum = rs.getInt (1);
		int patientNum = rs.getInt (2);
		int sourceEncounterNum = MapperUtils.getSourceEncounter (encounterNum, targetConn, mapperProps);
		int sourcePatientNum = MapperUtils.getSourcePatient (patientNum, targetConn, mapperProps);

		// Field order here must match the header from getObsFactColumns.
		if (sourceEncounterNum != 0) {
			outputLine = sourceEncounterNum + colSeparator;
		} else {
			outputLine = encounterNum + colSeparator;
		}

		if (sourcePatientNum != 0) {
			outputLine = outputLine + sourcePatientNum + colSeparator;
		} else {
			outputLine = outputLine + patientNum + colSeparator;
		}

		outputLine = outputLine + targetConceptCd + colSeparator;

		outputLine = outputLine + providerId + colSeparator;
		outputLine = outputLine + rs.getDate (5) + colSeparator;
		outputLine = outputLine + rs.getString (6) + colSeparator;
		outputLine = outputLine + rs.getString (7) + colSeparator;
		outputLine = outputLine + rs.getString (8) + colSeparator;
		outputLine = outputLine + rs.getDouble (9) + colSeparator;
		outputLine = outputLine + rs.getString (10) + colSeparator;
		outputLine = outputLine + rs.getDate (11) + colSeparator;
		outputLine = outputLine + rs.getString (12) + colSeparator;
		outputLine = outputLine + rs.getDouble (13) + colSeparator;

		Date currentDate = new Date ();

		outputLine = outputLine + new java.sql.Date (currentDate.getTime ()) + colSeparator;
		outputLine = outputLine + rs.getDate (15) + colSeparator;
		outputLine = outputLine + rs.getDate (16) + colSeparator;
		String sourceSystemCd = DISPOSITION + MapperConstants.HYPHEN + HL7;
		outputLine = outputLine + sourceSystemCd + colSeparator;
		outputLine = outputLine + rs.getInt (18) + colSeparator;
		outputLine = outputLine + rs.getInt (19) + colSeparator;
		outputLine = outputLine + rs.getInt (20) + colSeparator;
		// Field 21 is the HL7 code and field 22 comes from source column 22. With source column
		// TVAL_CHAR this gives 23 fields, matching the 23 header names.
		outputLine = outputLine + hl7Code + colSeparator; //tval_char
		outputLine = outputLine + rs.getString (22) + colSeparator;		
		outputLine = outputLine + mapId;
		
		LOGGER.info (outputLine);

		return outputLine;
	}
	
	/**
	 * getObsFactColumns is used to return all the observation fact column names
	 * 
	 * @return obsFactColumns
	 */
	private String getObsFactColumns () {	
		String colSeparator = mapperProps.getProperty (MapperConstants.COL_SEPARATOR);

		String obsFactColumns = "ENCOUNTER_NUM" + colSeparator + "PATIENT_NUM" + 
		colSeparator +
		"CONCEPT_CD" + colSeparator +
		"PROVIDER_ID" + colSeparator + 
		"START_DATE" + colSeparator +
		"MODIFIER_CD" + colSeparator +
		"VALTYPE_CD" + colSeparator +
		"VALUEFLAG_CD" + colSeparator +
		"QUANTITY_NUM" + colSeparator +
		"UNITS_CD" + colSeparator +
		"END_DATE" + colSeparator +
		"LOCATION_CD" + colSeparator +
		"CONFIDENCE_NUM" + colSeparator +
		"UPDATE_DATE" + colSeparator +
		"DOWNLOAD_DATE" + colSeparator +
		"IMPORT_DATE" + colSeparator +
		"SOURCESYSTEM_CD" + colSeparator +
		"UPLOAD_ID" + colSeparator +		
		"SOURCE_FACT_ID" + colSeparator +
		"INSTANCE_NUM";

		// The header appends the mapper source column, then each ALLOWED_COLS name not already
		// present, then MAP_ID. For example with "," and source TVAL_CHAR it ends
		// "INSTANCE_NUM,TVAL_CHAR,NVAL_NUM,MAP_ID".
		Set <String> columnSet = buildColumnSet(); //get column set

		Iterator<String> columnSetItr = columnSet.iterator ();

		//append the columns provided in mapper.xml to the header
		while (columnSetItr.hasNext ()) {
			obsFactColumns = obsFactColumns + colSeparator;
			obsFactColumns = obsFactColumns + columnSetItr.next ();
		}

		for (int t = 0; t < MapperConstants.ALLOWED_COLS.length; t++) {

			//if it doesn't have that value
			if (!columnSet.contains(MapperConstants.ALLOWED_COLS [t])) {
				obsFactColumns = obsFactColumns + colSeparator;
				obsFactColumns = obsFactColumns + MapperConstants.ALLOWED_COLS [t];
			}
		}
		obsFactColumns = obsFactColumns + colSeparator + "MAP_ID";

		return obsFactColumns;
	}
	
	
	/**
	 * processBioPortalResult is used to get the OpenMDR web service url
	 * from BioPortal web service result by traversing all the nodes and child nodes
	 * 
	 * 
	 * @param omElement
	 * @return openMDREpr 
	 */
	private String processBioPortalResult (OMElement omElement) {
		// "" means no usable URL, and the caller then skips the OpenMDR call.
		String openMDREpr = "";		

		Iterator<OMElement> omElementItr = omElement.getChildElements ();
		OMElement firstLvlElem, secondLvlElem, thirdLvlElem;

		while (omElementItr.hasNext ()) {
			firstLvlElem = omElementItr.next ();
			
			if (firstLvlElem.getLocalName ().equals (MAPPING_FROM)) {
				Iterator<OMElement> firstLvlElemItr = firstLvlElem.getChildElements ();
				while (firstLvlElemItr.hasNext ()) {
					secondLvlElem = firstLvlElemItr.next ();
					
					if (secondLvlElem.getLocalName ().equals (MAPPING_FROM)) {
						Iterator<OMElement> secondLvlElemItr = secondLvlElem.getChildElements ();
						while (secondLvlElemItr.hasNext ()) {
							thirdLvlElem = secondLvlElemItr.next ();
							
							//only the first comment of each mapping is checked
							if (thirdLvlElem.getLocalName ().equals (COMMENT)) {
								if (!thirdLvlElem.getText ().equals ("")) {
									openMDREpr = thirdLvlElem.getText ();
									// The first non-empty comment found under
									// mapping-from/mapping-from is returned.
									return openMDREpr;
								}
								break;
							}
						}
					}
				}
			}
		}
		return openMDREpr;
	}
	
	/**
	 * processOpenMDRResult is used to process OpenMDR web service result
	 * and get the HL7 code and corresponding disposition code
	 * 
	 * @param omElement
	 */
	private void processOpenMDRResult (OMElement omElement) {
		Iterator<OMElement> omElementItr = omElement.getChildElements ();
		OMElement firstLvlElem, secondLvlElem, thirdLvlElem, fourthLvlElem, 
		fifthLvlElem;

		while (omElementItr.hasNext ()) {
			firstLvlElem = omElementItr.next ();
			
			if (firstLvlElem.getLocalName ().equals (DATA_ELEMENT)) {
				Iterator<OMElement> firstLvlElemItr = firstLvlElem.getChildElements ();
				while (firstLvlElemItr.hasNext ()) {
					secondLvlElem = firstLvlElemItr.next ();
					
					if (secondLvlElem.getLocalName ().equals (VALUES)) {
						Iterator<OMElement> secondLvlElemItr = secondLvlElem.getChildElements ();
						while (secondLvlElemItr.hasNext ()) {
							thirdLvlElem = secondLvlElemItr.next ();
							
							if (thirdLvlElem.getLocalName ().equals (ENUMERATED)) {
								Iterator<OMElement> thirdLvlElemItr = thirdLvlElem.getChildElements ();
								while (thirdLvlElemItr.hasNext ()) {
									fourthLvlElem = thirdLvlElemItr.next ();
									
									if (fourthLvlElem.getLocalName ().equals (VALID_VALUE)) {
										// A valid-value lacking code or meaning is stored with ""
										// in place of that part.
										String hl7Code = "";
										String dispositionCode = "";
										
										Iterator<OMElement> fourthLvlElemItr = fourthLvlElem.getChildElements ();
										while (fourthLvlElemItr.hasNext ()) {
											fifthLvlElem = fourthLvlElemItr.next ();
											
											if (fifthLvlElem.getLocalName ().equals (CODE)) {
												hl7Code = fifthLvlElem.getText ();
												LOGGER.info ("HL7 Code: " + fifthLvlElem.getText ());
											} else if (fifthLvlElem.getLocalName ().equals (MEANING)) {
												dispositionCode = fifthLvlElem.getText ();
												LOGGER.info ("Disposition Code: " + fifthLvlElem.getText ());
											}
										}
										// Keys are lowercased to match the lookup in getHl7Code,
										// and a repeated meaning overwrites the earlier code.
										dispositionHL7Map.put (dispositionCode.toLowerCase (), hl7Code);
									}
								}
							}							
						}
						//only the first data element with values is processed
						return;
					}
				}
			}
		}
	}
}
