// Stand-in for google-api-client-android's GoogleAccountCredential. Sign-in is not rebuilt: it only holds the
// chosen account name and offers the platform's account chooser. As the real one, it is the HttpRequestInitializer
// of the requests it signs; its "token" is the account name, which the Tasks service stand-in (TasksTransport)
// takes to choose the account's store.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {
    private static final String ACCOUNT_TYPE = "com.google";

    private String accountName;

    private GoogleAccountCredential() {
    }

    /** The scopes are not used. */
    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    /** The selected account name, or null. */
    public final String getSelectedAccountName() {
        return accountName;
    }

    /** Selects the account by name; null clears it. */
    public final GoogleAccountCredential setSelectedAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    /** The platform's chooser for Google accounts, with the selected account preselected. */
    public final Intent newChooseAccountIntent() {
        Account selected = accountName == null ? null : new Account(accountName, ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[] { ACCOUNT_TYPE },
                null, null, null, null);
    }

    /**
     * Signs each request with the account selected when it runs: "Bearer " and the account name. Without an
     * account the request goes unsigned.
     */
    @Override
    public void initialize(HttpRequest request) {
        request.setInterceptor(new HttpExecuteInterceptor() {
            @Override
            public void intercept(HttpRequest request) {
                if (accountName != null) {
                    request.getHeaders().setAuthorization("Bearer " + accountName);
                }
            }
        });
    }
}
