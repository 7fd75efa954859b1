/*
 * Builds a STATUS request from the agent's app token and the given app name. On success it reads
 * the "status" field of the JSON response and passes it to the listener. With a null listener the
 * response is ignored.
 */
package com.lanviza.modules.distribution;

import com.lanviza.DistributionStatusListener;
import com.lanviza.agent.Agent;
import com.lanviza.library.http.HttpParams;
import com.lanviza.library.http.ResponseHandler;
import com.lanviza.network.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server (STATUS) about the distribution of an app and hands the status to the listener.
 */
public class DistributionChecker {

    private final Agent agent;
    private final ApiClient client;

    public DistributionChecker(Agent agent, ApiClient client) {
        this.agent = agent;
        this.client = client;
    }

    public void check(String app, final DistributionStatusListener listener) {
        HttpParams params = new HttpParams();
        params.put("token", agent.getAppToken());
        params.put("app", app);
        client.sendDistributionCheck(params, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                if (listener == null) {
                    return;
                }
                try {
                    // A body that is not JSON, or that lacks a status field, gives the listener
                    // null instead of throwing.
                    listener.onStatus(new JSONObject(response).getString("status"));
                } catch (JSONException e) {
                    listener.onStatus(null);
                }
            }
        });
    }
}
