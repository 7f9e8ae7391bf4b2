/*
 * Pivots a database view into a caret-separated text file in the user's home directory, with one
 * line per encounter and one column per concept. main connects using properties from the
 * classpath, then calls buildConceptList, whose result sets the header and every row's column
 * order. It then keeps one page of 100 encounter numbers and passes them to processEncounters,
 * which queries each encounter separately. The instance fields carry the view name, page number,
 * properties and concept list between these steps.
 */
package com.renvedex.mapper.view;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This utility class is used to pivot the data in a database view, writing one row per encounter and one column per
 * concept to a text file in the user's home directory.
 */
public class PivotView {

	private static final Logger LOGGER = Logger.getLogger(PivotView.class);

	private static final String COL_SEPARATOR = "^";
	private static final String UNDERSCORE = "_";
	/**
	 * Starting value for every column, so a concept an encounter never recorded prints as nothing
	 * between two separators.
	 */
	private static final String EMPTY_STRING = "";

	private String viewName; // View to be pivoted

	private Properties viewProps;

	/**
	 * Filled by buildConceptList; a concept that occurs more than once within some encounter
	 * appears only as numbered entries such as X_1 and X_2, never as plain X.
	 */
	private List<String> conceptList; // List of distinct concepts ever recorded for all the patients

	/**
	 * One-based; page n covers the nth block of 100 encounters in ascending encounter order.
	 */
	private int pageNum;

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public Properties getViewProps() {
		return viewProps;
	}

	public void setViewProps(Properties viewProps) {
		this.viewProps = viewProps;
	}

	public List<String> getConceptList() {
		return conceptList;
	}

