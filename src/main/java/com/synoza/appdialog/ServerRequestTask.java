/*
 * Builds the request parameters from the shared set plus the caller and either a data string or
 * numbered arguments with an event. It posts them to the server's request action and parses the
 * JSON answer into fields. Those fields are written on the worker thread, and the handler's owner
 * reads them through the getters after message 1 arrives. One of the two init forms must run
 * before run.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.util.Log;

import com.synoza.util.HttpPoster;
import com.synoza.util.UpdateState;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Runs a server call requested by the web view and keeps its answer.
 * Reports to its handler: 1 done, 0 failed.
 */
public class ServerRequestTask implements Runnable {

    private static final String TAG = "ServerRequestTask";

    private AppdialogApplication app;
    private Handler handler;
    private String caller;
    private String data;
    private String[] args;
    private String event;

    /**
     * Boxed so that an answer without appState stays null and is not mistaken for zero.
     */
    private Integer state;
    private String script;
    private String functionName;
    private String argument;
    private UpdateState updateState;

    public void init(AppdialogApplication app, Handler handler, String caller, String data) {
        this.app = app;
        this.handler = handler;
        this.caller = caller;
        this.data = data;
    }

    public void init(AppdialogApplication app, Handler handler, String caller, String[] args, String event) {
        // Chains to the first form with null data, so a task built this way sends arg0..argN and
        // event but never a data parameter.
        init(app, handler, caller, null);
        this.args = args;
        this.event = event;
    }

    @Override
    public void run() {
        HashMap<String, String> params = UpdateState.requestParams(app);
        // A missing caller or event is sent as an empty value rather than left out.
        params.put("caller", caller != null ? caller : "");
        if (data != null) {
            params.put("data", data);
        }
        if (args != null) {
            // Example: args {"a","b"} become arg0=a and arg1=b; the event parameter is only sent
            // together with args.
            for (int i = 0; i < args.length; i++) {
                params.put("arg" + i, args[i]);
            }
            params.put("event", event != null ? event : "");
        }
        try {
            JSONObject answer = new JSONObject(new HttpPoster().post(app.getServerUrl() + "?action=request", "POST", params));
            // Any state other than "ok", a missing one included, goes through the catch below and
            // ends in message 0.
            if (!"ok".equals(answer.optString("state"))) {
                throw new Exception("server answered " + answer.optString("message"));
            }
            state = answer.has("appState") ? answer.getInt("appState") : null;
            // With the null default, these stay null when the keys are absent.
            script = answer.optString("script", null);
            functionName = answer.optString("functionName", null);
            if (answer.has("data")) {
                // The data value is turned into text whatever its JSON type, then escaped by
                // WebViewActivity so it can be placed in a script call.
                argument = WebViewActivity.escapeForScript(answer.get("data").toString());
            }
            // Only an object under update creates an UpdateState; otherwise getUpdateState returns
            // null.
            if (answer.optJSONObject("update") != null) {
                updateState = new UpdateState(app);
                updateState.read(answer.getJSONObject("update"));
            }
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            Log.w(TAG, "Server request failed: " + e.getLocalizedMessage());
            handler.sendEmptyMessage(0);
        }
    }

    public Integer getState() { return state; }
    public String getScript() { return script; }
    public String getFunctionName() { return functionName; }
    /**
     * Returns the caller given to init.
     */
    public String getFunction() { return caller; }
    public String getArgument() { return argument; }
    public UpdateState getUpdateState() { return updateState; }
}
