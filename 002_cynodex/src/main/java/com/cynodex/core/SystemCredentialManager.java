package com.cynodex.core;

import com.cynodex.database.DBException;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.model.SystemCredential;

/**
 * The backend system credentials kept in the framework table CLIENT_CREDENTIAL, one row per port.
 */
public class SystemCredentialManager {

	private SystemCredentialManager() {
	}

	public static SystemCredential[] getClientCredentials() throws DBException {
		IDataManager dataManager = FrameworkManager.getInstance().getDataManager();

		IDataStructure[] dataStructures = dataManager.get(SystemCredential.TABLE_NAME, SystemCredential.class);
		if (dataStructures == null) {
			return new SystemCredential[0];
		}

		SystemCredential[] systemCredentials = new SystemCredential[dataStructures.length];
		System.arraycopy(dataStructures, 0, systemCredentials, 0, dataStructures.length);
		return systemCredentials;
	}

	/**
	 * Inserts the credentials of new ports and updates the existing ones (matched by port name).
	 * A system sent without user id or password keeps the ones the user entered.
	 */
	public static void saveOrUpdate(SystemCredential[] systemCredentials) throws DBException {
		if (systemCredentials == null) {
			return;
		}
		IDataManager dataManager = FrameworkManager.getInstance().getDataManager();

		for (SystemCredential systemCredential : systemCredentials) {
			SystemCredential existing = (SystemCredential) dataManager.getBasedOnGID(systemCredential);
			if (existing == null) {
				dataManager.insert(systemCredential);
				continue;
			}
			systemCredential.setLid(existing.getLid());
			if (systemCredential.getUserId() == null) {
				systemCredential.setUserId(existing.getUserId());
			}
			if (systemCredential.getPassword() == null) {
				systemCredential.setPassword(existing.getPassword());
			}
			dataManager.update(systemCredential);
		}
	}
}
