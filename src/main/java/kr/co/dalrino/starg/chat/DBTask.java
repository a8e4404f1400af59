/*
 * Runs a database job on an AsyncTask background thread: a subclass supplies handleDBTask, and
 * doInBackground opens the app's TinDBHelper database around it. Writable tasks run inside a
 * transaction that is committed only when handleDBTask returns true, and the database is closed
 * afterwards unless keepDatabase is set. When a progress activity is given, a progress indicator
 * is shown before the job and hidden after it, both on the UI thread.
 */
package kr.co.dalrino.starg.chat;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.util.AlertUtil;

import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.AppInfo;

public abstract class DBTask<TParam> extends AsyncTask<TParam, Void, Boolean> {

    BaseActivity progressActivity;
    String progressMessage;
    boolean isWritable;
    boolean keepDatabase;

    public DBTask(boolean isWritable) {
        this.isWritable = isWritable;
        this.keepDatabase = false;
    }

    public DBTask(boolean isWritable, boolean keepDatabase) {
        this.isWritable = isWritable;
        this.keepDatabase = keepDatabase;
    }

    /**
     * keepDatabase stays false here, so this task closes the database when done.
     */
    public DBTask(boolean isWritable, BaseActivity progressActivity, String progressMessage) {
        this.isWritable = isWritable;
        this.progressActivity = progressActivity;
        this.progressMessage = progressMessage;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressActivity != null) {
            AlertUtil.showProgress(progressActivity);
        }
    }

    @Override
    protected Boolean doInBackground(TParam... params) {
        // Locks on the runtime class, so tasks of the same subclass run one at a time, while tasks
        // of different subclasses are not serialized against each other.
        synchronized (getClass()) {
            Boolean ret = false;
            TinDBHelper helper = new TinDBHelper(AppInfo.getInstance().getContext());
            SQLiteDatabase db;

            if (isWritable) {
                db = helper.getWritableDatabase();
                db.beginTransaction();
            } else {
                db = helper.getReadableDatabase();
            }

            ret = handleDBTask(db, params);

            if (isWritable) {
                if (ret) {
                    db.setTransactionSuccessful();
                }
                // Without setTransactionSuccessful, endTransaction rolls back every change made in
                // handleDBTask.
                db.endTransaction();
            }

            if (!keepDatabase) {
                db.close();
            }
            return ret;
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (progressActivity != null) {
            AlertUtil.hideProgress();
        }
    }

    protected abstract Boolean handleDBTask(SQLiteDatabase db, TParam... params);
}
