/*
 * Turns each row of a source query into an observation fact. In file mode the fact is a
 * separator-delimited line written to size-limited upload files; otherwise a prepared statement
 * inserts it into a target table. processDiagnosis drives the row loop and, per row, builds the
 * concept code and then either calls getOutputLine or checks for an existing fact and binds
 * parameters through setStatementValues plus the target and allowed-column steps. Every helper
 * reads the first column of the Mapper's scriptlet (for target type, source column and concept
 * prefix), so that list must not be empty. Behaviour is switched by the WRITE_TO_FILE,
 * FILE_SIZE_LIMIT, COL_SEPARATOR, UPLOAD_DIR and PARALLEL_PROCESSING_BULK_LOAD_IQ properties.
 */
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

import org.apache.log4j.Logger;

public class DiagnosisProcessor {
	
	//Instance of the log4j Logger
    private static final Logger LOGGER = Logger.getLogger(DiagnosisProcessor.class);
    //Properties Object containing the mapper properties
    private Properties mapperProps;
    //represents the mapid used for loading the data
    private int mapId;
    //Jaxb object consisting of the mapping and transformation information
    private Mapper mapper;
    
    //stores the mapped HL7 values for the disposition 
    private HashMap<String, String> dispositionHL7Map = new HashMap<String, String>();
    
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
	 * No checks are made here, but processDiagnosis and getOutputLine call equalsIgnoreCase on
	 * property values, so WRITE_TO_FILE (and, in file mode, PARALLEL_PROCESSING_BULK_LOAD_IQ) must
	 * be present or a NullPointerException follows.
	 */
	public DiagnosisProcessor(Properties mapperProps, int mapId, Mapper mapper){
		setMapperProps(mapperProps);
		setMapId(mapId);
		setMapper(mapper);
    }
    
