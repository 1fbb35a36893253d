/*
 * Shared names for the plugin: its private preferences file, content URIs for task, folder,
 * context, tag and generic providers, and preference keys for sync timestamps and account
 * credentials. Other classes read and write preferences through these keys, so renaming a value
 * orphans what is already stored.
 */
package com.dg.gtd.toodledo;

import android.net.Uri;

import com.dg.gtd.common.model.Task;

public interface Constants {

	String PREF_FILE_NAME = "com.dg.gtd.toodledo.preferences";

	Uri TASK_CONTENT_URI = Uri
			.parse("content://com.dg.gtd.provider.task/task");

	/**
	 * The last path segment is the value of Task.Column.EXTERNAL_ID, so this URI follows that
	 * column's name.
	 */
	Uri TASK_EXT_ID_CONTENT_URI = Uri
			.parse("content://com.dg.gtd.provider.task/"
					+ Task.Column.EXTERNAL_ID.value());

	Uri FOLDER_CONTENT_URI = Uri
			.parse("content://com.dg.gtd.provider.folder/folder");

	Uri CONTEXT_CONTENT_URI = Uri
			.parse("content://com.dg.gtd.provider.context/context");

	Uri TAG_CONTENT_URI = Uri.parse("content://com.dg.gtd.provider.tag/tag");

	Uri ON_POST_EXECUTE_URI = Uri
			.parse("content://com.dg.gtd.provider.generic/onPostExecute");

	/**
	 * The task, folder, context, goal and notebook timestamp keys are all removed together by
	 * Utility.clearTimestamps.
	 */
	String LAST_TASK_SYNC = "lastTaskSync";

	String LAST_EDIT_TASK = "lastEditTask";

	String LAST_DELETE_TASK_SYNC = "lastDeleteTaskSync";

	String LAST_FOLDER_SYNC = "lastFolderSync";

	String LAST_GOAL_SYNC = "lastGoalSync";

	String LAST_EDIT_GOAL = "lastEditGoal";

	String LAST_NOTEBOOK_SYNC = "lastNotebookSync";

	String LAST_EDIT_NOTEBOOK = "lastEditNotebook";

	String LAST_DELETE_NOTEBOOK = "lastDeleteNotebook";

	String LAST_CONTEXT_SYNC = "lastContextSync";

	/**
	 * Utility.clearTimestamps leaves this key in place.
	 */
	String LAST_AUTO_SYNC = "lastAutoSync";

	/**
	 * AuthenticatorActivity reads and writes "userId", "username" and "password" as literals that
	 * must stay equal to these three values.
	 */
	String USERID = "userId";

	String USERNAME = "username";

	String PASSWORD = "password";

	String TOKEN_CREATION = "token_creation";

	String TOKEN = "token";

	String SESSION_KEY = "session_key";

	String ACCOUNT_INFO = "account_info";
}
