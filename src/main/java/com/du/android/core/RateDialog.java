/*
 * A dialog asking the user to rate the app, with three buttons in a custom layout that one
 * listener routes to rate, later or never. Each choice dismisses the dialog, writes a flag to the
 * app's preferences and logs an analytics event. Later, and cancelling, reset the run count to 0,
 * while rate and never set RATE_DONE to true.
 */
package com.du.android.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.du.android.core.util.Util;

public class RateDialog extends DialogFragment {
  
  private static final String LOG_TAG = "RateDialog";

  /**
   * The arguments bundle is empty; the dialog needs no input.
   */
  static RateDialog newInstance() {
    RateDialog dialog = new RateDialog();
    Bundle args = new Bundle();
    dialog.setArguments(args);
    return dialog;
  }

  public void later() {
    Log.d(LOG_TAG, "RateDialog later()");
    getDialog().dismiss();
    
    // reset run count
    SharedPreferences prefs = DuApplication.getDuPreferences(getActivity());
    // apply writes the preference asynchronously, so the dismissal is not blocked by disk I/O.
    prefs.edit().putInt(DuApplication.RUN_COUNT, 0).apply();
    
    Util.logEventToAnalytics(getActivity(), "UX", "btn_rate", "rate_later");
  }

  public void never() {
    Log.d(LOG_TAG, "RateDialog never()");
    getDialog().dismiss();

    // never ask again
    SharedPreferences prefs = DuApplication.getDuPreferences(getActivity());
    prefs.edit().putBoolean(DuApplication.RATE_DONE, true).apply();

    Util.logEventToAnalytics(getActivity(), "UX", "btn_rate", "rate_never");
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    Log.d(LOG_TAG, "RateDialog onCancel()");
    
    // A cancel is recorded exactly as if the user had pressed later.
    later();
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    
    // First instantiate the builder
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();

    // Inflate the dialog layout
    View v = inflater.inflate(R.layout.dialog_rate, null);
    View btnRate = v.findViewById(R.id.btn_rate);
    View btnLater = v.findViewById(R.id.btn_rate_later);
    View btnNever = v.findViewById(R.id.btn_rate_never);

    RateClickListener rateClickListener = new RateClickListener();
    btnRate.setOnClickListener(rateClickListener);
    btnLater.setOnClickListener(rateClickListener);
    btnNever.setOnClickListener(rateClickListener);

    // The builder is non-cancelable, so the user is expected to pick one of the three buttons.
    builder.setMessage(R.string.rate_dialog_text).setView(v).setCancelable(false);

    return builder.create();
  }

  public void rate() {
    Log.d(LOG_TAG, "RateDialog rate()");
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      boolean isPaid = DuApplication.isPaid(getActivity());
      intent.setData(Uri.parse("market://details?id=com.du.android" + (isPaid ? ".more" : "")));
      startActivity(intent);
    } catch (Exception e) {
      // Reached when no app handles the market URI, because startActivity then throws.
      Toast.makeText(getActivity(), "No market app found...", Toast.LENGTH_SHORT).show();
      Log.e(LOG_TAG, "Unable to rate", e);
    }
    
    // never ask again if rate
    SharedPreferences prefs = DuApplication.getDuPreferences(getActivity());
    // RATE_DONE is set even if the store could not be opened, so the prompt is not shown again
    // either way.
    prefs.edit().putBoolean(DuApplication.RATE_DONE, true).apply();
    
    getDialog().dismiss();
    Util.logEventToAnalytics(getActivity(), "UX", "btn_rate", "rate_now");
  }
  
  public class RateClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      
      // Dispatches by view id; clicks from any other view do nothing.
      if (v.getId()==R.id.btn_rate)
        rate();
      else if (v.getId()==R.id.btn_rate_later)
        later();
      else if (v.getId()==R.id.btn_rate_never)
        never();

    }

  }
}