    /**
     * Returns the number of rows written to file or inserted; rows that
     * MapperUtils.checkObservationFact reports as already present are skipped and not counted. The
     * targetConceptCd argument is replaced for every row before it is used.
     */
    public int processDiagnosis(ResultSet rs,Connection targetConn,String insertSql,
    		String targetConceptCd)throws Exception{
    	
    	
	    int noOfRecords = 0;
	 	DataType targetType = getTargetType();
	 	Set<String> columnSet = buildColumnSet();

	 	String uploadDir = mapperProps.getProperty("UPLOAD_DIR");
	 	
        // if write to file else insert into the facts table
	 	PrintWriter outputStream = null;
        File outputFile = null; // get a new file when the current file size reaches the limit defined in properties file
        int fileCount =0; // number of files generated to load data

        
        // The first file (number 1) is opened before the loop so that each row can be printed
        // without creating the file first; in insert mode outputStream stays null.
        if(mapperProps.getProperty("WRITE_TO_FILE").equalsIgnoreCase("Y")) {
        	fileCount++;
        	outputFile = new File(MapperUtils.getFileName(uploadDir, fileCount, mapId));
            outputStream = MapperUtils.initializeFile(outputFile, fileCount, getObsFactColumns(),mapperProps); 
            
        }
        
    	// get(0) throws if the scriptlet has no columns; the same first expression later becomes
    	// part of SOURCESYSTEM_CD.
    	String conceptCdPrefix = mapper.getScriptlet().getColumn().get(0).getExpression();
  
    	while(rs.next()) {
    		
    		// For example, prefix "ICD9" and column 21 "250.00" give "ICD9:250.00"; a SQL NULL in
    		// column 21 gives "ICD9:null".
    		targetConceptCd = conceptCdPrefix+":"+rs.getString(21);
    		
		 	if(mapperProps.getProperty("WRITE_TO_FILE").equalsIgnoreCase("Y")) {
		 		outputStream.println(getOutputLine(rs, noOfRecords,targetConceptCd,targetConn));
            
		 		// check if the current file has reached the limit set in the properties file
		 		// Generate a new file and set the printwriter object
	            if(outputFile.length() > Integer.parseInt(mapperProps.getProperty("FILE_SIZE_LIMIT"))){
	            	// The size is checked only after the row has been printed, so a file can grow
	            	// past FILE_SIZE_LIMIT before the next numbered file is opened with a fresh
	            	// header; the limit is parsed on every row, so a non-numeric value throws
	            	// here.
	            	outputStream.flush();
	            	outputStream.close();
	            	fileCount++;
	            	outputFile = new File(MapperUtils.getFileName(uploadDir, fileCount, mapId));
	            	outputStream = MapperUtils.initializeFile(outputFile, fileCount, getObsFactColumns(),mapperProps);
	            	
	            }
	            // Incremented after getOutputLine, so the provider suffix for the first row uses 0
	            // + 1 = 1.
	            noOfRecords++;
	            
	        // if condition to validate if the insert second time into observation fact table    
	 		}else if(!MapperUtils.checkObservationFact(targetConceptCd,rs.getInt(1),rs.getString(6),
	 				rs.getString(4), rs.getDate(5),targetConn,mapperProps)){
	 	    	PreparedStatement pstmt = targetConn.prepareStatement(insertSql);
		 		// Parameters 1 to 20 are now bound; from here on columnIndex + 1 serves as both
		 		// the statement parameter index and the result column index, so the insert SQL and
		 		// the query must list their columns in the same order from 21 onwards.
		 		int columnIndex =setStatementValues(pstmt,rs, targetConceptCd,targetConn);
		 		
		 		//Inserting the target value for the target column
		 		if (targetType != null) {
		 			
		 			// Only STRING and DOUBLE bind a value; columnIndex advances for any non-null
		 			// target type.
		 			if (targetType.equals(DataType.STRING)) {
		 			  pstmt.setString(columnIndex + 1, rs.getString(columnIndex + 1));
		 			} else if (targetType.equals(DataType.DOUBLE)){
		 			  pstmt.setDouble(columnIndex + 1, rs.getDouble(columnIndex + 1));
		 			}

		 			columnIndex++;

		 		}
		 		// Each ALLOWED_COLS entry that is not the mapped source column takes the next
		 		// position: entry 0 is bound as a string, entry 1 as a double. For example, with a
		 		// target type set and two allowed columns absent from columnSet, parameters 21, 22
		 		// and 23 are filled and MAP_ID goes to 24.
		 		for (int t = 0; t < MapperConstants.ALLOWED_COLS.length; t++) {
	
		 			// Read before the membership test, so it is fetched even for an entry that
		 			// gets skipped.
		 			String value = rs.getString(columnIndex + 1);

		 			if (!columnSet.contains(MapperConstants.ALLOWED_COLS[t])) {

		 				if (t == 0) {

		 					pstmt.setString(columnIndex + 1, value);

		 				} else if (t == 1) {

		 					// A NULL source value is bound as SQL NULL instead of reaching
		 					// Double.parseDouble.
		 					if (value == null) {
		 						pstmt.setString(columnIndex + 1, null);
		 					} else {
		 						// A non-numeric value throws NumberFormatException.
		 						pstmt.setDouble(columnIndex + 1, Double.parseDouble(value));
		 					}
		 				}

		 				columnIndex++;

		 			}

		 		}

		 		//Set MAP_ID for the observation fact inserted by this module
		 		pstmt.setInt(columnIndex + 1, getMapId());

		 		// The count grows only after execute returns without throwing.
		 		pstmt.execute();
		 		pstmt.close();
		 		noOfRecords++;
		 		
		 		// Logs the same key fields that checkObservationFact used for this row.
		 		LOGGER.info("Concept_cd: "+targetConceptCd+
		 				" Encounter_num: "+rs.getInt(1)+
		 				" Provider_id: "+rs.getString(4)+
		 				" Modifier_cd: "+rs.getString(6)+
		 				" Start_dt: "+rs.getDate(5));
		 		
		 		
	 		 }
	 	}   
 		// Closes the last file in file mode; earlier files were closed when the size limit was
 		// passed.
 		if(outputStream != null){
 			outputStream.flush();
 			outputStream.close();
 		}
    	return noOfRecords;
    }
    
