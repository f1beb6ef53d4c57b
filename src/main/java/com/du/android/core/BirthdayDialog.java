/*
 * Shows a birthday reminder dialog for a BirthdayTask passed in as the "task" fragment argument.
 * onCreateDialog inflates a layout with call, text and contact buttons and attaches one shared
 * listener to all three. The listener routes each click by view id to call, sendText or
 * openContact. Each of these builds an intent for the task's contact and starts it from the host
 * activity. Instances should come from newInstance so that the argument exists when the dialog is
 * created.
 */
package com.du.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;

import com.du.android.R;
import com.du.android.core.model.BirthdayTask;

/**
 * Displays birthday reminder with action dialog.
 */
public class BirthdayDialog extends DialogFragment {

    private static final String LOG_TAG = "BirthdayDialog";

    /**
     * Create {@link BirthdayDialog} instance.
     * @param task Birthday task.
     * @return {@link BirthdayDialog} instance.
     */
    static BirthdayDialog newInstance(BirthdayTask task) {

        BirthdayDialog fragment = new BirthdayDialog();
        Bundle args = new Bundle();
        // The task is stored in the fragment arguments rather than in a field, so onCreateDialog
        // can read it back under the same "task" key, even after the framework recreates the
        // fragment.
        args.putParcelable("task", task);
        fragment.setArguments(args);
        return fragment;
    }

    private void sendText(BirthdayTask task) {
        Intent chosenIntent = ContactsManager.createSendTextIntent(task, getActivity());
        // The chooser lets the user pick the app that sends the greeting; ContactsManager adds the
        // contact's email and phone only when they are present.
        startActivity(Intent.createChooser(chosenIntent, getString(R.string.bd_chooser_title)));
    }

    /**
     * Start Calling phone to birthday person.
     */
    public void call(BirthdayTask task) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + task.getContact().getPrimaryPhone()));
        // The dial activity starts only if some app resolves ACTION_DIAL, which avoids an
        // ActivityNotFoundException; otherwise the tap does nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BirthdayTask task = getArguments().getParcelable("task");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View viewInflated = getActivity().getLayoutInflater().inflate(R.layout.dialog_birthday, null);

        View buttonCall = viewInflated.findViewById(R.id.btn_birthday_call);
        View buttonText = viewInflated.findViewById(R.id.btn_birthday_text);
        View buttonDetails = viewInflated.findViewById(R.id.btn_birthday_contact);

        BirthdayClickListener clickListener = new BirthdayClickListener(task);
        buttonCall.setOnClickListener(clickListener);
        buttonText.setOnClickListener(clickListener);
        buttonDetails.setOnClickListener(clickListener);

        // Hiding the button when there is no primary phone keeps call from building a "tel:null"
        // URI from this dialog.
        buttonCall.setVisibility(task.getContact().getPrimaryPhone() == null ? View.GONE : View.VISIBLE);

        builder.setTitle(R.string.bd_chooser_title)
                .setView(viewInflated);
        return builder.create();
    }

    /**
     * Start contact details activity.
     */
    public void openContact(BirthdayTask task) {
        Log.d(LOG_TAG, "OPEN CONTACT----------------------- " + task.getContact().getId());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, task.getContact().getLookupId());
        // The stored lookup key is resolved to a current contact URI before viewing, and the
        // activity starts only if something can handle it.
        intent.setData(ContactsContract.Contacts.lookupContact(getActivity().getContentResolver(), uri));
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Click listener that dispatches the dialog's contact actions.
     */
    public class BirthdayClickListener implements View.OnClickListener {

        private BirthdayTask task;

        public BirthdayClickListener(BirthdayTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            // A click on any other view falls through all three branches and is ignored.
            if (view.getId() == R.id.btn_birthday_call) {
                call(this.task);
            } else if (view.getId() == R.id.btn_birthday_text) {
                sendText(this.task);
            } else if (view.getId() == R.id.btn_birthday_contact) {
                openContact(this.task);
            }
        }
    }
}
