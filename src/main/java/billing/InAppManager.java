/*
 * Singleton front for in-app billing. init picks an adapter for the chosen market and forwards
 * purchase, consume, query and activity-result calls to it. The adapter's callbacks are turned
 * into app-wide events. The state goes to NotAvailable when startup fails, or to Opened or
 * NeedRetry when the adapter reports. Each change is broadcast once. Only the Google market builds
 * an adapter, so the others end NotAvailable.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.pattern.EventDispatcher;

import java.util.List;

import org.json.JSONObject;

/**
 * 인앱 매니저.
 */
public class InAppManager implements InAppAdapter.InAppAdapterListener {

    static InAppManager instance = null;

    public static enum InAppMarket {
        Google,
        Naver,
        TStore,
    }

    public static enum InAppAction {
        None,
        QueryInventory,
        Purchase,
        Consume,
    }

    public static enum InAppState {
        Closed,
        Opening,
        NeedRetry,
        Opened,
        NotAvailable,
    }

    InAppMarket market;
    InAppState state = InAppState.Closed;
    InAppAdapter adapter;

    /**
     * 싱글턴 인스턴스 반환.
     */
    public static InAppManager getInstance() {
        if (instance == null)
            instance = new InAppManager();
        return instance;
    }

    /**
     * 인앱 매니저 초기화.
     */
    public void init(Context context, InAppMarket market, Activity activity) {
        // Closing first releases any previous adapter and resets the state to Closed, so repeated
        // init calls replace the old adapter.
        close();
        this.market = market;

        switch (market) {
            case Google:
                adapter = new GoogleInAppAdapter();
                break;
            default:
                break;
        }
        // adapter is null here for every market but Google, because close() has just cleared it.
        if (adapter == null || !adapter.init(context, this, activity))
        {
            // On success the state stays Closed until the adapter's async callback sets Opened or
            // NeedRetry.
            setState(InAppState.NotAvailable);
        }
    }

    /**
     * 인앱 매니저 상태값 반환.
     */
    public InAppState getState() {
        return state;
    }

    /**
     * 구매 요청.
     */
    public boolean requestPurchase(Activity activity, String productId, int reqCode) {
        if (adapter == null)
            return false;
        // true only means the request was handed to the adapter. The purchase outcome arrives
        // later as event 4.
        adapter.requestPurchase(activity, productId, reqCode);
        return true;
    }

    /**
     * 구매 소비.
     */
    public void consumePurchase() {
        if (adapter != null)
            adapter.consumePurchase();
    }

    /**
     * 액티비티 결과 핸들링.
     */
    public boolean handleActivityResult(int resultCode, int reqCode, Intent data) {
        return (adapter == null ? false : adapter.handleActivityResult(resultCode, reqCode, data));
    }

    /**
     * 구매 결과 데이터 반환.
     */
    public JSONObject getPurchaseData() {
        // Returns null unless the adapter holds a purchase.
        return (adapter != null && adapter.hasPurchase() ? adapter.getPurchaseData() : null);
    }

    /**
     * 현재 구매 아이템 아이디 반환.
     */
    public String getCurrentProductId() {
        return (adapter == null ? null : adapter.getCurrentProductId());
    }

    /**
     * 종료.
     */
    public void close() {
        if (adapter != null) {
            adapter.close();
            adapter = null;
        }
        setState(InAppState.Closed);
    }

    /**
     * 에러 메시지 반환.
     */
    public String getErrorMsg() {
        return (adapter != null ? adapter.getErrorMsg() : null);
    }

    /**
     * 아이템 리스트 쿼리.
     */
    public void queryInventory(List<String> itemList) {
        // Requires an adapter, so call it only after init has created one. The same holds for
        // getItemPrice.
        adapter.queryInventory(itemList);
    }

    /**
     * 상품 금액 텍스트 반환.
     */
    public String getItemPrice(String productId) {
        return adapter.getItemPrice(productId);
    }

    // ---------------------------------------------------------------------------------------------
    // Inner Methods

    void setState(InAppState state) {
        // Dispatches only on an actual change, so repeated reports of the same state raise one
        // event. The new state goes out under event id 3.
        if (this.state != state) {
            this.state = state;
            EventDispatcher.getInstance().dispatchEvent(3, state);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Implement InAppAdapter.InAppAdapterListener

    @Override
    public void onInAppAdapterInitResult(InAppAdapter adapter, InAppState state) {
        setState(state);
    }

    @Override
    public void onInAppAdapterPurchaseResult(InAppAdapter adapter, boolean bSuc) {
        // Purchase, consume and inventory outcomes are dispatched as booleans under ids 4, 5 and 6
        // respectively.
        EventDispatcher.getInstance().dispatchEvent(4, bSuc);
    }

    @Override
    public void onInAppAdapterConsumeResult(InAppAdapter adapter, boolean bSuc) {
        EventDispatcher.getInstance().dispatchEvent(5, bSuc);
    }

    @Override
    public void onInAppAdapterInventoryResult(InAppAdapter adapter, boolean bSuc) {
        EventDispatcher.getInstance().dispatchEvent(6, bSuc);
    }
}
