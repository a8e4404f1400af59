/*
 * Runs a command after a delay: execute posts a fire message held back by delayTime milliseconds,
 * handleCommandMessage calls Fire when that message arrives, and cancel removes the pending
 * message so Fire is never called.
 */
package app.pattern;

import android.os.Message;

/**
 * 지정한 시간 이후에 동작하는 커맨드 구현.
 */
public class DelayedCommand extends SimpleCommand {

    protected long delayTime;
    protected int fireCommandId = getCommandId();

    public DelayedCommand(long delayTime) {
        super();

        this.delayTime = delayTime;

    }

    @Override
    void handleCommandMessage(Message message) {
        if (message.what == fireCommandId) {
            Fire();
        }
    }

    @Override
    public void cancel() {
        // 예약된 Fire 메시지만 취소한다.
        removeCommandMessage(fireCommandId);
    }

    @Override
    public void execute() {
        sendMessage(obtainCommandMessage(fireCommandId, 0, 0), delayTime);
    }
}