	public void setConceptList(List<String> conceptList) {
		this.conceptList = conceptList;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	/**
	 * Needs exactly two arguments, the view name and the page number; otherwise it logs an error
	 * and writes no file. Failures, including a page number that does not parse, reach the outer
	 * catch and are only logged.
	 */
	public static void main(String[] args) {
		PivotView pivotView = new PivotView();

		try {
			if (args == null || args.length != 2) {
				LOGGER.error("Input view name and page number as first and second paramters respectively..");
			} else {
				LOGGER.info("View name supplied is " + "\"" + args[0] + "\"");
				LOGGER.info("Page number supplied is " + args[1]);
				pivotView.setViewName(args[0]);
				pivotView.setPageNum(Integer.parseInt(args[1]));

				Connection conn = pivotView.getConnection();
				pivotView.buildConceptList(conn);

				// Open the output file
				String fileName = System.getProperty("user.home") + System.getProperty("file.separator")
						+ pivotView.getViewName().substring(pivotView.getViewName().indexOf(".") + 1) + UNDERSCORE + pivotView.getPageNum()
						+ ".txt";
				// The file name uses the view name after its first dot, so view s.obs with page 2
				// gives obs_2.txt. With no dot, indexOf returns -1 and the whole name is kept.
				File outputFile = new File(fileName);
				PrintWriter outputStream = new PrintWriter(new BufferedWriter(new FileWriter(outputFile)));

				// Write the header to the output file
				String conceptStr = "ENCOUNTER_NUM";
				// The header follows conceptList order, and processEncounters writes values in
				// that same order, so each value lines up with its header.
				Iterator<String> conceptItr = pivotView.getConceptList().iterator();
				while (conceptItr.hasNext()) {
					conceptStr = conceptStr + COL_SEPARATOR + conceptItr.next();
				}
				outputStream.println(conceptStr);

				Statement stmt = conn.createStatement();
				String sql = "select distinct encounter_num from " + pivotView.getViewName() + " order by encounter_num asc";
				ResultSet rs = stmt.executeQuery(sql);
				List<Integer> encounterNumList = new ArrayList<Integer>();
				// Keep only the encounters on the requested page of 100
				int i = 1;
				while (rs.next()) {
					// Every distinct encounter is read, but only positions in the page's range are
					// kept. Page 3 keeps positions 201 to 300, and a page of 0 or less keeps none.
					if (i > ((pivotView.getPageNum() - 1) * 100) && i <= (pivotView.getPageNum() * 100)) {
						encounterNumList.add(rs.getInt(1));
					}
					i++;
				}

				// A page past the last encounter leaves the list empty, so the file holds only the
				// header line.
				if (encounterNumList.size() > 0) {
					pivotView.processEncounters(encounterNumList, conn, outputStream);
				}
				rs.close();
				stmt.close();
				conn.close();

				if (outputStream != null) {
					outputStream.flush();
					outputStream.close();
				}
				LOGGER.info("Pivot file " + fileName + " generated..");
			}
		} catch (Exception e) {
			LOGGER.error(e);
		}

	}

	/**
	 * Loads view.properties only when setViewProps has not supplied properties, loads the driver
	 * class by name and connects. Every failure is logged and null is returned, so main's next use
	 * of the connection throws into its own catch.
	 */
	private Connection getConnection() {
		Connection conn = null;
		try {
			if (viewProps == null) {
				viewProps = new Properties();
				try (InputStream in = ClassLoader.getSystemResourceAsStream(ViewConstants.VIEW_PROPERTIES)) {
					viewProps.load(in);
				}
			}
			Class.forName(viewProps.getProperty(ViewConstants.JDBC_DRIVER));
			conn = DriverManager.getConnection(viewProps.getProperty(ViewConstants.JDBC_URL), viewProps.getProperty(ViewConstants.DB_USER),
					viewProps.getProperty(ViewConstants.DB_PASSWORD));
		} catch (IOException ioe) {
			LOGGER.error(ioe);
		} catch (ClassNotFoundException cnfe) {
			LOGGER.error(cnfe);
		} catch (SQLException sqle) {
			LOGGER.error(sqle);
		} catch (Exception e) {
			LOGGER.error(e);
		}
		return conn;
	}

	/**
	 * Runs one query per encounter and fills a map whose keys are exactly the conceptList columns.
	 * buildConceptList must have run first.
	 */
	private void processEncounters(List<Integer> encounterNumList, Connection conn, PrintWriter outputStream) throws SQLException {
		Iterator<Integer> encounterNumItr = encounterNumList.iterator();
		while (encounterNumItr.hasNext()) {
			Map<String, String> conceptMap = new HashMap<String, String>();
			// Columns already given a value in this encounter; a null or empty value fills its column too.
			Set<String> filledColumns = new HashSet<String>();
			Iterator<String> conceptItr = getConceptList().iterator();
			while (conceptItr.hasNext()) {
				conceptMap.put(conceptItr.next(), EMPTY_STRING);
			}
			int encounterNum = encounterNumItr.next();
			Statement stmt = conn.createStatement();
			String sql = "select concept_cd, tval_char from  " + getViewName() + " where encounter_num =" + encounterNum;
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String conceptCd = rs.getString(1);
				String tvalChar = rs.getString(2);
				// Only the first row of a concept that has a plain column fills that column. For X
				// with columns X_1 and X_2, the first X row fails the containsKey check and loops
				// to X_1, and the second row loops on to X_2.
				if (conceptMap.containsKey(conceptCd) && filledColumns.add(conceptCd)) {
					conceptMap.put(conceptCd, tvalChar);
				} else {
					// Repeated concept: fill the first free numbered column
					int i = 1;
					// Stops only on a free numbered column, so it depends on buildConceptList
					// having made as many numbered columns as this encounter has rows for the
					// concept.
					while (true) {
						String newConceptCd = conceptCd + UNDERSCORE + i;
						if (conceptMap.containsKey(newConceptCd) && filledColumns.add(newConceptCd)) {
							conceptMap.put(newConceptCd, tvalChar);
							break;
						}
						i++;
					}
				}
			}
			String outputStr = String.valueOf(encounterNum);
			Iterator<String> conceptItr2 = getConceptList().iterator();
			while (conceptItr2.hasNext()) {
				// String concatenation prints a null tval_char as the text null, while an
				// unrecorded concept prints as an empty field.
				outputStr = outputStr + COL_SEPARATOR + conceptMap.get(conceptItr2.next());
			}
			outputStream.println(outputStr);
			rs.close();
			stmt.close();
		}
	}

	/**
	 * The inner query counts rows for each encounter and concept, and the outer query keeps each
	 * concept's largest count. A concept seen at most once in any encounter gets one plain column;
	 * one seen three times in some encounter gets X_1, X_2 and X_3.
	 */
	private void buildConceptList(Connection conn) throws SQLException {
		Statement stmt = conn.createStatement();
		String sql = "select concept_cd, max(\"concept_count\") from "
				+ "(select encounter_num, concept_cd, count(*) as \"concept_count\" from " + getViewName()
				+ " group by encounter_num, concept_cd) a " + "group by concept_cd order by concept_cd";
		ResultSet rs = stmt.executeQuery(sql);

		List<String> conceptList = new ArrayList<String>();

		while (rs.next()) {
			String conceptCode = rs.getString(1);
			int conceptCount = rs.getInt(2);
			if (conceptCount == 1) {
				conceptList.add(conceptCode);
			} else {
				for (int index = 1; index <= conceptCount; index++) {
					conceptList.add(conceptCode + UNDERSCORE + index);
				}
			}
		}
		// An empty view is only logged, and main still writes a header holding just ENCOUNTER_NUM.
		if (conceptList.size() == 0) {
			LOGGER.error("No records found in the specified view..");
		}
		setConceptList(conceptList);
		rs.close();
		stmt.close();
	}

}