 	/**
 	 * Binds parameters 1 to 20 from the matching result columns and returns 20 as the last filled
 	 * index. Encounter and patient numbers go through MapperUtils lookups, and the raw value is
 	 * used when a lookup returns 0. Parameter 14 is always today's date rather than a source
 	 * value.
 	 */
 	private int setStatementValues(PreparedStatement pstmt,ResultSet rs, String targetConceptCd,
 			Connection targetConn) throws SQLException {
 		// Setting resultset values into the prepared statement values.
 		int encounterNum = rs.getInt(1);
 		int patientNum = rs.getInt(2);
 		int sourceEncounterNum = MapperUtils.getSourceEncounter(encounterNum,targetConn,mapperProps);
 		int sourcePatientNum = MapperUtils.getSourcePatient(patientNum,targetConn,mapperProps);

 		// A returned 0 is treated as no mapping, so a real mapped value of 0 cannot be told apart
 		// from a missing one.
 		if(sourceEncounterNum != 0){
 			pstmt.setInt(1, sourceEncounterNum);
 		}else{
 			pstmt.setInt(1, encounterNum);
 		}
 		
 		if(sourcePatientNum != 0){
 			pstmt.setInt(2, sourcePatientNum);
 		}else{
 			pstmt.setInt(2, patientNum);
 		}
 		pstmt.setString(3, targetConceptCd); //target concept code
 		pstmt.setString(4, rs.getString(4));
 		pstmt.setDate(5, rs.getDate(5));
 		pstmt.setString(6, rs.getString(6));//modifier_cd
 		pstmt.setString(7, rs.getString(7)); //valtype_cd
 		pstmt.setString(8, rs.getString(8));
 		pstmt.setBigDecimal(9, rs.getBigDecimal(9));
 		pstmt.setString(10, rs.getString(10));
 		pstmt.setDate(11, rs.getDate(11));
 		pstmt.setString(12, rs.getString(12));
 		pstmt.setBigDecimal(13, rs.getBigDecimal(13));
 		java.util.Date currentDate = new java.util.Date();
 		// java.sql.Date built from the current millis, so only the date part reaches a SQL DATE
 		// column.
 		pstmt.setDate(14, new java.sql.Date(currentDate.getTime()));
 		pstmt.setDate(15, rs.getDate(15));
 		pstmt.setDate(16, rs.getDate(16));
 		// For example, source system "SRC" and prefix "ICD9" give "SRC-ICD9"; a NULL column 17
 		// gives "null-ICD9".
 		String sourceSystemCd = rs.getString(17) + "-"+mapper.getScriptlet().getColumn().get(0).getExpression();
 		pstmt.setString(17, sourceSystemCd);	
 		pstmt.setInt(18, rs.getInt(18));
 		pstmt.setInt(19, rs.getInt(19));
 		pstmt.setInt(20, rs.getInt(20));
 		int columnIndex = 20;
 		return columnIndex;
 	}
     
 	/**
 	 * Returns the target type of the first scriptlet column, or null when the list is empty, in
 	 * which case processDiagnosis skips the target binding and leaves columnIndex at 20.
 	 */
 	private DataType getTargetType(){
    	
    	DataType targetType = null;

    	List<Column> columnList = getMapper().getScriptlet().getColumn();
		Iterator<Column> columnListItr = columnList.iterator();
		
		// only the first column is considered
		if (columnListItr.hasNext()) {
			Column column = columnListItr.next();
			targetType = column.getTargetType();
		}

		return targetType;    
    	
    }
 	
 	/**
 	 * Holds at most one name, the first scriptlet column's source column upper-cased; contains()
 	 * is case-sensitive, so it excludes an ALLOWED_COLS entry only when that entry is spelled the
 	 * same in upper case.
 	 */
 	private Set<String> buildColumnSet(){
 		
 		Set<String> columnSet = new HashSet<String>();
 		
 		List<Column> columnList = getMapper().getScriptlet().getColumn();
		Iterator<Column> columnListItr = columnList.iterator();
		// only the first column is considered
		if (columnListItr.hasNext()) {
			Column column = columnListItr.next();
			columnSet.add(column.getSourceColumn().toString().toUpperCase());					
		}
    	
		return columnSet;
 	}
  	
