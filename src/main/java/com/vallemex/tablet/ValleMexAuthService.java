/*
 * Hosts the app's account authenticator for the system: onCreate builds a ValleMexAuthenticator
 * tied to this service, and onBind returns that authenticator's binder, or null if onCreate has
 * not set it.
 */
package com.vallemex.tablet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.vallemex.common.util.Logger;

public class ValleMexAuthService extends Service
{
    
    static String                CNAME = ValleMexAuthService.class.getSimpleName();
    
    private ValleMexAuthenticator authManager;
    
    public ValleMexAuthService()
    {
        super();
    }
    
    @Override
    public void onCreate()
    {
        Logger.d(CNAME, "auth service onCreate()");
        // Each construction also moves the shared accounts listener over to the new instance.
        this.authManager = new ValleMexAuthenticator(this);
        
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.d(CNAME, "auth service onBind()");
        IBinder ret = null;
        if (this.authManager != null)
            ret = this.authManager.getIBinder();
        return ret;
    }
    
}
