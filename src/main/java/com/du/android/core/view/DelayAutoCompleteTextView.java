/*
 * Auto-complete field that holds back filtering until typing pauses for 750 ms, queueing each
 * request on a handler that later runs the inherited filtering.
 */
package com.du.android.core.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so filtering is attempted for text of any length.
        return true;
    }

    @Override
    protected void performFiltering(final CharSequence text, final int keyCode) {
    	// Empty text filters at once and cancels any queued request; other text replaces the
    	// queued message, so only the last keystroke within 750 ms triggers filtering.
    	if(getFilter() != null && text == null || text.length() < 1) {
    		mHandler.removeMessages(0);
    		super.performFiltering(text, keyCode);
    	} else {
	        mHandler.removeMessages(0);
	        mHandler.sendMessageDelayed(mHandler.obtainMessage(0, keyCode, 0, text), 750);
    	}
    }
}
