// Stand-in for GoogleAccountCredential under its obfuscated name. Sign-in is not rebuilt: it only holds the
// chosen account name and offers the platform's account chooser.
package com.google.b.a.b.a.a.b.a;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.util.Collection;

public class a {
    private static final String ACCOUNT_TYPE = "com.google";

    private String accountName;

    private a() {
    }

    /** Like usingOAuth2(context, scopes); the scopes are not used. */
    public static a a(Context context, Collection<String> scopes) {
        return new a();
    }

    /** The selected account name, or null. */
    public String a() {
        return accountName;
    }

    /** Selects the account by name; null clears it. */
    public void a(String accountName) {
        this.accountName = accountName;
    }

    /** The platform's chooser for Google accounts, with the selected account preselected. */
    public Intent b() {
        Account selected = accountName == null ? null : new Account(accountName, ACCOUNT_TYPE);
        return AccountManager.newChooseAccountIntent(selected, null, new String[] { ACCOUNT_TYPE },
                null, null, null, null);
    }
}
