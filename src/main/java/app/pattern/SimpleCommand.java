/*
 * Base command that keeps a listener, tag, data and an errorCode that starts as ERR_SUCCESS, with
 * Fire handing the command to its listener. Subclasses schedule work on one static Handler.
 * obtainCommandMessage puts the command in msg.obj, and the handler passes each message back to
 * that command's handleCommandMessage, where msg.what is an id from getCommandId.
 */
package app.pattern;

import android.os.Handler;
import android.os.Message;

public abstract class SimpleCommand implements Command {
	protected OnCommandCompletedListener onCommandCompletedListener;
	protected Object data = null;
	protected int tag = 0;
	protected int errorCode = ERR_SUCCESS;
	
	public void setOnCommandResult(OnCommandCompletedListener resultListener) {
		onCommandCompletedListener = resultListener;
	}

	@Override
	public int getErrorCode() {
		return errorCode;
	}

	@Override
	
	public boolean isSucceeded() {
		return getErrorCode() == ERR_SUCCESS;
	}
	public void Fire() {
		if(onCommandCompletedListener != null)
			onCommandCompletedListener.onCommandCompleted(this);
	}

	@Override
	public int getTag() {
		return tag;
	}

	@Override
	public void setTag(int tag) {
		this.tag = tag;
	}
	@Override
	public Object getData() {
		return data;
	}
	@Override
	public void setData(Object data) {
		this.data = data;
	}
	/**
	 * The no-argument Handler uses the Looper of the thread that first loads this class, and every
	 * command's messages run there.
	 */
	static Handler handler = new Handler(){
		public void handleMessage(Message msg){
			SimpleCommand comm = (SimpleCommand) msg.obj;
			comm.handleCommandMessage(msg);
		}
	};
	/**
	 * Does nothing by default; subclasses that post messages override it.
	 */
	void handleCommandMessage(Message msg){
		
	}
	protected Message obtainCommandMessage(int commandId, int param1, int param2){
		return handler.obtainMessage(commandId, param1, param2, this);
	}
	protected void sendMessage(Message msg, long delayInMillis) {
		if(delayInMillis > 0)
			handler.sendMessageDelayed(msg, delayInMillis);
		else
			handler.sendMessage(msg);
	}
	protected void removeCommandMessage(int commandId){
		// Removes pending messages with this what for every command; ids from getCommandId are
		// unique, so in practice only the caller's messages are removed.
		handler.removeMessages(commandId);
	}
	
	static int commandIdSerial = 0;
	/**
	 * Synchronized so threads never get the same id; the first id is 1.
	 */
	protected synchronized static int getCommandId(){
		return ++commandIdSerial;
	}

}
