/*
 * Implements the system account authenticator for the account type named by the app_package_name
 * string, and logs the user out when that account disappears. Each new instance unregisters the
 * previous instance's listener, snapshots the current accounts into the static beforeAccounts and
 * registers itself, and onAccountsUpdated compares that snapshot with each new list. The instance
 * addAccount either toasts that only one account is allowed or opens IndexActivity. The static
 * addAccount and removeAccount create and delete the account directly.
 */
package com.vallemex.tablet;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.vallemex.common.Constants;
import com.vallemex.common.util.Base64Util;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.wz.ToastFactory;
import com.vallemex.tablet.task.LogoutTask;

public class ValleMexAuthenticator extends AbstractAccountAuthenticator implements OnAccountsUpdateListener
{
    static String          CNAME          = ValleMexAuthenticator.class.getSimpleName();
    
    private AccountManager accountManager;
    
    /**
     * Accounts seen at the last handled update, shared by every instance; onAccountsUpdated
     * compares it with the next list to see whether the app's account vanished.
     */
    static Account[]       beforeAccounts = null;
    
    private Context        ctx;
    
    /** The authenticator whose listener is currently registered, replaced by each new instance. */
    private static ValleMexAuthenticator registered = null;
    
    public ValleMexAuthenticator(Context context)
    {
        super(context);
        this.ctx = context;
        accountManager = AccountManager.get(context.getApplicationContext());
        
        // The class lock keeps two constructions from interleaving, so only one instance's
        // listener stays attached.
        synchronized (ValleMexAuthenticator.class)
        {
            if (registered != null)
            {
                registered.accountManager.removeOnAccountsUpdatedListener(registered);
            }
            // The snapshot is taken before registering because passing true asks for an immediate
            // callback with the current accounts; that first call then finds nothing removed.
            beforeAccounts = accountManager.getAccounts();
            accountManager.addOnAccountsUpdatedListener(this, null, true);
            registered = this;
        }
    }
    
    @Override
    public void onAccountsUpdated(Account[] accounts)
    {
        try
        {
            boolean isRemoved = false;
            boolean alreadyAdded = false;
            if (beforeAccounts == null)
            {
                beforeAccounts = accounts;
            }
            else
            {
                String zpcAccountType = ctx.getString(R.string.app_package_name);
                for (Account account : beforeAccounts)
                {
                    if (zpcAccountType.equals(account.type))
                    {
                        alreadyAdded = true;
                    }
                }
                
                // The username is stored Base64-encoded; with none stored nobody is logged in, so
                // the snapshot is not refreshed and no logout can start.
                String zpcAccountName = Base64Util.decode(PrefsUtil.get(ctx, "vallemex_username", ""));
                if (!StringUtil.isEmpty(zpcAccountName))
                {
                    isRemoved = true;
                    for (Account account : accounts)
                    {
                        Logger.w(CNAME, account.toString());
                        if (zpcAccountType.equals(account.type))
                        {
                            isRemoved = false;
                        }
                    }
                    beforeAccounts = accounts;
                    
                    // Example: snapshot [app account], new list [] and a stored username give
                    // alreadyAdded true and isRemoved true, so LogoutTask runs; if the new list
                    // still holds the account, isRemoved stays false.
                    if (alreadyAdded && isRemoved)
                        new LogoutTask(ctx, true, true).executeOnExecutor(Constants.EXECUTOR, "");
                }
            }
        }
        catch (Exception ex)
        {
            Logger.e(CNAME, ExceptionUtil.exception(ex));
        }
        
    }
    
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException
    {
        if (ctx == null)
        {
            return new Bundle();
        }
        
        // Every path here returns an empty Bundle; only an exception returns null.
        try
        {
            String account = PrefsUtil.get(ctx, "vallemex_username", "");
            account = Base64Util.decode(account);
            String packgeName = ctx.getString(R.string.app_package_name);
            
            boolean hasAccount = false;
            Account[] accounts = accountManager.getAccountsByType(packgeName);
            // Only exactly one existing account counts; with none, or with two or more, the login
            // screen opens.
            if (accounts != null && accounts.length == 1)
            {
                hasAccount = true;
            }
            if (hasAccount)
            {
                // The toast is posted through an AsyncTask so ToastFactory runs in onPostExecute
                // on the main thread.
                new ToastMessageTask().executeOnExecutor(Constants.EXECUTOR, new String[] { ctx.getString(R.string.msg_only_one_account) });
                return new Bundle();
            }
            else
            {
                Intent intent = new Intent(ctx, IndexActivity.class);
                intent.putExtra("isAccount", true);
                // ctx is the hosting service rather than an activity, so the new activity needs
                // FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return new Bundle();
    }
    
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException
    {
        return null;
    }
    
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        return null;
    }
    
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
    {
        return null;
    }
    
    @Override
    public String getAuthTokenLabel(String authTokenType)
    {
        return null;
    }
    
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException
    {
        return null;
    }
    
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException
    {
        return null;
    }
    
    /**
     * Adds the app-type account named username without user interaction; false for a null context
     * or empty name, otherwise addAccountExplicitly's result, which is false when the account
     * already exists.
     */
    public static boolean addAccount(Context context, String username) throws NetworkErrorException
    {
        if (context == null || StringUtil.isEmpty(username))
        {
            return false;
        }
        else
        {
            AccountManager accountManager = AccountManager.get(context);
            Account account = new Account(username, context.getString(R.string.app_package_name));
            return accountManager.addAccountExplicitly(account, "passowrd", null);
        }
    }
    
    /**
     * Removes the app-type account only when exactly one exists, without waiting for the removal,
     * and returns true whenever context is non-null even if nothing was removed.
     */
    public static boolean removeAccount(Context context) throws NetworkErrorException
    {
        if (context == null)
        {
            return false;
        }
        
        String packgeName = context.getString(R.string.app_package_name);
        Account[] accounts = AccountManager.get(context).getAccountsByType(packgeName);
        
        if (accounts != null && accounts.length == 1)
        {
            AccountManager accountManager = AccountManager.get(context);
            // With a null callback and handler the removal finishes in the background, and a
            // registered listener then gets onAccountsUpdated.
            accountManager.removeAccount(accounts[0], null, null);
        }
        
        return true;
    }
    
    /**
     * Passes the message through doInBackground unchanged so that onPostExecute shows it on the
     * main thread.
     */
    private class ToastMessageTask extends AsyncTask< String, String, String >
    {
        @Override
        protected String doInBackground(String... value)
        {
            return value[0];
        }
        
        @Override
        protected void onPostExecute(String message)
        {
            ToastFactory.show(ctx.getApplicationContext(), message);
        }
    }
}
