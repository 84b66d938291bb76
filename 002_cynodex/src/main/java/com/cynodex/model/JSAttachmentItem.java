/*
 * Adds nothing to AttachmentItem; it only forwards the table name and any DBException.
 */
package com.cynodex.model;

import com.cynodex.database.DBException;

public class JSAttachmentItem extends AttachmentItem {

	public JSAttachmentItem(String tableName) throws DBException {
		super(tableName);
	}

}
