/*
 * Stand-in for the Tenjin attribution SDK (com.tenjin.android.TenjinSDK), which the registries
 * don't serve. It has only the members that the library calls by reflection, and it records and
 * prints each call, so a run can show what reached it. It sends nothing.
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

    private final String apiKey;

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        if (instance == null || !instance.apiKey.equals(apiKey)) instance = new TenjinSDK(apiKey);
        record("getInstance(" + apiKey + ")");
        return instance;
    }

    public void appendAppSubversion(int subversion) {
        record("appendAppSubversion(" + subversion + ")");
    }

    public void optIn() {
        record("optIn()");
    }

    public void optOut() {
        record("optOut()");
    }

    public void optOutParams(String[] params) {
        record("optOutParams(" + Arrays.toString(params) + ")");
    }

    public void setCacheEventSetting(Boolean cache) {
        record("setCacheEventSetting(" + cache + ")");
    }

    public void connect() {
        record("connect()");
    }

    private static void record(String call) {
        synchronized (calls) {
            calls.add(call);
        }
        System.out.println("TenjinSDK stand-in: " + call);
    }
}
