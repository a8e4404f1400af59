/*
 * Contract for asynchronous commands: callers attach a tag and data, start them with execute or
 * stop them with cancel, and read an error code where ERR_SUCCESS (0) means success;
 * OnCommandCompletedListener receives the finished command.
 */
package app.pattern;

public interface Command {
    
    public void setTag(int tag);
    public int getTag();
    
    public final static int ERR_SUCCESS = 0;
    
    public void setData(Object value);
    public Object getData();
    
    public int getErrorCode();
    public boolean isSucceeded();
    public void execute();
    public void cancel();
    
    public static interface OnCommandCompletedListener {
        public void onCommandCompleted(Command command);
    }
    
}
