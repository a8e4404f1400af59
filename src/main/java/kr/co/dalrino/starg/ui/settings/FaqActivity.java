/*
 * Fetches FAQ entries from the server on creation and lists them as collapsible question and
 * answer rows. Each entry's JSONObject carries its own "expanded" flag of "0" or "1"; the adapter
 * reads it on every getView, and header clicks flip it through setItemExpanded, so a row's state
 * survives view recycling. The feedback button opens FeedbackActivity.
 */
package kr.co.dalrino.starg.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.JSONUtil;

import java.util.ArrayList;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.global.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener {

	final int CID_FAQ = 1;
	
	ListView mListView;
	
	/**
	 * Backs the adapter; its entries are changed in place to hold the "expanded" flag.
	 */
	ArrayList<JSONObject> mCurrentList = new ArrayList<JSONObject>();
	
	@Override
	protected String getScreenName() {
		return "고객센터";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		
		initControls();
		// The request is sent as soon as the views are set up, with no progress indicator.
		sendFAQRequest();
	}
	
	void initControls() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_right).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.text_title)).setText(R.string.HELP);
		
		findViewById(R.id.btn_feedback).setOnClickListener(this);
		mListView = findViewById(R.id.list_faq);
	}
	
	void sendFAQRequest() {
		String url = Constants.getAPIUrl("etc/faq");
		JSONCommand command = new JSONCommand(this, url);
		command.setTag(CID_FAQ);
		command.setOnCommandResult(this);
		command.execute();
	}
	
	@Override
	public void onCommandCompleted(Command command) {
		// No hideProgress here because sendFAQRequest shows none.
		switch (command.getTag()) {
		case CID_FAQ:
			handleFAQCommand((JSONCommand) command);
			break;
		}
	}

	void handleFAQCommand(JSONCommand command) {
		if (command.getErrorCode() != 0) {
			AlertUtil.showAlertOK(this, command.getErrorMsg());
		} else {
			// Each element of the body's "faq" array is appended to mCurrentList and starts
			// collapsed, so a second successful response would add to the existing entries.
			JSONArray faqs = JSONUtil.getJsonArray(command.getBody(), "faq");
			int count = faqs.length();
			for (int i=0; i<count; i++) {
				JSONObject jsonItem = JSONUtil.getJsonObject(faqs, i);
				mCurrentList.add(jsonItem);
				
				try { jsonItem.put("expanded", "0"); }catch(JSONException e){}
			}
			
			
			ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(this, 0, mCurrentList) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Inflates row_faq only when no recycled view is given; a recycled view is
					// fully re-bound below.
					if (convertView == null) {
						LayoutInflater inflater = getLayoutInflater();
						convertView = inflater.inflate(R.layout.row_faq, null);
					}
					JSONObject itemData = mCurrentList.get(position);
					// The row is tagged with its data before setItemExpanded, which reads this tag
					// to write the flag back.
					convertView.setTag(itemData);
					
					// question
					String question = JSONUtil.getJsonString(itemData, "question");
					TextView textQuestion = convertView.findViewById(R.id.text_question);
					textQuestion.setText(question);
					
					// answer
					TextView textAnswer = convertView.findViewById(R.id.text_answer);
					// The answer is rendered as HTML, falling back to an empty string when the key
					// is missing.
					textAnswer.setText(Html.fromHtml(JSONUtil.getJsonString(itemData,"answer", "")));
					
					// For example, an entry whose flag is "1" shows layout_contents; any other
					// value collapses it.
					boolean expanded = "1".equals(JSONUtil.getJsonString(itemData, "expanded"));
					setItemExpanded(convertView, expanded);
					
					View layoutHeader = convertView.findViewById(R.id.layout_header);
					// The header carries the same object, so handleHeaderClick can read the
					// current flag.
					layoutHeader.setTag(itemData);
					layoutHeader.setOnClickListener(FaqActivity.this);
					
					return convertView;
				}
			};
			mListView.setAdapter(adapter);
		}
	}
	

	void setItemExpanded(View convertView, boolean expanded) {

		// GONE rather than INVISIBLE, so a collapsed row shrinks to its header.
		convertView.findViewById(R.id.layout_contents).setVisibility(expanded ? View.VISIBLE : View.GONE);
		// 이 아이템의 expand 상태를 변경한다.
		JSONObject jsonItem = (JSONObject) convertView.getTag();
		try { jsonItem.put("expanded", expanded ? "1" : "0"); } catch (JSONException e) {}
		
		// The selected state of image_more mirrors the expanded state.
		convertView.findViewById(R.id.image_more).setSelected(expanded);
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_feedback:
			handleFeedbackClick();
			break;
		case R.id.layout_header:
			handleHeaderClick(v);
			break;
		}
	}

	void handleHeaderClick(View v) {
		JSONObject jsonItem = (JSONObject)v.getTag();
		boolean expanded = "1".equals(JSONUtil.getJsonString(jsonItem, "expanded"));
		// Relies on the header's direct parent being the row view whose tag holds the data that
		// setItemExpanded reads.
		View faqView = (View)v.getParent();
		setItemExpanded(faqView, !expanded);
	}
	
	void handleFeedbackClick() {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}
}
