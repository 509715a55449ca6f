package com.norvilin.twilio_voice.sync_contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Service which associates the Authenticator with the framework.
 */
public final class AccountAuthenticatorService extends Service {

    /**
     * Minimal authenticator: adding and confirming accounts return null, and every other request
     * throws UnsupportedOperationException.
     */
    public static final class StubAccountAuthenticator extends AbstractAccountAuthenticator {

        public StubAccountAuthenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse r, String s,
                                 String s2, String[] strings, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String s) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] strings) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
            throw new UnsupportedOperationException();
        }
    }

    private StubAccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Created once per service instance; onBind relies on it being set here before any bind.
        mAuthenticator = new StubAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Gives the framework the binder that routes account requests to this authenticator.
        return mAuthenticator.getIBinder();
    }
}
