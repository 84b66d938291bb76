package com.cynodex.sync.in;

import java.util.Vector;

/**
 * Implemented to handle BEs that are in conflict with incoming data
 * from the server.
 *
 */
public interface IConflictHandler {

	/**
	 * @param bes Vector containing conflicted <code>ConflictBE</code>
	 */
	public void handleConflict(Vector<ConflictBE> bes);
}