    /**
     * Builds one delimited line from result columns 1 to 22 and ends it with mapId. The encounter
     * and patient fallbacks, today's date and SOURCESYSTEM_CD work as in setStatementValues.
     */
    private String getOutputLine(ResultSet rs,int noOfRecords,String targetConceptCd,Connection targetConn) throws Exception {
    	
    	String outputLine = "";
    	String colSeparator = mapperProps.getProperty("COL_SEPARATOR");
    	// Each row's provider id gets the map id and a 1-based running count, e.g. "DR1|7|1", so
    	// lines stay distinct even when the source provider repeats.
    	String providerId =rs.getString(4)+"|"+mapId+"|"+(noOfRecords+1);
    	
    	// Keeps the value within 50 characters by cutting only the source provider part: with
    	// suffix "|7|1" (4 characters) the provider is cut to 46 characters.
    	if(providerId.length() > 50){
    	  String tmpStr = "|"+mapId+"|"+(noOfRecords+1);
    	  String tmpProvId = rs.getString(4).substring(0,(50-tmpStr.length()));
    	  providerId = tmpProvId+tmpStr;
    	}
    	
    	int encounterNum = rs.getInt(1);
 		int patientNum = rs.getInt(2);
 		int sourceEncounterNum = MapperUtils.getSourceEncounter(encounterNum,targetConn,mapperProps);
 		int sourcePatientNum = MapperUtils.getSourcePatient(patientNum,targetConn,mapperProps);
 		
 		if(sourceEncounterNum != 0){
 			outputLine = sourceEncounterNum + colSeparator;
 		}else{
 			outputLine = encounterNum + colSeparator;
 		}
 		
 		if(sourcePatientNum != 0){
 			outputLine = outputLine + sourcePatientNum + colSeparator;
 		}else{
 			outputLine = outputLine + patientNum + colSeparator;
 		}
    	
    	outputLine = outputLine + targetConceptCd + colSeparator;
    	outputLine = outputLine + providerId + colSeparator;
    	outputLine = outputLine + rs.getDate(5) + colSeparator;
    	outputLine = outputLine + rs.getString(6) + colSeparator;
    	outputLine = outputLine + rs.getString(7) + colSeparator;
    	outputLine = outputLine + rs.getString(8) + colSeparator;

    	// getDouble yields 0 for SQL NULL, so a missing quantity is written as 0.0, whereas the
    	// insert path passes the BigDecimal (possibly null) through.
    	outputLine = outputLine + rs.getDouble(9) + colSeparator;

    	outputLine = outputLine + rs.getString(10) + colSeparator;
    	outputLine = outputLine + rs.getDate(11) + colSeparator;
    	outputLine = outputLine + rs.getString(12) + colSeparator;
    	outputLine = outputLine + rs.getDouble(13) + colSeparator;
    	java.util.Date currentDate = new java.util.Date();
    	outputLine = outputLine + new java.sql.Date(currentDate.getTime()) + colSeparator;
    	outputLine = outputLine + rs.getDate(15) + colSeparator;
    	outputLine = outputLine + rs.getDate(16) + colSeparator;
 		String sourceSystemCd = rs.getString(17) + "-"+mapper.getScriptlet().getColumn().get(0).getExpression();
    	outputLine = outputLine + sourceSystemCd + colSeparator;
    	outputLine = outputLine + rs.getInt(18) + colSeparator; // check UploadId
    	outputLine = outputLine + rs.getInt(19) + colSeparator; // check sourcefactid
    	outputLine = outputLine + rs.getInt(20) + colSeparator; // check instance num
    	// Columns 21 and 22 are written raw; column 21 is the same code that follows the prefix in
    	// the concept code.
    	outputLine = outputLine + rs.getString(21) + colSeparator;
    	outputLine = outputLine + rs.getString(22) + colSeparator;
    	outputLine = outputLine + mapId;
    	
    	
		// When this property is Y the line gets a trailing separator; the property must be set,
		// since equalsIgnoreCase is called on its value.
		if(mapperProps.getProperty("PARALLEL_PROCESSING_BULK_LOAD_IQ").equalsIgnoreCase("Y")){
	    	outputLine = outputLine + colSeparator;
		}
		
    	LOGGER.info(outputLine);
    	return outputLine;
    }

    /**
     * Builds the header passed to MapperUtils.initializeFile: the twenty fixed fact column names,
     * then the mapped source column, then each ALLOWED_COLS entry not in that set, and MAP_ID
     * last, all joined by COL_SEPARATOR.
     */
    private String getObsFactColumns(){
    	
    	String colSeparator = mapperProps.getProperty("COL_SEPARATOR");
    	String obsFactColumns = "ENCOUNTER_NUM"+ colSeparator +"PATIENT_NUM" + colSeparator+
    		"CONCEPT_CD" + colSeparator + "PROVIDER_ID" + colSeparator +"START_DATE" + colSeparator +
    	    "MODIFIER_CD" + colSeparator + "VALTYPE_CD" + colSeparator +"VALUEFLAG_CD" + colSeparator+
    	    "QUANTITY_NUM"+ colSeparator+"UNITS_CD"+ colSeparator+"END_DATE"+ colSeparator +
    	    "LOCATION_CD"+ colSeparator +"CONFIDENCE_NUM"+ colSeparator +"UPDATE_DATE" + colSeparator +
    	    "DOWNLOAD_DATE" + colSeparator +"IMPORT_DATE" + colSeparator+"SOURCESYSTEM_CD" + colSeparator+
    	    "UPLOAD_ID" + colSeparator + "SOURCE_FACT_ID" + colSeparator + "INSTANCE_NUM";
    	
    	Set<String> columnSet = buildColumnSet();
    	
    	Iterator<String> columnSetItr = columnSet.iterator();
    	// The set has at most one element, so this appends at most one name.
    	while(columnSetItr.hasNext()){
    		obsFactColumns = obsFactColumns + colSeparator;
    		obsFactColumns = obsFactColumns + columnSetItr.next();
    	}
    	
    	for (int t = 0; t < MapperConstants.ALLOWED_COLS.length; t++) {
    		if (!columnSet.contains(MapperConstants.ALLOWED_COLS[t])) {
    			obsFactColumns = obsFactColumns + colSeparator;
    			obsFactColumns = obsFactColumns + MapperConstants.ALLOWED_COLS[t];
    		}
    	}

    	obsFactColumns = obsFactColumns + colSeparator + "MAP_ID";
    	
 		return obsFactColumns;
    }
}
