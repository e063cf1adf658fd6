package com.galnevel.PathAwayPro;

/**
 * Completion callbacks of the database backup, restore and double backup threads (DBFile, PathAwayDB).
 */
public interface PWListener {
	void databaseBackupCompleted(int status);
	void databaseRestoreCompleted(int status);
	void databaseDoubleBackupCompleted(int status, String errorMessage);
}
