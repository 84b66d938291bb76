package com.cynodex.database;

import com.cynodex.exception.ApplicationException;

/**
 * <p>
 * Interface that offers services defined to make sure code that implements 
 * it performs its operation in a transaction.
 * 
 */
public interface ITransactable {
	
	/**
	 * The work runs against the given dataManager. Both DBException and ApplicationException
	 * propagate to the caller.
	 */
	public boolean transaction (IDataManager dataManager) throws DBException, ApplicationException;

}
