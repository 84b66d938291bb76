package com.cynodex.sync.in;

import com.cynodex.core.FrameworkManager;
import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.InObject;
import com.cynodex.utils.FrameworkHelper;

/**
 * This class stores the messages received from the server in a database
 * table of the framework.
 * 
 */
public class Inbox {

	private static Inbox inbox = null;

	private IDataManager frameworkDataManager = null;

	private Inbox() {

		this.frameworkDataManager = FrameworkManager.getInstance().getDataManager();
	}

	/**
	 * Method to return Inbox Singleton Object. It creates one if it is not
	 * created.
	 *
	 * @return Inbox inbox argument
	 */
	public static Inbox getInstance() {
		if (inbox == null) {
			inbox = new Inbox();
		}
		// After destroy() cleared the manager, the next call fetches it again.
		if (inbox.frameworkDataManager == null)
			inbox.frameworkDataManager = FrameworkManager.getInstance().getDataManager();
		return inbox;
	}

	/**
	 * Method to invoke destroy() of Inbox
	 */
	public static void destroy() {
		if (inbox != null) {
			inbox.frameworkDataManager = null;
			inbox = null;
			Logger.log(Logger.LEVEL_IMPORTANT, Inbox.class.getName(), "destroy",
					"Destroyed");
		} else {
			Logger.log(Logger.LEVEL_IMPORTANT, Inbox.class.getName(), "destroy",
					"Destroy not required. Already null.");
		}
	}

