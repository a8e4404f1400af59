package app.pattern;

import android.os.Message;

/**
 * Runs handleCommand() on a worker thread, then fires on the main thread unless cancelled.
 * Subclasses set errorCode and poll cancelled in long loops.
 */
public abstract class ThreadCommand extends SimpleCommand implements Runnable {
	/**
	 * Taken once when the object is built; cancel() and handleCommandMessage() match the
	 * completion message by this id.
	 */
	private final int completedMsg = getCommandId();
	protected volatile boolean cancelled = false;
	protected Thread thread = null;

	public abstract void handleCommand();

	@Override
	public void execute() {
		// Reset on every start, so a command that was cancelled or failed can be executed again.
		cancelled = false;
		errorCode = ERR_SUCCESS;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		handleCommand();
		// Checked under the lock cancel() takes, so no completion is posted after a cancel.
		synchronized (this) {
			if (!cancelled)
				sendMessage(obtainCommandMessage(completedMsg, 0, 0), 0);
		}
	}

	@Override
	public void cancel() {
		synchronized (this) {
			cancelled = true;
		}
		// Removes a completion that was already posted before cancel() took the lock.
		removeCommandMessage(completedMsg);
	}

	@Override
	void handleCommandMessage(Message message) {
		// Checks cancelled again in case a completion reaches this point after cancel().
		if (!cancelled && message.what == completedMsg)
			Fire();
	}
}
