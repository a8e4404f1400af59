package kr.co.dalrino.starg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.pattern.EventDispatcher;
import app.util.AlertUtil;

import kr.co.dalrino.starg.commands.LoginCommand;
import kr.co.dalrino.starg.ui.main.lounge.LoungeFragment;

import org.junit.Before;
import org.junit.runner.RunWith;

/** Base of the job tests: the app as the manifest creates it, against the backend stand-in. */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    /** The app's statics as at process start: Robolectric keeps them from one test to the next. */
    @Before
    public void freshProcess() throws Exception {
        // JUnit runs this before any subclass @Before. The statics reset here would otherwise
        // carry one test's state into the next.
        EventDispatcher.getInstance().close();
        AlertUtil.hideProgress();
        // Pairs of static field name and start value. A renamed field makes getDeclaredField
        // throw, which fails every test.
        Object[][] fields = {{"mIsFirst", true}, {"mPosition", 0}};
        for (Object[] f : fields) {
            Field field = LoungeFragment.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            // The target is null because both fields are static.
            field.set(null, f[1]);
        }
    }

    /** Runs the main looper until the condition holds; network replies come from worker threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Any single wait fails after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs the callbacks that worker threads posted to the main looper. The
            // condition is then read on the test thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                // The pause lets worker threads make progress between idles. An interrupt is
                // rethrown unchecked so callers need no throws clause.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs the app in as the member through its own LoginCommand (member/login, member/profile). */
    public static void logIn(Backend member) {
        LoginCommand cmd = new LoginCommand(true);
        cmd.setLoginData(member.email, Backend.PASSWORD);
        // An array, so the lambda can set it. It is only read on the test thread after an idle.
        boolean[] done = {false};
        cmd.setOnCommandResult(c -> done[0] = true);
        cmd.execute();
        waitFor(() -> done[0]);
        // Only 0 counts as success; any other code fails with the app's message.
        if (cmd.getErrorCode() != 0)
            fail("login: " + cmd.getErrorMsg());
    }

    /** The texts of the visible TextViews (buttons included) under a view, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view hides its whole subtree. Empty texts are skipped too.
        if (v.getVisibility() != View.VISIBLE)
            return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