	/**
	 * When a message is received from server, it is added to inbox.
	 * <P>
	 * An entry is made inside the database unless the conversation id is
	 * already present.
	 *
	 * @param inObject
	 *            inObject to be checked
	 * @throws DBException
	 *             DBException
	 * @throws ApplicationException
	 *             ApplicationException
	 */
	public void add(InObject inObject) throws DBException, ApplicationException {
		if (inObject == null) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "add",
					"InObject cannot be null.");
			return;
		}

		String conversationId = inObject.getConversationId();

		// A null InObject is only logged, but a null or empty conversation id throws.
		if (conversationId == null || conversationId.length() <= 0) {
			throw new ApplicationException(getClass().getName(), "add",
					"Conversation Id cannot be empty. Conv Id: " + conversationId);
		}

		String messageType = inObject.getMessageType();

		byte[] message = inObject.getXml();

		if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "add",
					"Conversation Id: " + conversationId);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "add",
					"Message Type: " + messageType);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "add",
					"Message:" + message);
		}

		int presentOrNot = 0;

		// Single quotes are doubled so the id fits inside a SQL string literal, e.g. a'b becomes
		// 'a''b'.
		String whereClause = InObject.CONVERSATION_ID + " = '" + conversationId.replace("'", "''")
				+ "'";

		// With no data manager the count stays 0 and the insert below is skipped, so add does
		// nothing.
		if (frameworkDataManager != null) {
			presentOrNot = frameworkDataManager.count(InObject.TABLE_NAME,
					whereClause);
		}

		// A conversation id already stored is rejected with a DBException and nothing is inserted.
		if (presentOrNot != 0) {

			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "add",
						"Duplicate message from server. Conversation Id: "
								+ conversationId);
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "add",
						"Message:" + message);
			}

			throw new DBException(getClass().getName(), "add",
					"Duplicate conversation id from server");
		} else {

			if (frameworkDataManager != null) {
				frameworkDataManager.insert(inObject);
				Logger.log(
						9,
						getClass().getName(),
						"add",
						"InObject inserted successfully in database, conversation id: "
								+ conversationId + " , LID: "
								+ inObject.getLid());
			}

		}
	}

	/**
	 * Removes the message with the given conversation id from the database
	 * and deletes its inbox file.
	 * 
	 *
	 * @param conversationId
	 *            conversationId argument 
	 * @throws DBException
	 *             DBException
	 */
	public void remove(String conversationId) throws DBException {

		// An empty id is only logged; nothing is deleted and nothing is thrown.
		if (conversationId == null || conversationId.length() <= 0) {
			Logger.log(Logger.LEVEL_ERROR, getClass().getName(), "add",
					"Conversation Id cannot be empty. " + "Conv Id: "
							+ conversationId);
		} else {
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "remove",
						"Conversation Id: " + conversationId);
			}

			String whereClause = InObject.CONVERSATION_ID + " = '"
					+ conversationId.replace("'", "''") + "'";

			if (frameworkDataManager != null) {
				frameworkDataManager.delete(InObject.TABLE_NAME, whereClause);

				// The inbox file is removed after its row, and only when a data manager is
				// present.
				FrameworkHelper.deleteInboxFile(conversationId);

				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "remove",
						"InObject removed successfully from database, conversation id: "
								+ conversationId);
			}
		}
	}

	/**
	 * Deletes all messages of the inbox from the database.
	 * 
	 * @throws DBException
	 *             DBException
	 */
	public void resetAll() throws DBException {

		if (frameworkDataManager != null) {
			frameworkDataManager.delete(InObject.TABLE_NAME);
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "resetAll",
					"Deleted all inobject from database.");
		}
	}

	/**
	 * This method is used to check whether a message is present with a
	 * particular ConnversationId or not.
	 * 
	 *
	 * @param conversationId
	 *            conversationId argument
	 * @return boolean true or false depending upon condition
	 * @throws DBException
	 *             DBException
	 */
	public boolean contains(String conversationId) throws DBException {

		// A null or empty id returns false without querying.
		if(conversationId != null && conversationId.length() > 0) {
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "contains",
					"Conversation Id: " + conversationId);

			String whereClause = InObject.CONVERSATION_ID + " = '" + conversationId.replace("'", "''")
					+ "'";

			int count = 0;

			if (frameworkDataManager != null) {
				count = frameworkDataManager.count(InObject.TABLE_NAME,
						whereClause);
			}

			if (count != 0) {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
						"contains",
						"InObject present in database, conversationId: "
								+ conversationId);
				return true;
			} else {
				Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
						"contains",
						"InObject is not present in database, conversationId: "
								+ conversationId);
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns the next message that was received by the framework from the
	 * server
	 *
	 * @return InObject inobject instance
	 * @throws DBException
	 *             DBException
	 */
	public InObject getNext() throws DBException {
		// All rows are read ordered by TIME_STAMP and only the first is returned.
		String[] orderBy = { "TIME_STAMP" };

		IDataStructure[] dataStructures = null;

		if (frameworkDataManager != null) {
			dataStructures = frameworkDataManager.get(InObject.TABLE_NAME, orderBy, InObject.class);
		}

		if (dataStructures == null || dataStructures.length == 0) {
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(), "getNext",
					"No inobjects in database");
			return null;
		}

		InObject inObject = (InObject) dataStructures[0];

		return inObject;
	}

	/**
	 * This method returns all Inboject stored in application framework
	 *
	 * @return InObject [] InObject array
	 * @throws DBException
	 *             DBException
	 */
	public InObject[] getInObjects() throws DBException {

		IDataStructure[] dataStructuress = null;
		if (frameworkDataManager != null) {
			dataStructuress = frameworkDataManager.get(InObject.TABLE_NAME, InObject.class);
		}
		// An empty or missing result returns null, never an empty array.
		InObject[] inObjects = inObjectArrayCopy(dataStructuress);
		if (inObjects != null && inObjects.length != 0) {
			return inObjects;
		}
		Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
				"getAllInObjects", "No such outobject present in database.");
		return null;
	}

	/**
	 * This method mentions whether any message is present in inbox currently or
	 * not.
	 *
	 * @return boolean true or false
	 * @throws DBException
	 *             DBException
	 */
	public boolean hasAnyInObject() throws DBException {
		int presentOrNot = 0;

		if (frameworkDataManager != null) {
			presentOrNot = frameworkDataManager.count(InObject.TABLE_NAME,null);
		}

		if (presentOrNot != 0) {
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
					"hasAnyInObject", "InObjects present in database");
			return true;
		} else {
			Logger.log(Logger.LEVEL_DEBUG, getClass().getName(),
					"hasAnyInObject", "No inObjects is not present in database");
			return false;
		}
	}

	/**
	 * This method returns count of InObject present in table
	 *
	 * @return int count
	 * @throws DBException
	 *             DBException
	 */
	public int count() throws DBException {
		// With no data manager the count is 0.
		if(frameworkDataManager != null)
			return frameworkDataManager.count(InObject.TABLE_NAME,"");
		return 0;
	}

	/**
	 * Method to convert IDataStructure array into InObject array
	 *
	 * @param data IDataStructure array
	 * @return InObject [] array
	 * @throws DBException
	 *             DBException
	 */
	private InObject[] inObjectArrayCopy(IDataStructure[] data)
			throws DBException {
		if (data == null || data.length == 0)
			return null;

		InObject[] inObjects = new InObject[data.length];

		try {
			// An element that is not an InObject raises ArrayStoreException, which is rethrown as
			// DBException.
			System.arraycopy(data, 0, inObjects, 0, data.length);
		}

		catch (IndexOutOfBoundsException e) {
			Logger.e("inObjectArrayCopy", e);
			throw new DBException(getClass().getName(), "inObjectArrayCopy",
					e.getMessage());
		}

		catch (ArrayStoreException e) {
			Logger.e("inObjectArrayCopy", e);
			throw new DBException(getClass().getName(), "inObjectArrayCopy",
					e.getMessage());
		}

		catch (NullPointerException e) {
			Logger.e("inObjectArrayCopy", e);
			throw new DBException(getClass().getName(), "inObjectArrayCopy",
					e.getMessage());
		}

		return inObjects;
	}
}
