/*
 * Tracks push registration in a persisted state value and starts or stops GCM registration. One
 * lazily created instance keeps the first Context it gets. Every state read and write goes through
 * the "gcm_settings" preferences file, so the state survives restarts. registerGCM and
 * unregisterGCM record the in-progress state before calling GCMRegistrar. unregisterGCM also
 * stores the given credentials in public static fields.
 */
package ru.cyvino;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import ru.cyvino.utils.MALogger;

public class PushController {

    public static enum STATE {NONE, REGISTERING_GCM, REGISTERED_GCM, REGISTERING_MA, REGISTERED_MA, UNREGISTERING_GCM, UNREGISTERED_GCM, UNREGISTERING_MA, UNREGISTERED_MA};

    /**
     * The stored name is turned back into a state with valueOf. A missing key yields NONE, and an
     * unknown stored name is logged and also mapped to NONE.
     */
    public STATE getState(){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);

        try{
            return STATE.valueOf(settings.getString("state", STATE.NONE.toString()));
        }catch(IllegalArgumentException e){
            MALogger.ef("Illegal pushController state: " + e.getMessage());
        }catch(NullPointerException e){
            //may be "null" state is detected
            MALogger.ef("Null pushController state: " + e.getMessage());
        }

        return STATE.NONE;
    }

    /**
     * commit writes synchronously, so a getState call right after this returns the new value.
     */
    public void setState(STATE state){
        SharedPreferences settings = context.getSharedPreferences(FILENAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("state", state.name());
        editor.commit();
        MALogger.d("PushController set to " + state.name());
    }

    private static final String FILENAME = "gcm_settings";

    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static String sLogoutUsername = "";
    public static String sLogoutPass = "";

    private static PushController instance = null;

    /**
     * Not synchronized; the Context from the first call is kept for every later call.
     */
    public static PushController getInstance(Context context){
        if(instance == null)
            instance = new PushController(context);

        return instance;
    }

    private PushController(Context context){
        this.context = context;
    }

    private Context context;

    public String getPushToken(){
        return GCMRegistrar.getRegistrationId(context);
    }

    /**
     * An empty registration id means GCM has not issued one yet.
     */
    public boolean isRegisteredInGCM(){
        return (!GCMRegistrar.getRegistrationId(context).equals(""));
    }

    public void registerGCM(){

        setState(STATE.REGISTERING_GCM);

        GCMRegistrar.register(context, SENDER_ID);
    }

    public void unregisterGCM(String username, String pass){

        sLogoutUsername = username;
        sLogoutPass = pass;

        setState(STATE.UNREGISTERING_GCM);

        GCMRegistrar.unregister(context);
    }

    /**
     * Every state except REGISTERING_MA and REGISTERED_GCM starts GCM registration again,
     * including REGISTERED_MA and a REGISTERING_GCM already in progress.
     */
    public void registerIfNeeded(){

        switch (getState()){
            case NONE:
            case UNREGISTERED_MA:
            case REGISTERING_GCM:
            case UNREGISTERING_GCM:
            case UNREGISTERED_GCM:
            case UNREGISTERING_MA:
            case REGISTERED_MA:
                registerGCM();
                break;
            case REGISTERING_MA:
            case REGISTERED_GCM:
            default:
                //nothing to do, everything started
        }
    }
}
