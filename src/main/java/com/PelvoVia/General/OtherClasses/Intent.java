/*
 * Custom broadcast action strings shared across the app; because this class has the same simple
 * name as android.content.Intent, code that needs both must fully qualify one.
 */
package com.PelvoVia.General.OtherClasses;

public class Intent {

    public static final String ACTION_CHANGE_VOICE_RECORDS = "com.PelvoVia.Intent.Action.ACTION_CHANGE_VOICE_RECORDS";
    public static final String ACTION_CHANGE_CALL_RECORDS = "com.PelvoVia.Intent.Action.ACTION_CHANGE_CALL_RECORDS";
    public static final String ACTION_ADD_CALL_RECORD_CALLING = "com.PelvoVia.Intent.Action.ACTION_ADD_CALL_RECORD_CALLING";
    public static final String ACTION_CLOSE_ALL_ACTIVITY = "com.PelvoVia.Intent.Action.ACTION_CLOSE_ALL_ACTIVITY";
}
