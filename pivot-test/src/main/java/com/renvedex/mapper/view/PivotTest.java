/*
 * Runs a one-off database check. main opens a JDBC connection from settings in view.properties,
 * calls the stored procedure i2b2demodata.obs_fact_data with fixed arguments, then reads
 * OBS_FACT_TEMP row ids above 0 up to 100 and prints each one. getConnection reads the file only
 * when no Properties were set through setViewProps. Errors are printed rather than rethrown.
 */
package com.renvedex.mapper.view;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PivotTest   {
	private static final Logger LOGGER = Logger.getLogger(PivotTest.class);
	
	private static final String VIEW_PROPERTIES           = "view.properties";
	private static final String JDBC_DRIVER               = "JDBC_DRIVER";
	private static final String DB_USER                   = "DB_USER";
	private static final String DB_PASSWORD               = "DB_PASSWORD";
	private static final String JDBC_URL                  = "JDBC_URL"; 

	private Properties viewProps;
	
	public Properties getViewProps() {
		return viewProps;
	}

	public void setViewProps(Properties viewProps) {
		this.viewProps = viewProps;
	}

	public static void main(String args[]) {
		try {
			PivotTest pivotTest = new PivotTest();
			// getConnection returns null on any failure, so prepareCall then throws a
			// NullPointerException, which the generic handler below prints.
			Connection conn =  pivotTest.getConnection();
			
			CallableStatement stmt = conn.prepareCall("{call i2b2demodata.obs_fact_data(?,?)}");
			stmt.setString(1, "jdoe.Discharged4_Obsfact");
			stmt.setInt(2, 1);
			stmt.executeQuery();
			stmt.close();
			
			
			Statement stmt2 = conn.createStatement();
			String sql = "select rowid(OBS_FACT_TEMP) from I2B2DEMODATA.OBS_FACT_TEMP where rowid(OBS_FACT_TEMP) > 0 and rowid(OBS_FACT_TEMP) <= 100";
			ResultSet rs   = stmt2.executeQuery(sql);
			
			while(rs.next() ) {
				String id = rs.getString(1);
				System.out.println("Row id :"+id);
			}
			rs.close();
			stmt2.close();
			conn.close();

			
		
		} catch ( SQLException sqle ) {
			System.out.println( sqle); 
		} catch (Exception e) {
			System.out.println(  e );
		}
		
		
	}
	
	private Connection getConnection() {
		Connection conn = null;
		try {
			// Properties passed in through setViewProps take precedence. Otherwise view.properties
			// is resolved against the working directory.
			if( viewProps == null ) {
				viewProps = new Properties();
				// Try-with-resources closes the stream even when load throws.
				try (FileInputStream in = new FileInputStream( VIEW_PROPERTIES )) {
					viewProps.load( in );
				}
			}
			// Loads the driver class named by JDBC_DRIVER. If that key is missing, forName gets
			// null and the resulting exception lands in the last catch.
			Class.forName( viewProps.getProperty(JDBC_DRIVER) );   			
			conn    = DriverManager.getConnection( viewProps.getProperty(JDBC_URL), viewProps.getProperty(DB_USER), viewProps.getProperty(DB_PASSWORD) );
		} catch( IOException ioe )
		{
			System.out.println( ioe ); LOGGER.error( ioe );
		} catch (ClassNotFoundException cnfe )
		{
			System.out.println( cnfe ); LOGGER.error( cnfe );
		} catch (SQLException sqle) {
			System.out.println( sqle ); LOGGER.error( sqle );
		} catch (Exception e) {
			System.out.println( e ); LOGGER.error( e );
		}
	
		// Still null if any step above failed.
		return conn;
	}

}
