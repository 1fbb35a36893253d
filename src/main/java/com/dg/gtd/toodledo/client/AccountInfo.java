/*
 * Holds one account's settings as read from a JSON object. parse reads nineteen keys and passes
 * them to the private constructor, which is the only way to build an instance. Every value is kept
 * as the string the JSON gave; only the free/pro check interprets one. After construction, only
 * hotliststar and hotliststatus can be changed through setters; every other field is read-only
 * through its getter.
 */
package com.dg.gtd.toodledo.client;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    static final String TAG = AccountInfo.class.getSimpleName();

    private String mUserid;
    private String mAlias;
    private String mPro; // 0 for free
    private String mDateformat;
    private String mTimezone;
    private String mHidemonths;
    private String mHotlistpriority;
    private String mHotlistduedate;
    private String mHotliststar;
    private String mHotliststatus;
    private String mShowtabnums;
    private String mLastedit_folder;
    private String mLastedit_context;
    private String mLastedit_goal;
    private String mLastedit_location;
    private String mLastedit_task;
    private String mLastdelete_task;
    private String mLastedit_notebook;
    private String mLastdelete_notebook;

    /**
     * Private, so callers must go through parse. It stores each argument unchanged and does no
     * checks. A null would be accepted here, but parse never supplies one for a missing key,
     * because the read fails first.
     */
    private AccountInfo(String userid,
                        String alias,
                        String pro,
                        String dateformat,
                        String timezone,
                        String hidemonths,
                        String hotlistpriority,
                        String hotlistduedate,
                        String hotliststar,
                        String hotliststatus,
                        String showtabnums,
                        String lastedit_folder,
                        String lastedit_context,
                        String lastedit_goal,
                        String lastedit_location,
                        String lastedit_task,
                        String lastdelete_task,
                        String lastedit_notebook,
                        String lastdelete_notebook

    ) {
        mUserid = userid;
        mAlias = alias;
        mPro = pro;
        mDateformat = dateformat;
        mTimezone = timezone;
        mHidemonths = hidemonths;
        mHotlistpriority = hotlistpriority;
        mHotlistduedate = hotlistduedate;
        mHotliststar = hotliststar;
        mHotliststatus = hotliststatus;
        mShowtabnums = showtabnums;
        mLastedit_folder = lastedit_folder;
        mLastedit_context = lastedit_context;
        mLastedit_goal = lastedit_goal;
        mLastedit_location = lastedit_location;
        mLastedit_task = lastedit_task;
        mLastdelete_task = lastdelete_task;
        mLastedit_notebook = lastedit_notebook;
        mLastdelete_notebook = lastdelete_notebook;
    }

    public String getUserid() {
        return mUserid;
    }

    public String getAlias() {
        return mAlias;
    }

    /**
     * Compares against the exact string "0". For example, "0" gives true, while "1", "00", " 0"
     * and null all give false.
     */
    public boolean isFree() {
        return "0".equals(mPro);
    }

    /**
     * Plain negation of isFree, so any value other than exactly "0" counts as pro, including null
     * or an unexpected code such as "2".
     */
    public boolean isPro() {
        return !isFree();
    }

    public String getDateformat() {
        return mDateformat;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getHidemonths() {
        return mHidemonths;
    }

    public String getHotlistpriority() {
        return mHotlistpriority;
    }

    public String getHotlistduedate() {
        return mHotlistduedate;
    }

    /**
     * One of the only two fields that can change after parsing.
     */
    public String getHotliststar() {
        return mHotliststar;
    }

    /**
     * Replaces the stored value without validation. No other field changes, and nothing is written
     * back to a JSON object, so the change exists only in this instance.
     */
    public void setHotliststar(String hotliststar) {
        this.mHotliststar = hotliststar;
    }

    public String getHotliststatus() {
        return mHotliststatus;
    }

    /**
     * Same contract as setHotliststar: the new string is stored as given and affects only this
     * field.
     */
    public void setHotliststatus(String hotliststatus) {
        this.mHotliststatus = hotliststatus;
    }

    public String getShowtabnums() {
        return mShowtabnums;
    }

    public String getLastedit_folder() {
        return mLastedit_folder;
    }

    public String getLastedit_context() {
        return mLastedit_context;
    }

    public String getLastedit_goal() {
        return mLastedit_goal;
    }

    public String getLastedit_location() {
        return mLastedit_location;
    }

    public String getLastedit_task() {
        return mLastedit_task;
    }

    public String getLastdelete_task() {
        return mLastdelete_task;
    }

    public String getLastedit_notebook() {
        return mLastedit_notebook;
    }

    public String getLastdelete_notebook() {
        return mLastdelete_notebook;
    }

    /**
     * Each getString throws JSONException when its key is absent. A single missing key therefore
     * aborts the whole parse, and no partly filled object is ever returned. Keys are read one by
     * one in declaration order, so the exception comes from the first absent key in that order.
     * Extra keys in the object are ignored.
     */
    public static AccountInfo parse(JSONObject result) throws JSONException {
        String userid = result.getString("userid");
        String alias = result.getString("alias");
        String pro = result.getString("pro");
        String dateformat = result.getString("dateformat");
        String timezone = result.getString("timezone");
        String hidemonths = result.getString("hidemonths");
        String hotlistpriority = result.getString("hotlistpriority");
        String hotlistduedate = result.getString("hotlistduedate");
        String hotliststar = result.getString("hotliststar");
        String hotliststatus = result.getString("hotliststatus");
        String showtabnums = result.getString("showtabnums");
        String lastedit_folder = result.getString("lastedit_folder");
        String lastedit_context = result.getString("lastedit_context");
        String lastedit_goal = result.getString("lastedit_goal");
        String lastedit_location = result.getString("lastedit_location");
        String lastedit_task = result.getString("lastedit_task");
        String lastdelete_task = result.getString("lastdelete_task");
        String lastedit_notebook = result.getString("lastedit_notebook");
        String lastdelete_notebook = result.getString("lastdelete_notebook");

        // Every parameter is a String, so arguments are matched only by position. Swapping two of
        // them would still compile and would silently store values in the wrong fields; this order
        // must stay in step with the constructor's parameter list.
        return new AccountInfo(userid,
                               alias,
                               pro,
                               dateformat,
                               timezone,
                               hidemonths,
                               hotlistpriority,
                               hotlistduedate,
                               hotliststar,
                               hotliststatus,
                               showtabnums,
                               lastedit_folder,
                               lastedit_context,
                               lastedit_goal,
                               lastedit_location,
                               lastedit_task,
                               lastdelete_task,
                               lastedit_notebook,
                               lastdelete_notebook
        );
    }

}
