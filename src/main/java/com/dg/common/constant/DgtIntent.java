package com.dg.common.constant;

public class DgtIntent {
    
    // gtd-um
    public static final String DGT_GTD_MAIN_ACTION = "com.dg.gtd.MAIN";

    // gtd-toodledo plugin
    public static final String ACTION_GTD_TOODLEDO = "com.dg.gtd.toodledo.MAIN";
    // generic - package name
    public static final String PKG_NAME_GTD = "com.dg.gtd.android.lite";
    
    // gtd-toodledo specific
    public static final String PKG_NAME_GTD_TOODLEDO = "com.dg.gtd.toodledo.demo";

    public static final String PKG_NAME_GTD_PURE_PLUGIN = "com.dg.gtd.plugin.pure";
    public static final String PKG_NAME_GTD_VALUE_PACK = "com.dg.gtd.vp";
    
    // gtd-value-pack
    public static final String ACTION_GTD_VALUE_PACK = "com.dg.gtd.vp.MAIN";
    public static final String ACTION_GTD_VP_DROPBOX = "com.dg.gtd.vp.dropbox.MAIN";
    public static final String ACTION_GTD_VP_FTP = "com.dg.gtd.vp.ftp.MAIN";

    public static final String ACTION_GTD_VP_SYNC_SERVICE = "com.dg.gtd.vp.sync.SERVICE";

    public static final String ACTION_GTD_TOODLEDO_SERVICE = "com.dg.gtd.toodledo.SERVICE";

    public static final String ACTION_GTD_UTILITY_SERVICE = "com.dg.gtd.sync.UTILITY_SERVICE";

    public enum ServiceOperations { CancelNotification, UpdateFloatingTasks }

    public enum Operation {
        // Invoke from the plug-in to UM to backup data prior to sync.
        BACKUP_BEFORE_SYNC("backup_before_sync", 1),
        // Invoke from the plug-in to UM to launch one of the various authentication web + local only
        // processes.
        // Layout of authentication is one of the following:
        // - a local only lightweight entry screen
        // - login using URL & launch secondary activity
        // Depending on Hosting Service
        AUTHENTICATE("authenticate", 2),
        // Invoke from the plug-in to UM to perform a synchronization against the Hosting Service
        SYNCHRONIZE("synchronize", 3), RESET_SYNCHRONIZE("reset_synchronize", 4),
        AUTO_SYNCHRONIZE("auto_sync", 5), // TODO: add date check to perform actual sync.
        CLEAN_SETTINGS("clean_settings", 6), // developer/debug
        CLEAR_TIMESTAMPS("clear_timestamps", 7), // developer/debug
        // Invoke from the plug-in to UM to clear credentials for a user
        CLEAR_CREDENTIALS("clear_credentials", 8),
        // Invoke from the plug-in to UM (via AlarmManager + Bound Service) to perform a synchronization
        // against the Hosting Service
        SYNC_BACKGROUND("sync_background", 9),
        // Restore, restore file listing and backup operations
        RESTORE("restore", 10), GET_RESTORE_FILES("get_restore_files", 11), BACKUP("backup", 12),
        
        // Invoke via Genre 3 URI to perform UM operations.
        PREFERENCES("prefs", 13), SET_UUID("set_uuid", 14), UPDATE_PARENT_DUEDATE("updateParentDuedate", 15),
        UPDATE_LAST_MANUAL_SYNC_DATE("updateLastManualSyncDate", 16), 
        UPDATE_LAST_AUTO_SYNC_DATE("updateLastAutoSyncDate", 17), 
        SET_NEXT_ALARM("setNextAlarm", 18), FIX_INCONSISTENCES("fixInconsistences", 19), SYNC_SETTINGS("syncSettings",20),
        
        UNREGISTER_SERVICE("unregisterService", 21),
        
        VIEW_CHANGELOG("changelog", 99);
        
        private String opName;
        private int opId;

        public int getOperationId() {
            return opId;
        }

        public String getOperationName() {
            return opName;
        }
        private Operation(String name, int id) {
            opName = name;
            opId = id;
        }

        public static Operation operationLookup(final String operationName) {
            for (Operation operation : Operation.values()) {
                if (operation.getOperationName().equals(operationName)) {
                    return operation;
                }
            }

            return null;
        }


    }

    public enum CloudingService {
        Toodledo,
        Dropbox,
        FTP;

        public static CloudingService serviceLookup(final String serviceName) {
            for (CloudingService service : CloudingService.values()) {
                if (service.name().equalsIgnoreCase(serviceName)) {
                    return service;
                }
            }

            return null;
        }


    }
    
    public static final String CLOUDING_SERVICE = "CLOUDING_SERVICE";
    
    public static final String CLOUDING_OPERATION = "operation";
    public static final String CLOUDING_ZIP_REQUIRED = "zip_required";
    public static final String CLOUDING_FILE_NAME = "file_name";
    
    public static final String CLOUDING_SERVICE_ALIAS = "service";
    
    public static final String SYNC_ALARM_ALERT_ACTION = "com.dg.intent.action.SYNC_ALARM_ALERT";
    
    public static final String DROPBOX_PROVIDER_AUTHORITY = "com.dg.gtd.vp.dropbox.provider";
    public static final String PURE_PROVIDER_AUTHORITY = "dgt.gtd.plugin.pure.dataprovider";
    public static final String GENERIC_AUTHORITY = "content://com.dg.gtd.provider.generic/";
    public static final String TOODLEDO_PROVIDER_AUTHORITY = "com.dg.gtd.toodledo.provider.generic";
    
    //Todo Constants
    public static final String VIEW_ACTION = "com.dg.gtd.android.activity.ACTION_VIEW";
    public static final String VIEW_HOTLIST_ACTION = "com.dg.gtd.android.activity.ACTION_VIEW_HOTLIST";
    public static final String EDIT_ACTION = "com.dg.gtd.android.activity.ACTION_EDIT";
    public static final String INSERT_ACTION = "com.dg.gtd.android.activity.ACTION_INSERT";
    public static final String DELETE_ACTION = "com.dg.gtd.android.activity.ACTION_DELETE";
    public static final String COMPLETE_ACTION = "com.dg.gtd.android.activity.ACTION_COMPLETE";
    
    public static final String WIDGET_CLICK = "WIDGET_CLICK";
    public static final String WIDGET_BADGE_CLICK = "WIDGET_BADGE_CLICK";
    public static final String WIDGET_FORCE_UPDATE = "com.dg.intent.action.FORCE_WIDGET_UPDATE";
    
    public static final String LOCATOR_FILTER = "com.dg.gtd.LOCATOR_FILTER";
    public static final String LOCATOR_FILTER_PRIVATE = "com.dg.gtd.LOCATOR_FILTER_PRIVATE";
    
    public static final String MARKET_PACKAGE_DETAILS_PREFIX = "market://details?id=";
    
    public static final int FLAG_INCLUDE_STOPPED_PACKAGES = 0x00000020;
}
