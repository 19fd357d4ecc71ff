/* Stand-in for Google Play services auth's GoogleAuthUtil (plain stand-in, no sign-in service):
 * gives a new token for a Google account that the device's AccountManager holds. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil {

    public static String getToken(Context context, String email, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(email)) {
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("Unknown account " + email);
    }
}
