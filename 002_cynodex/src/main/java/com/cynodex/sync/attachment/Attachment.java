/*
 * Static helpers for attachment rows and for the files in the attachment folder that PathManager
 * supplies. Rows are read and written through the ApplicationManager data manager, while files are
 * addressed by name inside that folder, so a row's file name links the two. Deleting an item
 * either marks its row or removes it. Cleanup runs in an AsyncTask: it lists the folder, strikes
 * out every name still referenced by an attachment child table, and deletes the rest. Copying puts
 * a file into the folder and saves its new path, and auto-download queues items whose file is
 * absent.
 */
package com.cynodex.sync.attachment;

import android.os.AsyncTask;

import com.cynodex.core.ApplicationManager;
import com.cynodex.core.RuntimeEngine;
import com.cynodex.database.DBException;
import com.cynodex.database.DataStructureTableMapping;
import com.cynodex.database.IDataManager;
import com.cynodex.database.IDataStructure;
import com.cynodex.exception.ApplicationException;
import com.cynodex.logger.Logger;
import com.cynodex.model.AttachmentItem;
import com.cynodex.model.BusinessEntityMeta;
import com.cynodex.model.JSAttachmentItem;
import com.cynodex.model.JSDataStructure;
import com.cynodex.model.StructureMeta;
import com.cynodex.utils.FrameworkHelper;
import com.cynodex.utils.PathManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * 
 * 
 * This class is intended to be used by the App developer who wants 
 * to work with the functionalities that the SDK provides for Attachments
 * 
 *
 * 
 */

public class Attachment
{

	/**
	 * Queues an Attachment for download
	 * 
	 * @param attachment
	 *            AttachmentItem Object
	 * @param priority
	 *            priority with which the download is queued
	 */
	public static void queueForDownload(AttachmentItem attachment, String priority)
	{
		// Delegates to the AttachmentDownloader singleton; the priority is passed on as text, and
		// checkAttachmentAndQueueAutoDownload uses "2".
		AttachmentDownloader.getInstance().queueAttachment(attachment, priority);
	}

