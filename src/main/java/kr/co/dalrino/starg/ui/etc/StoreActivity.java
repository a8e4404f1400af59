/*
 * Sells five gem packs through InAppManager and verifies each purchase with the server before
 * consuming it. Opening the screen restarts billing; when the in-app state settles, the inventory
 * is queried, prices are refreshed and any leftover purchase is offered for verification. A
 * purchase flows: buy button → requestPurchase (request 107) → onActivityResult → event 4 → verify
 * POST → consume → event 5 → result alert. A progress dialog is shown before each async step and
 * hidden when its result arrives.
 */
package kr.co.dalrino.starg.ui.etc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;
import app.util.TextUtil;

import billing.InAppManager;

import java.util.ArrayList;
import java.util.Iterator;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.Constants;

import org.json.JSONObject;

public class StoreActivity extends BaseActivity implements EventDispatcher.OnEventDispatchedListener, Command.OnCommandCompletedListener, View.OnClickListener {

	ArrayAdapter<StoreItem> adapter;
	ListView listView;

	/**
	 * Tag set on the verify command so onCommandCompleted can route its result.
	 */
	final int CID_VERIFY = 1;

	/**
	 * itemId values are the product ids sent to the billing service; name is only the displayed
	 * amount.
	 */
	StoreItem items[] = new StoreItem[] {
			new StoreItem("starg.gem.500", "500", R.drawable.shop_item1),
			new StoreItem("starg.gem.1200", "1,200", R.drawable.shop_item2),
			new StoreItem("starg.gem.2500", "2,500", R.drawable.shop_item3),
			new StoreItem("starg.gem.6500", "6,500", R.drawable.shop_item4),
			new StoreItem("starg.gem.14000", "14,000", R.drawable.shop_item5),
	};	

	@Override
	protected String getScreenName() {
		return "스토어";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);

		// 4: purchase, 5: consume, 6: inventory
		EventDispatcher.getInstance().registerObserver(4, this);
		EventDispatcher.getInstance().registerObserver(5, this);
		EventDispatcher.getInstance().registerObserver(6, this);

