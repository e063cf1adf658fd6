/*
 * Copies, backs up, restores and sets aside a database file. The backup and restore entry points
 * start a thread that runs backupDatabaseInline or restoreDatabaseInline and pass that result to
 * the PWListener set by addListener, while the caller gets 0 at once. Both inline methods copy
 * into a .tmp file with copyDatabase and rename it into place only after the copy succeeds.
 * Backups also rotate older copies and delete the oldest match found by getBackup once there are
 * too many. The instance fields gDateStampFileName, lastErrorMessage and fileSearchCount carry
 * state between these calls.
 */
package com.galnevel.PathAwayPro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DBFile {


	/**
	 * When true, backupDatabaseInline puts today's date string between the backup name and its
	 * extension. It is set by the public backup overloads and cleared by restores.
	 */
	boolean gDateStampFileName = false;
	/**
	 * Pruning deletes one oldest match per backup run, and only when getBackup counted more than
	 * this many .bak or .bak1 files.
	 */
	int MAX_BACKUPS = 40;
	private PWListener callbackListener = null;
    /**
     * Set from caught exceptions and never cleared on success, so it can hold a message from an
     * earlier call.
     */
    public String lastErrorMessage = "";
    public int lastErrorCode = 0;
    /**
     * Written by getBackup and read right after it by backupDatabaseInline.
     */
    int fileSearchCount = 0;

	public void addListener(PWListener listener){	this.callbackListener = listener;  }

	//copies a database file, reporting the progress while copying
	public int copyDatabase(String fromFileName, String toFileName) {
	    int retval = 0;
	    BufferedInputStream bis;
	    FileInputStream fis;

		try {
			int lBkupChunk = 0;
			int bytes_read = 0;
			File inFile = new File(fromFileName);

			// Used only to turn bytes copied into a percentage.
			long totalBytes = inFile.length();

			// Open file for reading.
			fis = new FileInputStream(fromFileName);
			bis = new BufferedInputStream(fis);

			// Open file for writing.
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(toFileName);
			} catch (IOException e) {
				// Closes the input before rethrowing so that the outer catch does not leave it
				// open.
				bis.close();
				throw e;
			}
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			// Read data from file until error or end-of-file.
			long bytesRead = 0;
			byte[] buff = new byte[32768];


			// This is one percent of the file size, so for a 1,000,000-byte file progress is due
			// every 10,000 bytes; with a 32 KB buffer that means after every read. For files under
			// 100 bytes it is 0, so every read reports.
			int progressChunk = (int)(totalBytes / 100);

			try {
				while ((bytes_read = bis.read(buff)) > 0) {		// '<=0' indicates end of file
					bos.write(buff,0,bytes_read);
					bytesRead += bytes_read;
					lBkupChunk += bytes_read;
					if (lBkupChunk >= progressChunk) {
						lBkupChunk = 0;
						// The percentage is computed in long before the cast; for example, 500,000
						// of 1,000,000 bytes gives 50.
						PathAwayApp.setProgress((int)(bytesRead * 100 / totalBytes));
					}
				}

				bos.flush();
				bos.close();
			}
			catch (IOException e) {
				Globals.LogException(Config.TAG, "CopyDatabase error: " + toFileName + " ", e);
				lastErrorMessage = e.getMessage();
				// Closing flushes and may throw; that error is swallowed so the input still closes
				// and the original exception propagates.
				try { bos.close(); } catch (IOException e2) {}
				bis.close();
				throw e;
			}
			bis.close();
			retval = 0;

		} catch (IOException e) {
			Globals.LogException(Config.TAG, "CopyDatabase error: " + toFileName + " ", e);
			lastErrorMessage = e.getMessage();
			retval = -1;
		}

		if (retval != 0) {
			try {
				File outFile = new File(toFileName);
				// The output is deleted when opening, copying or closing the files fails.
				outFile.delete();	//delete partially copied file
			} catch (Exception e1) {}	//mask any errors, since this is just cleanup
		}

		return retval;
	}






	/**
	 * The first argument is the source database path, and the result of the threaded backup
	 * reaches databaseBackupCompleted only if a listener is set.
	 */
	int backupDatabase(final String toFileName, final String toDirName, final String fileName, final String baktype) {
		new Thread() {
			public void run() {
				int retval = backupDatabaseInline( toFileName,  toDirName, fileName, baktype);
				if(callbackListener != null) {
					callbackListener.databaseBackupCompleted( retval);
				}
			}
		}.start();
		return 0;
	}


	/**
	 * Backs up the live database into toDirName under its own name plus .bak. The listener
	 * receives -1 for any negative result, otherwise 0, together with lastErrorMessage.
	 */
	public int doubleBackupDatabase( final String toDirName) {
		new Thread() {
			public void run() {
				String DBFileName = PathAwayDB.getDatabaseName();
				int retval = backupDatabaseInline(PathAwayDB.getDatabaseFullName(), toDirName, DBFileName, ".bak");
			    if(callbackListener != null) {
			    	callbackListener.databaseDoubleBackupCompleted( retval < 0 ? -1 : 0 ,lastErrorMessage);
			    }
	    }}.start();
		return 0;
	}


	//for external calls, the backup itself runs on its own thread
	public int backupDatabase(String toFileName, boolean dateStampName) {
		// The flag stays set for later backups; the (massdir, fileName) overload does not reset
		// it, so it inherits the last setting.
		gDateStampFileName = dateStampName;
		String massdir = Globals.getMassDir();
		return backupDatabase(PathAwayDB.getDatabaseFullName(), massdir, toFileName, ".bak");
	}
	public int backupDatabase(String toFileName) {
		gDateStampFileName = false;

		String massdir = Globals.getMassDir();
		return backupDatabase(PathAwayDB.getDatabaseFullName(), massdir, toFileName, ".bak");
	}
	/**
	 * Here massdir is the backup directory supplied by the caller, whereas the other overloads use
	 * Globals.getMassDir().
	 */
	public int backupDatabase(String massdir, String fileName) {
		return backupDatabase(PathAwayDB.getDatabaseFullName(), massdir, fileName, ".bak"); // out filename + name + baktype
	}


	//copies the backup over the database, keeping the replaced database as a .bak file
	public int restoreDatabaseInline(String massdir, String fileName, String DBDir, String DBFileName) {
		gDateStampFileName = false;
		String dbPathFileName = DBDir + DBFileName;
		File dbFile = new File(dbPathFileName);
		// Copying into a .tmp beside the database first means a failed copy leaves the current
		// database in place.
		String tmpPathName = DBDir + DBFileName + ".tmp";
		File tmpFile = new File(tmpPathName);
		String fromPathFileName = massdir + fileName;

		// A leftover .tmp from an earlier run is removed before copying; a failed delete is only
		// logged.
		if (tmpFile.exists()) {
			try {
				Globals.LogD(Config.TAG, "RestoreDatabase Deleting: " + tmpPathName);
				tmpFile.delete();
			} catch (Exception e) {
				Globals.LogException(Config.TAG, "RestoreDatabase Failed to delete " + tmpPathName + ": ", e);
			}
		}

		Globals.Log(Config.TAG, "RestoreDatabase copying " + fromPathFileName + " to " + tmpPathName);
		// copyDatabase returns 0 or -1, and -1 is passed straight back to the caller.
		int retval = copyDatabase(fromPathFileName, tmpPathName);
		if (retval == 0) {
			Globals.Log(Config.TAG, "DBFile RestoreDatabase Finished copying " + fromPathFileName + " to " + tmpPathName);
			if (dbFile.exists()) {
				String oldBackup = DBDir + DBFileName + ".bak";
				File oldBackupFile = new File(oldBackup);
				try {
					if (oldBackupFile.exists()) {
						Globals.Log(Config.TAG, "RestoreDatabase deleting old backup " + oldBackup);
						oldBackupFile.delete();
					}
				} catch (Exception e) {
					Globals.LogException(Config.TAG, "RestoreDatabase Failed to delete " + oldBackup + ": ", e);
					lastErrorMessage = e.getMessage();
				}
				Globals.Log(Config.TAG, "RestoreDatabase rename " + dbPathFileName + " to " + oldBackup);
				dbFile.renameTo(oldBackupFile);
			}
			try {
				Globals.Log(Config.TAG, "RestoreDatabase rename " + tmpPathName + " to " + dbPathFileName);
				// renameTo reports failure by returning false, so it is turned into an exception
				// to produce -2.
				if (!tmpFile.renameTo(dbFile)) throw new IOException("Rename failed");
			} catch (Exception e) {
				Globals.LogException(Config.TAG, "RestoreDatabase Failed to rename " + tmpPathName + " to " + dbPathFileName + " ", e);
				lastErrorMessage = e.getMessage();
				retval = -2;
			}
		} else {
			Globals.Log(Config.TAG, "RestoreDatabase ERROR copying " + fromPathFileName + " to " + tmpPathName);
		}
		return retval;
	}


	/**
	 * The listener's databaseRestoreCompleted receives 0 on success, -1 if the copy failed, or -2
	 * if the final rename failed.
	 */
	public int restoreDatabase(final String massdir, final String fileName, final String DBDir, final String DBFileName) {
		gDateStampFileName = false;

			new Thread() {
				public void run() {
					int retval = restoreDatabaseInline( massdir,  fileName,  DBDir,  DBFileName);
					if(callbackListener != null) {
						callbackListener.databaseRestoreCompleted( retval);
					}
				}
		}.start();
		return 0;
	}

    /**
     * finds the oldest or newest backup file in the directory that matches the requested basename,
     * and counts the matching backups in fileSearchCount
     * @param path directory to search
     * @param filename basename of the backups
     * @param findOldest true to find the oldest backup, false to find the newest
     * @return the matching file, or null if none
     */
    File getBackup(String path, String filename, boolean findOldest) {
    	// The count is reset on each call so that it covers only this search.
    	fileSearchCount = 0;
    	File[] files = new File(path).listFiles();
    	File foundFile = null;
    	// listFiles returns null when the path is not a readable directory; in that case the count
    	// stays 0.
    	if (files == null) {
    		return null;
    	}
    	long foundTime = 0;
    	for (File file: files) {
    		if ((file.canRead()) && (file.isDirectory() == false)) {
    			String blenfilename = file.getName();
    			// Matching by prefix also counts dated and numbered copies such as name.3.bak, and
    			// any other file whose name starts with the same text.
    			if ((blenfilename.startsWith(filename)) && ((blenfilename.endsWith(".bak")) || (blenfilename.endsWith(".bak1")))) {
    				fileSearchCount++;

    				long lastModified = file.lastModified();
    				if (findOldest) {
    					// A foundTime of 0 means nothing has been chosen yet, so the first match
    					// is taken and each later file with an earlier time replaces it.
    					if ((lastModified < foundTime) || (foundTime == 0)) {
    						foundFile = file;
    						foundTime = lastModified;
    					}
    				} else {
    					// Starting from 0, any match with a positive time is taken, and each later
    					// file with a newer time replaces it.
    					if (lastModified > foundTime) {
    						foundFile = file;
    						foundTime = lastModified;
    					}
    				}
    			}
    		}
    	}
        return foundFile;
    }


	//renames backup number-1 (or the plain .bak for number 1) to backup number
	private int shiftDatabaseBackup(String pathName, int number) {
		File OrigFile;
		boolean bRet = false;
		String fileName = "";

		// For pathName "X", number 3 renames X.2.bak to X.3.bak, and number 1 renames X.bak to
		// X.1.bak. An existing target is deleted first so that it cannot block the rename.
		if (number > 1) {
			fileName = pathName +"."+ (number-1)+ ".bak";
		} else {
			fileName = pathName + ".bak";
		}
		OrigFile = new File(fileName);
		try {
			String renamedFileName = pathName +"."+ number + ".bak";
			File DupFile = new File(renamedFileName);
			if (OrigFile.exists()) {
				Globals.Log(Config.TAG, "BackupDatabaseInline renaming old backup " + fileName);
				OrigFile.lastModified();
				if (DupFile.exists()) {
					Globals.Log(Config.TAG, "BackupDatabaseInline renaming dated backup " + fileName);
					DupFile.delete();
				}
				OrigFile.renameTo(DupFile);
				bRet = true;
			}
		} catch (Exception e) {
			Globals.LogException(Config.TAG, "BackupDatabaseInline Failed to rename " + fileName + ": ", e);
		}

		// Returns 1 if a source file existed, otherwise 0; backupDatabaseInline ignores this
		// value.
		return bRet? 1: 0;
	}

	//************************************************************************************************
	// *** BACKUP DATABASE ***
	//************************************************************************************************

	public int backupDatabaseInline(final String fromDbPathFileName, String rootBackupDir, String dbBackupName, String workbakExt) {
			// Stays -1 unless the copy runs, and then takes its result.
			int rtn = -1;

			try {

		        if (workbakExt == null) workbakExt="";

							// The same date string is used for the dated backup name and to
							// compare against the last-modified date of the existing backup.
							String todayTM = Globals.getDateStr();
							File lastBackupFile = null;

							String backupPathFileName = "";

							if (gDateStampFileName) {
								//gDateStampFileName appends today's date to the backup name
								backupPathFileName = rootBackupDir + dbBackupName +"."+ todayTM + workbakExt;
								lastBackupFile = new File(backupPathFileName);
							} else {
								backupPathFileName = rootBackupDir + dbBackupName + workbakExt;
		    					lastBackupFile = new File(backupPathFileName);

		    					//keep a backup from an earlier day under a name dated with its last modified date
		    					if ((Globals.isCrawfisherPRO()) && (lastBackupFile.exists())) {
		    						long lastModifiedTM = lastBackupFile.lastModified();
		    						String lastModifiedTMStr = Globals.getDateStr(lastModifiedTM);
		    						if (lastModifiedTMStr.equals(todayTM) == false) {

		    							String altbakBackupPathFileName = rootBackupDir + dbBackupName + "." + lastModifiedTMStr + ".bak";

		    							File targetFile = new File(altbakBackupPathFileName);
		    							if (targetFile.exists()) {
		    								Globals.Log(Config.TAG, "BackupDatabaseInline renaming dated backup " + altbakBackupPathFileName);
		    								targetFile.delete();
		    							}
		    							lastBackupFile.renameTo(targetFile);
		    						}
		    					}
							}


						String tmpPathName = rootBackupDir + dbBackupName + ".tmp";
						File tmpFile = new File(tmpPathName);

						// mkdirs creates any missing parent directories. Failure throws, and the
						// outer catch turns that into -1.
						File outputDirectory = lastBackupFile.getParentFile();
	 			if ((!outputDirectory.exists()) && (!outputDirectory.mkdirs())) {		// creates a folder for the dir and parents
	 				throw new IllegalStateException("Couldn't create backup folder: " + outputDirectory);
	 			}


						if (tmpFile.exists()) {
							try {
								Globals.Log(Config.TAG, "DBFile BackupDatabaseInline Deleting: " + tmpPathName);
								tmpFile.delete();
							} catch (Exception e) {
								Globals.LogException(Config.TAG, "DBFile BackupDatabaseInline Failed to delete " + tmpPathName + ": ", e);
							}
								//not critical if it can't be deleted, it's only a temp file and will be overwritten
						}

						Globals.Log(Config.TAG, "DBFile BackupDatabaseInline copying " + fromDbPathFileName + " to " + tmpPathName);


						int retval2 = copyDatabase(fromDbPathFileName, tmpPathName);
						rtn = retval2;
						if (retval2 == 0) {
							Globals.Log(Config.TAG, "DBFile BackupDatabaseInline Finished copying " + fromDbPathFileName + " to " + tmpPathName);

								//now move the last backup out of the way and rename tmp to the backup name
							if (lastBackupFile.exists()) {					//file.exists is faster than length
	        					if (Globals.isCrawfisherPRO()) {
									// Counting down moves .4.bak to .5.bak before .3.bak to
									// .4.bak, so no numbered copy is overwritten before it has
									// moved. At i=1 name.bak becomes name.1.bak, so when
									// workbakExt is ".bak" the delete below finds nothing.
									for (int i = 5;i >= 1;i--) {		// shift the oldest backups first
			        					shiftDatabaseBackup(rootBackupDir + dbBackupName, i);
								    }

									if (lastBackupFile.exists())
										lastBackupFile.delete();
	        					} else {
										// When workbakExt is ".bak" this is the same file as
										// lastBackupFile. It is therefore deleted, the rename has
										// nothing to move, and the new copy replaces it.
										String PrevBackup = rootBackupDir + dbBackupName + ".bak";
										File PrevBackupFile = new File(PrevBackup);
									  if (PrevBackupFile.exists()) {
										Globals.Log(Config.TAG, "BackupDatabaseInline renaming bak backup " + PrevBackup);
										PrevBackupFile.delete();
									  }
										lastBackupFile.renameTo(PrevBackupFile);
	        					}
							}

							try {
								Globals.Log(Config.TAG, "BackupDatabaseInline rename " + tmpPathName + " to " + backupPathFileName);
								// A false result from renameTo is turned into an exception so the
								// backup returns -1.
								if (!tmpFile.renameTo(lastBackupFile)) throw new IOException("Rename failed");

							} catch (Exception e) {
								Globals.LogException(Config.TAG, "BackupDatabaseInline Failed to rename " + tmpPathName + " to " + backupPathFileName + " ", e);
								rtn = -1;
							}
						}

						//delete the oldest backup once there are too many
						File oldestFile = getBackup(rootBackupDir, dbBackupName, true);
						if ((oldestFile != null) && (fileSearchCount > MAX_BACKUPS)) {
							try {
								oldestFile.delete();
							} catch (Exception e) {
								Globals.LogException(Config.TAG, "BackupDatabaseInline Failed to delete Old Backup in " + rootBackupDir, e);
							}
						}


			} catch (Exception e) {
				// Any exception, including a failure to create the folder, ends the backup with
				// -1.
				rtn = -1;
				Globals.LogException(Config.TAG, "DBFIle BackupDatabaseInline Failed: ", e);
			}

			return rtn;
	}

	//save the corrupted database to <filename>.BAD<n>.db
	public void saveCorruptedDB(String filename)
	{
	    File badfile = null;

		int i=0;
			String diffFname = null;

			// loop until we find a name that is unique
			// (but don't loop more than 99 times)
			while (i < 99)
			{
				// Tries filename.BAD1.db through filename.BAD99.db and keeps the first name that
				// does not exist.
				diffFname = filename + ".BAD" + Integer.toString(i + 1) + ".db";
				badfile = new File(diffFname);
				if (!badfile.exists())
					break;
				i++;
			}

			// If all 99 names exist, i reaches 99 and the fixed name filename.BAD.db is used
			// instead. After a successful copy the original is renamed onto that same name, so
			// where the rename succeeds nothing remains at the original path.
			if (copyDatabase(filename, i >= 99 ? filename + ".BAD.db" : diffFname) == 0) {
				File oldfile = new File(filename);
				oldfile.renameTo(i >= 99 ? new File(filename + ".BAD.db") : badfile);
			}

	}
}
