/*
 * Buys gems through StoreActivity, whose purchases are answered by InAppBillingService in this
 * process. Paid purchases stay owned across tests until consumed, so emptyStore consumes them
 * before each test and resets the pay flag. store waits until the list shows the last price, so
 * rows exist before buy taps one. setPayNext decides whether the next buy is paid. Tests then
 * check that the owned list ends empty, meaning every verified purchase was consumed, and that the
 * lounge credit rose by the gems bought.
 */
package kr.co.dalrino.starg;

import static kr.co.dalrino.starg.RatingTest.popup;
import static kr.co.dalrino.starg.RatingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.android.vending.billing.InAppBillingService;

import kr.co.dalrino.starg.ui.etc.StoreActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class StoreTest extends AppTest {

    static String pkg() {
        return RuntimeEnvironment.getApplication().getPackageName();
    }

    static List<String> owned() {
        return InAppBillingService.getPurchases(pkg()).getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
    }

    /** The store stand-in keeps its purchases across tests: consume what earlier tests left. */
    @Before
    public void emptyStore() throws Exception {
        // Resets the flag first, so a flag a failed test left set does not pay for the first buy
        // of this test.
        InAppBillingService.setPayNext(false);
        for (String data : owned())
            InAppBillingService.consumePurchase(pkg(), new JSONObject(data).getString("purchaseToken"));
    }

    /** The store as the Lounge's credits text opens it, once the prices are in. */
    static ActivityController<StoreActivity> store(Intent intent) {
        ActivityController<StoreActivity> c = Robolectric.buildActivity(StoreActivity.class, intent).setup();
        // ₩25,000 is the price of the last of the five items, so seeing it means the list has been
        // filled.
        waitFor(() -> texts(c.get().findViewById(R.id.list_view)).contains("\u20a925,000"));
        return c;
    }

    static Intent storeIntent(MainActivity main) {
        main.findViewById(R.id.text_credit).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * getChildAt counts only laid-out rows, so row is an index into the visible rows. buyGems
     * shows that all five are laid out.
     */
    static void buy(StoreActivity store, int row) {
        ((ListView) store.findViewById(R.id.list_view)).getChildAt(row).findViewById(R.id.btn_buy).performClick();
    }

    static String waitForAlert(StoreActivity store) {
        waitFor(() -> popup(store).findViewById(R.id.text_message) != null);
        return ((TextView) popup(store).findViewById(R.id.text_message)).getText().toString();
    }

    @Test
    public void buyGems() throws Exception {
        MainActivity main = RatingTest.main(Backend.join("buyer"));
        assertEquals("0", text(main, R.id.text_credit));
        ActivityController<StoreActivity> c = store(storeIntent(main));
        StoreActivity store = c.get();
        ListView list = store.findViewById(R.id.list_view);
        List<String> rows = new ArrayList<>();
        // Takes the first two texts of each row, the title and the price, as one string.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)).subList(0, 2).toString());
        String gems = store.getString(R.string.GEMS);
        assertEquals(List.of("[500 " + gems + ", \u20a91,200]", "[1,200 " + gems + ", \u20a92,500]", "[2,500 " + gems + ", \u20a95,000]",
                "[6,500 " + gems + ", \u20a912,000]", "[14,000 " + gems + ", \u20a925,000]"), rows);

        // not paid (the purchase sheet cancelled): the spinner goes, nothing else
        buy(store, 0);
        // With payNext false the store answers "user cancelled". Only the progress popup shows,
        // and it closes with no alert.
        waitFor(() -> !store.popupController.hasPopupView());
        assertEquals(0, owned().size());

        // Rows 1 and 0 add 1,200 and 500 gems. The lounge then shows 1,200 + 500 = 1,700.
        for (int row : new int[] {1, 0}) {
            InAppBillingService.setPayNext(true);
            buy(store, row);
            assertEquals(store.getString(R.string.PURCHASE_COMPLETED), waitForAlert(store));
            popup(store).findViewById(R.id.btn_ok).performClick();
        }
        assertEquals(0, owned().size());
        store.findViewById(R.id.btn_close).performClick();
        // The store is destroyed first. Switching to the Lounge tab then reloads the credit shown
        // there.
        c.pause().stop().destroy();
        main.findViewById(R.id.tab_lounge).performClick();
        waitFor(() -> text(main, R.id.text_credit).equals("1,700"));
    }

    @Test
    public void finishAnInterruptedPurchase() throws Exception {
        MainActivity main = RatingTest.main(Backend.join("buyer"));
        Intent intent = storeIntent(main);
        ActivityController<StoreActivity> c = store(intent);
        // paid, but the store screen closes before the purchase is verified
        InAppBillingService.setPayNext(true);
        buy(c.get(), 2);
        c.pause().stop().destroy();
        // The purchase is made asynchronously, so the test waits for it to appear as owned. It
        // stays owned because the screen was gone before it could be verified.
        waitFor(() -> owned().size() == 1);

        // Reopening with the same intent finds the owned purchase and asks whether to finish it.
        c = store(intent);
        assertEquals(c.get().getString(R.string.HAS_INCOMPLETED_PURCHASE), waitForAlert(c.get()));
        // Cancel leaves it for the next visit
        popup(c.get()).findViewById(R.id.btn_cancel).performClick();
        assertFalse(c.get().popupController.hasPopupView());
        c.pause().stop().destroy();
        assertEquals(1, owned().size());

        c = store(intent);
        StoreActivity store = c.get();
        // This time OK finishes it: the purchase is verified and consumed, and row 2's 2,500 gems
        // reach the lounge credit.
        waitForAlert(store);
        popup(store).findViewById(R.id.btn_ok).performClick();
        assertEquals(store.getString(R.string.PURCHASE_COMPLETED), waitForAlert(store));
        assertEquals(0, owned().size());
        c.pause().stop().destroy();
        main.findViewById(R.id.tab_lounge).performClick();
        waitFor(() -> text(main, R.id.text_credit).equals("2,500"));
    }
}
