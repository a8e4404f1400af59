/*
 * Sends a multipart POST through HttpCommand, parses the reply as JSON, turns its status and code
 * into errorCode and errorMsg, and then fires the completion listener. With no connection, or when
 * test data is set, it skips the network. In that case it posts a delayed message to the shared
 * handler, and handleCommandMessage turns it into a no-connection error or a parse of the test
 * JSON. If the parsed code is 2 and no re-login has been tried, it runs an auto-login
 * LoginCommand; on success the same request is executed once more, and on failure an
 * invalid-session error is reported.
 */
package app.pattern;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Pair;

import app.util.JSONUtil;
import app.util.Logger;
import app.util.NetUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoginCommand;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCommand extends SimpleCommand implements Command.OnCommandCompletedListener{
	/**
	 * Codes 3000 to 3002 form the range isNetworkError checks; 5000 and 5001 lie outside it.
	 */
	public static final int ERR_JSON_NO_CONNECTION = 3000;
	public static final int ERR_JSON_SERVER_ERROR = 3001;
	public static final int ERR_JSON_INVALID_FORMAT = 3002;
	public static final int ERR_JSON_INVALID_SESSION = 5001;
	public static final int ERR_JSON_API_FAILED  = 5000;
	
	Context context;
	String url;
	/**
	 * Stays true once set, so a second code 2 reply fires the listener instead of logging in
	 * again.
	 */
	boolean isRelogined;
	
	String status;
	int code;
	String errorMsg;
	JSONObject responseBody;
	String fileName;
	ArrayList<Pair<String, Object>> postBody;
	
	HttpCommand httpCommand;
	public String getStatus(){
		return status;
	}
	public int getCode(){
		return code;
	}
	public void setFileName(String fileName){
		this.fileName = fileName;
	}
	
	
	/**
	 * Shared by all instances, it holds each command from executeRequest until Fire or cancel
	 * removes it.
	 */
	static ArrayList<JSONCommand> requestingJSONCommands = new ArrayList<JSONCommand>();
	
	/**
	 * Each instance takes two fresh ids from the shared serial and uses them as message what
	 * values on the shared handler.
	 */
	int noConnectionCommandId = getCommandId();
	int testResultCommandId = getCommandId();
	JSONObject testResponseData;
	public JSONCommand(Context context, String url) {
		super();
		postBody = new ArrayList<Pair<String,Object>>();
		this.context = context;
		this.url = url;
	}
	/**
	 * A null value is sent as an empty string rather than dropped.
	 */
	public void addPostBodyVariable(String key, String value){
		if(value == null)
			value = "";
		postBody.add(new Pair<String, Object>(key, value));
	}
	public void addJPGBitmapVariable(String key, Bitmap bitmap){
		ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
		bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		byte[] data = bos.toByteArray();
		postBody.add(new Pair<String, Object>(key, new ByteArrayBody(data, "image.jpg")));
	}
	/**
	 * A server code that parseResponseData copies into errorCode also counts if it happens to fall
	 * in 3000 to 3002.
	 */
	public boolean isNetworkError(){
		return errorCode >= ERR_JSON_NO_CONNECTION && errorCode <= ERR_JSON_INVALID_FORMAT;
	}
	public String getErrorMsg(){
		return errorMsg;
	}
	public JSONObject getBody(){
		return responseBody;
	}
	public void setTestResultData(JSONObject resultData){
		testResponseData = resultData;
	}
	
	@Override
	public void execute() {
		executeRequest();
	}
	@Override
	public void cancel(){
		if(httpCommand != null){
			httpCommand.cancel();
			httpCommand = null;
		}
		// Drops a pending no-connection or test-result message, so a cancelled command does not
		// fire later.
		removeCommandMessage(noConnectionCommandId);
		removeCommandMessage(testResultCommandId);
		requestingJSONCommands.remove(this);
	}
	
	@Override
	public void Fire() {
		super.Fire();
		requestingJSONCommands.remove(this);
	}
	void executeRequest(){
		// A retry after re-login is already in the list.
		if(!requestingJSONCommands.contains(this))
			requestingJSONCommands.add(this);
		if(!NetUtil.isInternetConnected(context)){
			// The listener is then called later from the handler, not from inside execute.
			sendMessage(obtainCommandMessage(noConnectionCommandId, 0, 0), 10);
		}else if(testResponseData != null){
			sendMessage(obtainCommandMessage(testResultCommandId, 0, 0), 10);
		}else{
			httpCommand = new HttpCommand();
			httpCommand.setOnCommandResult(this);
			httpCommand.setUrl(url);
			httpCommand.setPostBody(postBody);
			httpCommand.multipartExecute();
		}
	}
	@Override
	public void onCommandCompleted(Command comm) {
		// Any HTTP failure is reported as ERR_JSON_SERVER_ERROR, so the HttpCommand's own code is
		// not kept.
		errorCode = comm.getErrorCode();
		if(errorCode != ERR_SUCCESS){
			errorCode = ERR_JSON_SERVER_ERROR;
			errorMsg = context.getResources().getString(R.string.json_err_server_error);
		}else{
			String responseText = httpCommand.getResponseText();
			Logger.writeLog(Logger.TAG_COMM,responseText);
			try {
				JSONObject obj = new JSONObject(responseText);
				parseResponseData(obj);
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = ERR_JSON_INVALID_FORMAT;
				errorMsg = context.getResources().getString(R.string.json_err_invalid_format);
			}
		}
		// code is only updated by a successful parse, so after an HTTP or format error it keeps
		// its earlier value, which is 0 on a first run.
		if(code == 2 && !isRelogined)
			reLogin();
		else
			Fire();
	}

	void parseResponseData(JSONObject obj) throws JSONException{
		responseBody = obj;
		// A reply with no status and no code counts as success, because they default to "ok" and
		// 0.
		status = JSONUtil.getJsonString(obj, "status", "ok");
		code = JSONUtil.getJsonInt(obj, "code", 0);
		// Code 2, for example, looks up the string resource SERVER_CODE_2; getIdentifier returns 0
		// when there is none, which leaves the message empty.
		int resId = context.getResources().getIdentifier("SERVER_CODE_"+code , "string", context.getPackageName());
		if(resId > 0)
			errorMsg = context.getResources().getString(resId);
		else
			errorMsg = "";
		
		// For example, {"status":"fail","code":7} gives errorCode 7, while status "ok" gives
		// success whatever the code is.
		errorCode = "ok".equals(status)?ERR_SUCCESS:code;
	}
	@Override
	public void handleCommandMessage(Message msg) {
		int commandId = msg.what;
		if(commandId == testResultCommandId){
			try {
				parseResponseData(testResponseData);
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = ERR_JSON_INVALID_FORMAT;
				errorMsg = context.getResources().getString(R.string.json_err_invalid_format);
			}
			Fire();
		}else if(commandId == noConnectionCommandId){
			errorCode = ERR_JSON_NO_CONNECTION;
			errorMsg = context.getResources().getString(R.string.json_err_no_connection);
			Fire();
		}
	}
	void reLogin() {
		isRelogined = true;
		LoginCommand cmd = new LoginCommand(false);
		cmd.setLoginDataWithAutoLogin();
		cmd.setOnCommandResult(new Command.OnCommandCompletedListener() {
			
			@Override
			public void onCommandCompleted(Command command) {
				
				// On success, execute runs again with the same url, postBody and listener.
				if(command.getErrorCode() != ERR_SUCCESS){
					errorMsg = "세션이 만료되었습니다.";
					errorCode = ERR_JSON_INVALID_SESSION;
					Fire();
				}else{
					errorMsg = null;
					errorCode = ERR_SUCCESS;
					execute();
				}
			}
		});
		cmd.execute();
	}
}
