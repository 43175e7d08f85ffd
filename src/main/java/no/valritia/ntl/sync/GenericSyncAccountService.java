/*
 * Runs a minimal account authenticator so that Android can keep an account whose type is the sync
 * authorities string. GetAccount builds that account on each call from the fixed name and that
 * string resource. Two calls give equal accounts, since Account compares by name and type.
 * onCreate builds the authenticator and onBind hands out its binder. The authenticator offers no
 * user-facing operation: addAccount and confirmCredentials return null, and every other operation
 * throws UnsupportedOperationException.
 */
package no.valritia.ntl.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import no.valritia.ntl.R;

/**
 * Hosts the authenticator of the app's sync account. The account holds no credentials:
 * it only carries the sync settings and values as user data.
 */
public class GenericSyncAccountService extends Service {
    /**
     * The name, together with the account type, identifies the single sync account. Changing it
     * makes GetAccount point at a different account from one already added.
     */
    public static final String ACCOUNT_NAME = "sync";

    private Authenticator mAuthenticator;

    public static Account GetAccount(Context context) {
        return new Account(ACCOUNT_NAME, context.getString(R.string.sync_authorities));
    }

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // mAuthenticator was set in onCreate, which Android runs before any onBind.
        return mAuthenticator.getIBinder();
    }

    static class Authenticator extends AbstractAccountAuthenticator {
        public Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
                throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }
    }
}
