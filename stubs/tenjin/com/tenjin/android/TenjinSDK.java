/*
 * Stand-in for the Tenjin attribution SDK (com.tenjin.android.TenjinSDK), which the registries
 * don't serve. It has only the members that the library calls by reflection, keeps what was set
 * and prints each call, so a run can show what reached it. It sends nothing.
 */
package com.tenjin.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TenjinSDK {
    private static TenjinSDK instance;

    /** Every call made, in order, as "name(arguments)". */
    public static final List<String> calls = new ArrayList<>();

    public final String apiKey;
    public int appSubversion;
    public Boolean optedIn;
    public String[] optOutParams;
    public Boolean cacheEvents;
    public boolean connected;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null || !instance.apiKey.equals(apiKey)) instance = new TenjinSDK(apiKey);
        record("getInstance(" + apiKey + ")");
        return instance;
    }

    public void appendAppSubversion(int subversion) {
        appSubversion = subversion;
        record("appendAppSubversion(" + subversion + ")");
    }

    public void optIn() {
        optedIn = true;
        record("optIn()");
    }

    public void optOut() {
        optedIn = false;
        record("optOut()");
    }

    public void optOutParams(String[] params) {
        optOutParams = params;
        record("optOutParams(" + Arrays.toString(params) + ")");
    }

    public void setCacheEventSetting(Boolean cache) {
        cacheEvents = cache;
        record("setCacheEventSetting(" + cache + ")");
    }

    public void connect() {
        connected = true;
        record("connect()");
    }

    private static void record(String call) {
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("TenjinSDK stand-in: " + call);
    }
}
