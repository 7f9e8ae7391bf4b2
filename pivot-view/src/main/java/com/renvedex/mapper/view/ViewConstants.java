package com.renvedex.mapper.view;

/**
 * Interface for constants used in the view pivot module.
 */
public interface ViewConstants {

	String VIEW_PROPERTIES = "view.properties";
	String JDBC_DRIVER = "JDBC_DRIVER";
	String DB_USER = "DB_USER";
	String DB_PASSWORD = "DB_PASSWORD";
	String JDBC_URL = "JDBC_URL";

}
