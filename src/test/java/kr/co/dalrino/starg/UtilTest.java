/*
 * Checks helpers from app.util and app.pattern, one edge case per test. FastLinkedList is emptied
 * by removals in a different order. JSONUtil inserts at the end and into an empty array. TextUtil
 * matches whole comma-separated entries. DLTime counts days across a daylight-saving change.
 * HttpCommand keeps working after a failed download and a cancelled request. run turns
 * HttpCommand's asynchronous execute into a blocking call by waiting for its result callback.
 */
package kr.co.dalrino.starg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.TimeZone;

import app.pattern.HttpCommand;
import app.util.DLTime;
import app.util.FastLinkedList;
import app.util.JSONUtil;
import app.util.TextUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's own list, JSON, text, date and HTTP helpers that the jobs are built on. */
public class UtilTest extends AppTest {

    @Test
    public void itemRemovedEarlierStartsAFreshList() {
        FastLinkedList<FastLinkedList.NodeItem> list = new FastLinkedList<>();
        FastLinkedList.NodeItem a = new FastLinkedList.NodeItem(), b = new FastLinkedList.NodeItem();
        list.add(a);
        list.add(b);
        // Removes the tail b before a, then adds b again and removes it. The list must end empty,
        // with no last node left behind.
        list.remove(b);
        list.remove(a);
        list.add(b);
        list.remove(b);
        assertTrue(list.isEmpty());
        assertEquals(null, list.getLast());
    }

    @Test
    public void insertsAtTheEndAndInEmptyArrays() throws Exception {
        JSONObject x = new JSONObject().put("k", "x");
        JSONArray two = new JSONArray().put(new JSONObject()).put(new JSONObject());
        // Index 2 equals the array's length, so the insert appends, and the same object ends up at
        // the end.
        assertSame(x, JSONUtil.insertJSONObject(two, 2, x).get(2));
        assertEquals(1, JSONUtil.insertJSONObject(new JSONArray(), 0, x).length());
        assertEquals("[\"a\",\"z\"]", JSONUtil.insertJSONString(new JSONArray().put("a"), 1, "z").toString());
        assertEquals("[\"z\"]", JSONUtil.insertJSONString(new JSONArray(), 0, "z").toString());
    }

    @Test
    public void commaListHoldsOnlyWholeEntries() {
        // "abxab" contains "ab" as a substring, but its only entry is the whole string. In
        // "abc,ab" the second entry is exactly "ab".
        assertFalse(TextUtil.containsString("abxab", "ab", 0));
        assertTrue(TextUtil.containsString("abc,ab", "ab", 0));
    }

    @Test
    public void dayDifferenceAcrossDaylightSaving() {
        TimeZone zone = TimeZone.getDefault();
        // In New York a clock change falls between the two dates, so their midnights are 47 hours
        // apart, not 48. The difference must still come out as 2 days.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals(2, new DLTime("20260309").getDiffDay(new DLTime("20260307")));
        } finally {
            // Restores the default zone so later tests are not affected.
            TimeZone.setDefault(zone);
        }
    }

    /** Runs the command and waits for its completion; returns its error code. */
    static int run(HttpCommand command, String url) {
        boolean[] done = {false};
        // The callback is the only signal that the command has finished.
        command.setOnCommandResult(c -> done[0] = true);
        command.setUrl(url);
        command.execute();
        waitFor(() -> done[0]);
        return command.getErrorCode();
    }

    @Test
    public void failedDownloadAndFallbackClientLeaveLaterRequestsWorking() throws Exception {
        String server = "https://" + RuntimeEnvironment.getApplication().getString(R.string.server_domain) + "/";
        HttpCommand download = new HttpCommand();
        download.setFilename(File.createTempFile("download", ".jpg").getPath());
        // The download fails with ERR_HTTP_INTERNAL_ERROR. A plain request made after it must
        // still succeed with code 0.
        assertEquals(download.ERR_HTTP_INTERNAL_ERROR, run(download, server + "photo/none.jpg"));
        assertEquals(0, run(new HttpCommand(), server + "policy.php?type=service"));

        // a command made before another is cancelled runs on a client of its own, shut down after
        HttpCommand early = new HttpCommand();
        HttpCommand cancelled = new HttpCommand();
        cancelled.setUrl(server + "policy.php?type=privacy");
        cancelled.execute();
        cancelled.cancel();
        // early was created before the cancel but run after it. Both it and a fresh command still
        // finish with code 0.
        assertEquals(0, run(early, server + "policy.php?type=service"));
        assertEquals(0, run(new HttpCommand(), server + "policy.php?type=privacy"));
    }
}
