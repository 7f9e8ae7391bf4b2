package com.renvedex.mapper.common;

import com.renvedex.framework.BaseConstants;

/**
 * 
 * The MapperConstants interface is used to provide constants for variables used in all mapper services
 *
 */
public interface MapperConstants extends BaseConstants {

	// Map types - ONE_TO_ONE
	public static final String ONE_TO_ONE = "ON";

	// Map types - AGGREGATE
	public static final String AGGREGATE = "AG";

	// Map types - ARCHETYPE
	public static final String ARCHETYPE = "AR";

	//normalization check
	public static final String RX_NORM = "RxNorm";

	//write to file
	public static final String WRITE_TO_FILE = "WRITE_TO_FILE";
	//file size limit
	public static final String FILE_SIZE_LIMIT = "FILE_SIZE_LIMIT";	
	//source demo data schema
	public static final String I2B2DEMODATA_SCHEMA_NAME = "I2B2DEMODATA_SCHEMA_NAME";
	//source demodata db user
	public static final String I2B2DEMODATA_DB_USER = "I2B2DEMODATA_DB_USER";
	//source demodata db password
	public static final String I2B2DEMODATA_DB_PASSWORD = "I2B2DEMODATA_DB_PASSWORD";
	//source demodata jdbc url
	public static final String I2B2DEMODATA_JDBC_URL = "I2B2DEMODATA_JDBC_URL";	
	//source metadata schema
	public static final String I2B2METADATA_SCHEMA_NAME = "I2B2METADATA_SCHEMA_NAME";
	//source metadata db user
	public static final String I2B2METADATA_DB_USER = "I2B2METADATA_DB_USER";
	//source metadata db password
	public static final String I2B2METADATA_DB_PASSWORD = "I2B2METADATA_DB_PASSWORD";
	//source jdbc driver
	public static final String JDBC_DRIVER = "JDBC_DRIVER";
	//source jdbc url
	public static final String I2B2METADATA_JDBC_URL = "I2B2METADATA_JDBC_URL";

	// Column constants
	public static final String [] ALLOWED_COLS = {"TVAL_CHAR", "NVAL_NUM"};
	
	//column separator
	public static final String COL_SEPARATOR = "COL_SEPARATOR";

	// String Constants
	public static final String HYPHEN = "-";
	/**
	 * Joins provider, map id and row number in file output, as in "DR1|7|3". Both separators count
	 * toward the 50-character provider id limit, so a longer separator would leave fewer
	 * characters for the source provider.
	 */
	public static final String PIPE_SYMBOL = "|";
	public static final String UNDERSCORE = "_";

	// Other Constants
	public static final String BIOPORTAL = "BioPortal";
	public static final String IQ_12_7 = "IQ_12_7";

	public static final String PROCESSING = "P";
	public static final String COMPLETED = "C";

	public static final String PRINT_COL_LIST = "PRINT_COL_LIST";	
	
	public static final String PARALLEL_PROCESSING_BULK_LOAD_IQ = "PARALLEL_PROCESSING_BULK_LOAD_IQ";
}
