/*
 * Process-wide registry from a table name to the name of the class that represents its rows;
 * getInstance creates the single instance on first use, add replaces any earlier entry for the
 * same table, and getClassName returns null for an unregistered table.
 */
package com.cynodex.database;

import java.util.Hashtable;

public class DataStructureTableMapping {
	private static DataStructureTableMapping tableClassMapping = null;
	private Hashtable<String, String> tableClasses = null;
	
	private DataStructureTableMapping(){
		tableClasses = new Hashtable<String, String>();
	}
	
	public static DataStructureTableMapping getInstance(){
		if(tableClassMapping == null){
			tableClassMapping = new DataStructureTableMapping();
		}
		
		return tableClassMapping;
	}
	
	public void add(String tableName, String className){
		tableClasses.put(tableName, className);
	}
	
	public String getClassName(String tableName){
		return tableClasses.get(tableName);
	}
}