	/**
	 * @param attachment
	 * @throws ApplicationException
	 * Mark the attachment for deletion, if the attachment was newly
	 * taken and not uploaded it, then remove and enty from the table.
	 */
	public static void deleteAttachment(AttachmentItem attachment) throws ApplicationException
	{
		if (attachment == null)
		{
			throw new ApplicationException("Attachment", "deleteAttachment", "attachment item provided for deletion is null.");
		}

		// Any status other than SAVED_FOR_UPLOAD keeps the row: it is marked MARKED_FOR_DELETE and
		// saved with GLOBAL object status and NONE sync status. No file is removed in this method.
		if (attachment.getAttachmentStatus() != AttachmentItem.ATTACHMENT_ITEM_STATUS.SAVED_FOR_UPLOAD)
		{
			Logger.log(Logger.LEVEL_IMPORTANT, "Attachment", "deleteAttachment", "marking for deletion and then deleting the file");
			
			// Mark the attachment item for delete
			attachment.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.MARKED_FOR_DELETE);
			
			try
			{
				attachment.setObjectStatus(IDataStructure.OBJECT_STATUS.GLOBAL);
				attachment.setSyncStatus(IDataStructure.SYNC_STATUS.NONE);
				// A DBException from this save is only logged, so the caller sees no error.
				ApplicationManager.getInstance().getDataManager().insertOrUpdateBasedOnGID(attachment);
			}
			catch (DBException e)
			{
				Logger.log(Logger.LEVEL_ERROR, "Attachment", "deleteAttachment" , "DBException while trying to update the attachment item to the status marked for download: " + e.getMessage());
			}
			
		}
		else if (attachment.getAttachmentStatus() == AttachmentItem.ATTACHMENT_ITEM_STATUS.SAVED_FOR_UPLOAD)
		{
			//Delete the local item, it has not been uploaded yet
			Logger.log(Logger.LEVEL_IMPORTANT, "Attachment", "deleteAttachment", "Deleting the item locally");
			try
			{
				// Items still SAVED_FOR_UPLOAD are removed from the table outright; a DBException
				// here is also only logged.
				ApplicationManager.getInstance().getDataManager().delete(attachment);
			}
			catch (DBException e)
			{
				Logger.log(Logger.LEVEL_ERROR, "Attachment", "deleteAttachment" , "DBException while trying to deleting the attachment item with the status as local: " + e.getMessage());
			}
		}
	}

	/**
	 * Decides by building a throwaway instance for structName and testing it against
	 * AttachmentItem. A name with no class mapping returns false, and class-loading or
	 * reflective-creation errors become DBException.
	 */
	public static boolean isAttachmentTable(String structName) throws DBException
	{

		IDataStructure tempDataStructure = null;
		String className = DataStructureTableMapping.getInstance().getClassName(structName);

		Class<IDataManager> classType = null;

		if (className != null)
		{
			try
			{
				classType = (Class<IDataManager>) Class.forName(className);

				if (RuntimeEngine.getInstance().isHTML5Framework())
				{
					// The suffix test runs on the lower-cased name, so "ORDER_ATTACHMENT" and
					// "order_attachment" both match.
					if (structName.toLowerCase().endsWith("_attachment"))
					{
						tempDataStructure = new JSAttachmentItem(structName);
					}
					else
					{
						tempDataStructure = new JSDataStructure(structName, false);
					}
				}
				else
				{
					if (structName.toLowerCase().endsWith("_attachment"))
					{
						tempDataStructure = new AttachmentItem(structName);
					}
					else
					{
						// Creates the mapped class through its no-argument constructor, so a name
						// without the suffix yields true only if that class is an AttachmentItem.
						tempDataStructure = (IDataStructure) Class.forName(classType.getName()).newInstance();
					}
				}
				
				return tempDataStructure instanceof AttachmentItem;
			}
			catch (IllegalAccessException ill_ex)
			{
				Logger.log(Logger.LEVEL_ERROR, "Attachment", "isAttachmentTable", "IllegalAccessException: "+ ill_ex.getMessage());

				throw new DBException(Class.class.getName(), "getDataStructuresFromCursor", "IllegalAccessException caught while deleting attachment item , "+ ill_ex.getMessage());
			}
			catch (InstantiationException inst_ex)
			{
				Logger.log(Logger.LEVEL_ERROR, "Attachment", "isAttachmentTable", "InstantiationException: "+ inst_ex.getMessage());

				throw new DBException(Class.class.getName(), "getDataStructuresFromCursor", "InstantiationException caught while deleting attachment item , "+ inst_ex.getMessage());
			}
			catch (ClassNotFoundException cnf_ex)
			{
				Logger.log(Logger.LEVEL_ERROR, "Attachment", "isAttachmentTable", "ClassNotFoundException: "+ cnf_ex.getMessage());

				throw new DBException(Class.class.getName(), "getDataStructuresFromCursor", "ClassNotFoundException caught while deleting attachment item , "+ cnf_ex.getMessage());
			}
		}
		return false;
	}

	/**
	 * Loads every row of attachmentTableName that matches whereClause and calls delete() on each
	 * one. Every row is cast to AttachmentItem, so any other type throws ClassCastException. If no
	 * row matches, nothing happens.
	 */
	public static void delete(String attachmentTableName, String whereClause) throws DBException
	{
		AttachmentItem attachmentItem = null;
		IDataStructure[] attachmentItems = ApplicationManager.getInstance().getDataManager().get(attachmentTableName, whereClause);
		if (attachmentItems != null && attachmentItems.length > 0)
		{
			for (int i = 0; i < attachmentItems.length; i++)
			{
				attachmentItem = (AttachmentItem) attachmentItems[i];
				attachmentItem.delete();
			}
		}
	}

	public static void cleanUpUnUsedFiles()
	{
		// CleanUpUnusedFiles is a non-static inner class, so an Attachment instance is created
		// just to own it; execute returns at once and the work runs on a background thread.
		CleanUpUnusedFiles loadData = (new Attachment()).new CleanUpUnusedFiles();
		loadData.execute();
	}

	private class CleanUpUnusedFiles extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... url)
		{
			try
			{
				// Any exception that escapes cleanUpAttachments is only logged, and the task
				// returns null either way.
				cleanUpAttachments();
			}
			catch (Exception e)
			{
				Logger.log(Logger.LEVEL_ERROR, this.getClass().getName(), "doInBackground", "Exception caught while cleaning up un used files from the sd card, " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param)
		{

		}
	}
	
	/**
	 * Starts from every file name in the folder, removes each name referenced by a row in an
	 * attachment child table of an attachment-enabled business entity, then deletes what remains.
	 * Example: with a.jpg, b.pdf and c.png on disk and rows naming a.jpg and c.png, only b.pdf is
	 * deleted.
	 */
	private static void cleanUpAttachments()
	{
		try
		{
			Vector<String> files = getAllFilesOnDisk();
			BusinessEntityMeta[] metas = ApplicationManager.getInstance().getBusinessEntitiesMeta();
			if (metas != null && metas.length > 0)
			{
				for (int i = 0; i < metas.length; i++)
				{
					BusinessEntityMeta businessEntityMeta = metas[i];
					boolean attachmentSupported = businessEntityMeta.isAttachmentSupported();
					if (attachmentSupported)
					{
						IDataStructure tempDataStructure = null;
						String beName = businessEntityMeta.getBeName();
						// The class mapped to the entity's header structure decides which child
						// tables get scanned.
						StructureMeta structureMeta = ApplicationManager.getInstance().getHeaderStructureMeta(beName);
						String structName = structureMeta.getStructName();
						String className = DataStructureTableMapping.getInstance().getClassName(structName);
						Class<IDataManager> classType = null;

						if (className != null)
						{
							try
							{
								classType = (Class<IDataManager>) Class.forName(className);
								if (RuntimeEngine.getInstance().isHTML5Framework())
								{

									if (structName.toLowerCase().endsWith("_attachment"))
									{
										tempDataStructure = new JSAttachmentItem(structName);
									}
									else
									{
										tempDataStructure = new JSDataStructure(structName, false);
									}
								}
								else
								{
									if (structName.toLowerCase().endsWith("_attachment"))
									{
										tempDataStructure = new AttachmentItem(structName);
									}
									else
									{
										tempDataStructure = (IDataStructure) Class.forName(classType.getName()).newInstance();
									}
								}
							}
							catch (Exception e)
							{
								Logger.log(Logger.LEVEL_ERROR, "Attachment", "cleanUpAttachments", "Excepton while creating an instance of a class type using Class.forName(className.getName()).newInstance(): " + classType);
								// Returning here skips deleteFiles entirely, so when one entity's
								// structure cannot be created, no file is deleted for any entity.
								return;
							}
							if (tempDataStructure != null)
							{

								String[] tableNames = tempDataStructure.getChildrenTableNames();
								for (int j = 0; j < tableNames.length; j++)
								{
									String tableName = tableNames[j];
									// This check is case-sensitive on the upper-case suffix,
									// unlike the lower-cased suffix test on structure names above.
									if (tableName.endsWith("_ATTACHMENT"))
									{
										IDataStructure[] dataStructures = ApplicationManager.getInstance().getDataManager().get(tableName);
										if (dataStructures != null && dataStructures.length > 0)
										{
											for (int k = 0; k < dataStructures.length; k++)
											{
												// Rows from these tables are cast to AttachmentItem;
												// a row of any other type throws ClassCastException.
												AttachmentItem attachmentItem = (AttachmentItem) dataStructures[k];
												String fileName = attachmentItem.getFileName();
												if (files.contains(fileName))
												{
													// Vector.remove drops only the first match, which is
													// enough because names from one directory listing
													// are unique.
													files.remove(fileName);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Runs only after every entity has been checked; a DBException anywhere above jumps
			// past it, so a database error deletes no files.
			deleteFiles(files);
		}
		catch (DBException e)
		{
			Logger.log(Logger.LEVEL_ERROR, "Attachment", "cleanUpAttachments", "DBException: " + e.getMessage());
		}
	}

	/**
	 * Returns the names, not the paths, of the plain files directly inside the attachment folder;
	 * subfolders and their contents are left out. Returns null when the folder path is unknown,
	 * and an empty Vector when the folder is missing or cannot be listed.
	 */
	private static Vector<String> getAllFilesOnDisk()
	{
		String localPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.ATTACHMENT_FOLDER);

		if (localPath == null)
		{
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "getAllFilesOnDisk", "Cannot get local path to get all attachment files");
			return null;
		}
		Vector<String> files = new Vector<String>();
		File file = new File(localPath);
		if (file.exists())
		{
			File[] listOfFiles = file.listFiles();
			if (listOfFiles != null)
			{
				String fileName = null;
				for (int i = 0; i < listOfFiles.length; i++)
				{
					file = listOfFiles[i];
					if (!file.isDirectory())
					{
						fileName = file.getName();
						files.add(fileName);
					}
				}
			}
		}
		return files;
	}

	/**
	 * Each name is resolved inside the attachment folder; missing files are skipped, and the
	 * result of File.delete is ignored, so a file that cannot be deleted fails without notice.
	 */
	public static void deleteFiles(Vector<String> files)
	{
		String localPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.ATTACHMENT_FOLDER);
		if (localPath == null)
		{
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "deleteFiles", "Cannot get local path to delete attachment folder");
			return;
		}
		File file = new File(localPath);
		if (file.exists())
		{
			for (int i = 0; i < files.size(); i++)
			{
				String fileName = files.elementAt(i);
				file = new File(localPath, fileName);
				if (file.exists())
				{
					file.delete();
				}
			}
		}
	}

	/**
	 * Files go first because File.delete removes a directory only when it is empty; any subfolder
	 * left inside keeps the folder from being deleted.
	 */
	public static void deleteFilesAndFolder()
	{
		Vector<String> filesOnDisk = getAllFilesOnDisk();
		deleteFiles(filesOnDisk);
		deleteAttachmentFolder();
	}

	private static void deleteAttachmentFolder()
	{
		String localPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.ATTACHMENT_FOLDER);
		if (localPath == null)
		{
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "deleteAttachmentFolder", "Cannot get local path to delete attachment folder");
			return;
		}
		File file = new File(localPath);
		if (file.exists())
		{
			file.delete();
		}
	}

	/**
	 * @param items
	 */
	public static boolean copyAllFilesToLocalPath(AttachmentItem[] items)
	{
		boolean allFIlesCopied = true;
		for(int i = 0; i < items.length; i++)
		{
			AttachmentItem attachmentItem = items[i];
			// The copy call sits before && so that it runs for every item; with the flag first,
			// one failure would short-circuit and skip the remaining copies. The result is false
			// if any copy failed, and true for an empty array.
			allFIlesCopied = copyToApplicationLocalPath(attachmentItem) && allFIlesCopied;
		}
		return allFIlesCopied;
	}
	
	/**
	 * @param attachment
	 */
	public static boolean copyToApplicationLocalPath(AttachmentItem attachment)
	{
		// Copies the file at the item's local path into the attachment folder under the item's
		// file name, then saves the item with the new path. Returns false if the folder path is
		// unknown, the copy fails or the save fails; after a failed save the copied file stays on
		// disk.
		String localPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.ATTACHMENT_FOLDER);
		if(localPath == null)
		{
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "copyToApplicationLocalPath", "Cannot get local path to save for attachment file. BE Name: " + attachment.getBEName() + "Lid : " + attachment.getLid());
			return false;
		}
		String path = attachment.getLocalPath();
		String fileName = attachment.getFileName();
		
		File inboxDir = new File(localPath);
		if(!inboxDir.exists())
		{
			inboxDir.mkdirs();
		}
		
		File sourceFile = new File(path);
		File destFile = new File(localPath, fileName);
		// The same absolute path with a non-empty file means the file is already in place, so
		// neither copy nor save happens; an empty file at that path goes on to the copy.
		if(sourceFile.getAbsolutePath().equals(destFile.getAbsolutePath()) && destFile.length() > 0)
		{
		    return true; // already in application's local path
		}
		
		// The parent differs from the attachment folder only when the file name holds path
		// separators; for example, "sub/a.jpg" needs folder/sub.
		File directory = destFile.getParentFile();
		if (directory != null && !directory.exists()) {
			if (!directory.mkdirs()) {
				Logger.log(Logger.LEVEL_ERROR, "Attachment", "copyToApplicationLocalPath", "Cannot create dir " + directory.getAbsolutePath());
				return false;
			}
		}
 
		
		// Both streams close automatically, and data moves in 1024-byte chunks until read returns
		// -1 at end of file.
		try (InputStream fIn = new FileInputStream(sourceFile);
				OutputStream fOut = new FileOutputStream(destFile)) {
			int length = 0;
			byte[] bytes = new byte[1024];
			while((length = fIn.read(bytes))>0){
				fOut.write(bytes, 0, length);
			}
		} 
		catch (FileNotFoundException e) 
		{
			Logger.log(Logger.LEVEL_ERROR, "Attachment", "copyToApplicationLocalPath", "File not found exception while opening files for copy purpose: " + e.getMessage());
			return false;
		} 
		catch (IOException e) 
		{
			Logger.log(Logger.LEVEL_ERROR, "Attachment", "copyToApplicationLocalPath", "IO Exception exception while dealing with file input n out put streams, for copy purpose: " + e.getMessage());
			return false;
		}		
		
		// The item now points at the copy inside the folder, and the save below makes that path
		// persistent.
		attachment.setLocalPath(destFile.getPath());
		try
		{
			ApplicationManager.getInstance().getDataManager().insertOrUpdateBasedOnGID(attachment);
		}
		catch (DBException e)
		{
			Logger.log(Logger.LEVEL_ERROR, "Attachment", "copyToApplicationLocalPath", "DB Exception exception while updating attachment item's local path to the application's local path after copying the file: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * @param itemDataStructure
	 */
	public static void checkAttachmentAndQueueAutoDownload(IDataStructure itemDataStructure)
	{
		// Only AttachmentItem instances are handled. The status reset to DEFAULT happens in memory
		// only and is not saved here.
		if(itemDataStructure instanceof AttachmentItem)
		{
			AttachmentItem attachmentItem = (AttachmentItem)itemDataStructure;
			attachmentItem.setAttachmentStatus(AttachmentItem.ATTACHMENT_ITEM_STATUS.DEFAULT);
			// A download is queued only when auto-download is required and no file with that name
			// is already in the attachment folder.
			if(attachmentItem.isAutoDownloadRequired() && !checkIfFileExists(attachmentItem.getFileName()))
			{
				queueForDownload((AttachmentItem)itemDataStructure, "2");
			}
		}
	}
	
	/**
	 * Returns false when the folder path is unknown, the folder is missing, or the file is not in
	 * it.
	 */
	private static boolean checkIfFileExists(String fileName)
	{
		String localPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.ATTACHMENT_FOLDER);
		if (localPath == null)
		{
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "checkIfFileExists", "Cannot get local path to check for attachment file. File Name :" + fileName);
			return false;
		}
		File file = new File(localPath);
		if (file.exists())
		{
			file = new File(localPath, fileName);
			if (file.exists())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Renames inside the attachment folder and returns the new full path, even when the source
	 * file is missing or renameTo fails; when the folder path is unknown it returns fileName
	 * unchanged, which is a name rather than a path.
	 */
	public static String renameFile(String fileName, String fileNameToBeSavedAs)
	{
		String localPath = PathManager.getInstance().getDirectoryPathFor(PathManager.PATH_TYPE.ATTACHMENT_FOLDER);
		if (localPath == null)
		{
			Logger.log(Logger.LEVEL_ERROR, FrameworkHelper.class.getName(), "renameFile", "Cannot get local path to rename attachment files");
			return fileName;
		}
		File file = new File(localPath, fileName);
		File newFile = new File(localPath, fileNameToBeSavedAs);
		if (file.exists())
		{
			file.renameTo(newFile);
		}
		
		return newFile.getPath();
	}

	/**
	 * Builds a file name prefixed with the UID without changing the item. With uid U1: "photo.jpg"
	 * gives "U1_photo.jpg", "U1_photo.jpg" stays as it is, "notes" gives "U1_notes.", a null name
	 * gives "U1.", and "a.b.c", split at its last dot, gives "U1_a.b.c".
	 */
	public static String setFileNameWithUid(AttachmentItem attachmentItem) {
		String attachmentFileName = attachmentItem.getFileName();
		String uid = attachmentItem.getUid();
		String fileName = null;
		String fileExtension = null;
		String fileNameToBeSavedAs = null;
		if(attachmentFileName == null)
		{
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
			{
				Logger.log(Logger.LEVEL_DEBUG, "Attachment", "setFileNameWithUid", "File name is empty. Saving the file only with the UID");
			}
			attachmentFileName = "";
			fileName = uid;
			fileExtension = "";
		}
		else if(attachmentFileName.lastIndexOf(".") == -1)
		{
			fileName = attachmentFileName;
			fileExtension = "";
			if (Logger.getDefaultLogLevel() == Logger.LEVEL_DEBUG)
			{
				Logger.log(Logger.LEVEL_DEBUG, "Attachment", "setFileNameWithUid", "File name has no extension in it's name. Saving the file without ext name");
			}
		}
		else
		{
			fileName = attachmentFileName.substring(0, attachmentFileName.lastIndexOf("."));
			fileExtension = attachmentFileName.substring(attachmentFileName.lastIndexOf(".") + 1);
		}
		
		// The prefix test looks only at the base name, so a name that already starts with the UID
		// is not prefixed twice.
		if(!fileName.startsWith(uid))
		{
			fileNameToBeSavedAs = uid + "_" + fileName + "." + fileExtension;
		}
		else
		{
			fileNameToBeSavedAs = fileName + "." + fileExtension;
		}
		
		
		return fileNameToBeSavedAs;
	}
}