		initControls();
		queryInventory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the same three ids registered in onCreate, so billing results stop reaching this
		// finished screen.
		EventDispatcher.getInstance().unregisterObserver(4, this);
		EventDispatcher.getInstance().unregisterObserver(5, this);
		EventDispatcher.getInstance().unregisterObserver(6, this);
	}

	void initControls() {
		listView = findViewById(R.id.list_view);
		// Resource 0 is passed because getView inflates its own row layout.
		adapter = new ArrayAdapter<StoreItem>(this, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused and fully rebound by initCandyItemView.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.row_candy_item, null);
				}

				StoreItem item = adapter.getItem(position);
				initCandyItemView(convertView, item);

				return convertView;
			}
		};
		listView.setAdapter(adapter);

		findViewById(R.id.btn_close).setOnClickListener(this);
	}

	void initCandyItemView(View convertView, StoreItem item) {
		ImageView iv = convertView.findViewById(R.id.iv_coin);
		iv.setImageResource(item.resId);

		TextView tv = convertView.findViewById(R.id.tv_canday_name);
		tv.setText(item.name + " " + getString(R.string.GEMS));

		tv = convertView.findViewById(R.id.tv_canday_price);
		// The price is read from InAppManager on every bind, which is why a finished inventory
		// query calls notifyDataSetChanged.
		tv.setText(InAppManager.getInstance().getItemPrice(item.itemId));

		View btn = convertView.findViewById(R.id.btn_buy);
		// The tag carries the item to onClick so one listener serves every row.
		btn.setTag(item);
		btn.setOnClickListener(this);
	}

	void queryInventory() {
		AlertUtil.showProgress(this);

		// Closing first makes init below start billing from scratch each time the screen opens.
		InAppManager.getInstance().close();

		// 3: in-app state change
		EventDispatcher.getInstance().registerObserver(
				3,
				new EventDispatcher.OnEventDispatchedListener() {
					@Override
					public void onEventDispatched(int eventId, Object param) {
						InAppManager.InAppState state = InAppManager
								.getInstance().getState();
						// Opening is an intermediate state; the listener waits for any other
						// state, then unregisters itself so it fires only once.
						if (state != InAppManager.InAppState.Opening) {
							EventDispatcher
									.getInstance()
									.unregisterObserver(
											3,
											this);

							if (state == InAppManager.InAppState.Opened) {
								ArrayList<String> list = new ArrayList<String>();
								for (StoreItem item : items) {
									list.add(item.itemId);
								}
								// Queries all five product ids; the result arrives as event 6.
								InAppManager.getInstance().queryInventory(list);
							} else {
								InAppManager.getInstance().close();
								AlertUtil.hideProgress();
							}
						}
					}
				});
		// The observer above is registered before init so no state change from init is missed.
		InAppManager.getInstance().init(this, Constants.IN_APP_MARKET, this);
	}

	@Override
	public void onEventDispatched(int eventId, Object param) {
		// Each event's param is cast to Boolean as the success flag.
		switch (eventId) {
		case 6:
			handleInAppInventoryResult((Boolean) param);
			break;

		case 4:
			handleInAppPurchaseResult((Boolean) param);
			break;

		case 5:
			handleInAppConsumeResult((Boolean) param);
			break;
		}
	}

	void handleInAppInventoryResult(boolean isSucceeded) {
		AlertUtil.hideProgress();

		if (isSucceeded) { // query 에 성공한 경우에만 ..
			adapter.notifyDataSetChanged();
			// Runs only after a successful query, once purchase data is available.
			checkRemainingPurchase();
		}
	}

	void handleInAppPurchaseResult(boolean isSucceeded) {
		AlertUtil.hideProgress();

		if (!isSucceeded) {
			String errorMsg = InAppManager.getInstance().getErrorMsg();
			if (errorMsg != null) {
				AlertUtil.showAlertOK(this, errorMsg);
			}
		} else {
			// false marks a fresh purchase; retries from dialogs send true.
			sendVerifyRequest(false);
		}
	}

	/**
	 * Filled by handleVeriyCommand before consumption and shown once consumption succeeds.
	 */
	String resultMessage;

	void handleInAppConsumeResult(boolean isSucceeded) {
		AlertUtil.hideProgress();

		if (!isSucceeded) {
			AlertUtil.showAlertConfirm(this, 
					true, 
					getString(R.string.PURCHASE_ERROR), 
					Constants.getString(R.string.RETRY), 
					Constants.getString(R.string.CANCEL), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retrying repeats only the consume step; the server has already
							// verified the purchase.
							consumeItem();
						}
					}, null);
		} else {
			AlertUtil.showAlertOK(this, resultMessage);
		}
	}

	void consumeItem() {
		AlertUtil.showProgress(this);

		InAppManager.getInstance().consumePurchase();
	}

	void sendVerifyRequest(boolean isRetry) {
		AlertUtil.showProgress(this);

		JSONObject json = InAppManager.getInstance().getPurchaseData();

		JSONCommand command = new JSONCommand(this,
				Constants.getAPIUrl("etc/verify.purchase"));
		command.setOnCommandResult(this);
		command.setTag(CID_VERIFY);
		command.addPostBodyVariable("store", Constants.getStore());

		// Each key of the purchase data becomes its own POST field next to "store" and "retry".
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			command.addPostBodyVariable(key, JSONUtil.getJsonString(json, key));
		}

		command.addPostBodyVariable("retry", isRetry ? "1" : "0");
		command.execute();
	}

	@Override
	public void onCommandCompleted(Command command) {
		AlertUtil.hideProgress();

		int tag = command.getTag();
		switch (tag) {
		case CID_VERIFY:
			handleVeriyCommand((JSONCommand) command);
			break;
		}
	}

	void handleVeriyCommand(JSONCommand command) {
		// A nonzero error code offers a retry that resends verification with retry set to "1".
		if (command.getErrorCode() != 0) {
			AlertUtil.showAlertConfirm(this, 
					true, 
					command.getErrorMsg(), 
					Constants.getString(R.string.RETRY), 
					Constants.getString(R.string.CANCEL), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sendVerifyRequest(true);
						}
					}, null);
		} else {
			// On success the server's message becomes the final text, falling back to the stock
			// completion string when empty.
			resultMessage = command.getErrorMsg();
			if (TextUtil.isEmpty(resultMessage)) {
				resultMessage = getString(R.string.PURCHASE_COMPLETED);
			}
			// The item is consumed only after the server accepted the purchase.
			consumeItem();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			finish();
			break;

		case R.id.btn_buy:
			onClickBuy((StoreItem) v.getTag());
			break;
		}
	}

	void onClickBuy(StoreItem item) {
		AlertUtil.showProgress(this);

		// 107 is the request code that onActivityResult routes back to InAppManager.
		InAppManager.getInstance().requestPurchase(this, item.itemId, 107);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 107) {
			InAppManager.getInstance().handleActivityResult(resultCode,
					requestCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns true when purchase data exists and the user was asked to verify it.
	 */
	boolean checkRemainingPurchase() {
		JSONObject json = InAppManager.getInstance().getPurchaseData();
		if (json == null)
			return false;

		AlertUtil.showAlertConfirm(
				this,
				"",
				getString(R.string.HAS_INCOMPLETED_PURCHASE),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendVerifyRequest(true);
					}
				}, null);
		return true;
	}

	class StoreItem {
		public String itemId;
		public String name;
		public int resId;

		public StoreItem(String itemId, String name, int resId) {
			this.itemId = itemId;
			this.name = name;
			this.resId = resId;
		}
	}
}
