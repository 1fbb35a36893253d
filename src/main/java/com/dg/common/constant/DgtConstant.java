package com.dg.common.constant;

/**
 * Constants
 */
public interface DgtConstant {
    
    public static final String DAYS_DELIM = ", ";
    
    public static final String LOG_DGT_DEBUG = "DGT DEBUG: ";
    
    public static final String TAG_DELIM = "|¬";
    
    public static final String CHANNEL_ID_BGROUND_ACTIVITIES = "my_channel_bg_activities";
    public static final String CHANNEL_ID_NOTIFICATION = "dgt_channel_reminders";

    //------------Constants for Folder structure creation--------------------
    
    public static final String FOLDER_NAME = "/DGT/";
    /** Folder name used for the synchronization file processing*/
    public static final String FOLDER_SYNC = FOLDER_NAME+"sync/";
    /** Folder name used for the backup created by user*/
    public static final String FOLDER_BACKUP = "backup";
    /** Folder name used for the backup created by user with slashes*/
    public static final String FOLDER_BACKUP_WITH_SLASH = "/"+FOLDER_BACKUP+"/";
    /** Folder name used for the temp files processing*/
    public static final String FOLDER_TEMP = "/TEMP/";
    
    //------------Constants for User backup/restore--------------------
    /** Default extension of the unencrypted backup file*/
    public static final String FILE_EXTENSION = ".json";
    /** Default extension of the unencrypted backup json file*/
    public static final String JSON_EXTENSION = ".json";
    /** File extension used for the encrypted backup file*/
    public static final String ENC_FILE_EXTENSION = ".enc";
    /** File extension used for the zip file when both sync and backup happened together*/
    public static final String ZIP_FILE_EXTENSION = ".zip";
    /** Start basic filename of the backup file*/
    public static final String START_FILE_NAME = "GTD_";
    /** Start basic filename of the synchronization file*/
    public static final String SYNC_FILE_NAME = "GTD_SYNC";
    /** Prefix of the DGT data file name used for synchronization. The full file name is
     * PREFIX_SYNC_FILE_NAME + cloudingProviderName.name() + JSON_EXTENSION*/
    public static final String PREFIX_SYNC_FILE_NAME = START_FILE_NAME+"SYNC_";

    
    public static final String DGT_META = "DGT_META";
    
    /**Locked file to check is sync already in progress*/
    public static final String LOCK_FILE = "sync.locked";
    
    public static final String ON_POST_EXECUTE = "onPostExecute";
}
