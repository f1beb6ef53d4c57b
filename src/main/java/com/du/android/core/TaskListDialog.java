/*
 * Dialog fragment for creating or editing a task list, with a name field and eight colour
 * swatches. newInstance packs the list and a serializable callback into the arguments, and
 * onCreateDialog reads both back, ticks the swatch matching the list's colour and wires the
 * buttons. OK writes the name and calls onTaskListSave, Cancel or a back-out calls
 * onTaskListDialogCancel, and Delete is offered only for named, non-default lists. The OK button
 * is enabled only while the name is non-empty, checked in onStart and after every edit.
 */
package com.du.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.du.android.core.model.TaskList;
import com.du.android.core.util.TextWatcherAdapter;
import com.du.android.core.util.Util;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaskListDialog extends DialogFragment 
{
	private static final String LOG_TAG = "TaskListDialog";
	
	/**
	 * Serializable so the callback can travel in the argument Bundle. The activity is passed in at
	 * each call instead of being held.
	 */
	public interface TaskListDialogCallback<T extends Activity> extends Serializable
	{
		public void onTaskListSave(TaskList taskList, T act);
		public void onTaskListDialogCancel(T act);
		public void onTaskListDelete(TaskList taskList, T act);
	}
	
	/**
	 * One instance is shared by every swatch. A click shows the tick only on the clicked swatch
	 * and writes its colour straight into the same TaskList that OK later saves.
	 */
	public class OnColorClickListener implements View.OnClickListener
	{
		private List<View> colorViews;
		private TaskList taskList;
		
		public OnColorClickListener(List<View> colorViews, TaskList taskList)
		{
			this.colorViews = colorViews;
			this.taskList = taskList;
		}
		
		@Override
		public void onClick(View v) 
		{
			for(View view : colorViews)
			{
				View check = view.findViewById(R.id.selectedColorTick);

				if(view == v)
				{
					check.setVisibility(View.VISIBLE);
					
					int color = getColorFromView(v);					
					this.taskList.setColor(color);
					Log.d(LOG_TAG, "TaskList color set to: " + this.taskList.getColor());
				}
				else
				{
					check.setVisibility(View.GONE);
				}
			}
		}
	}

	private EditText editText;
	private TaskListDialogCallback<Activity> callback;

    public TaskListDialog() {
    }

    /**
     * The cast needs the AlertDialog built in onCreateDialog, and getButton returns a button only
     * once the dialog is shown, which is why onStart calls this.
     */
    private void checkSaveBtn()
	{
		AlertDialog dialog = (AlertDialog)getDialog();
		Button saveBtn = dialog.getButton(Dialog.BUTTON_POSITIVE);
		saveBtn.setEnabled(editText.getText().length() > 0);
	}
	
	/**
	 * The swatch with id color1 yields 0 without reading its background. Every other swatch must
	 * have a ColorDrawable background, or the cast throws.
	 */
	private static int getColorFromView(View colorView)
	{
		int color = 0;
		
		if(colorView.getId() != R.id.color1)
		{
			Drawable background = colorView.getBackground();
			ColorDrawable colorDrawable = (ColorDrawable)background;
			color = colorDrawable.getColor();
		}
		
		return color;
	}
	
	/**
	 * Use this factory rather than the bare constructor, because onCreateDialog reads both
	 * arguments without checking for them.
	 */
	static <T extends Activity> TaskListDialog newInstance(TaskList taskList, TaskListDialogCallback<T> callback)
	{
		TaskListDialog taskListDialog = new TaskListDialog();
		
		Bundle b = new Bundle();
		b.putSerializable("taskList", taskList);
		b.putSerializable("callback", callback);
		taskListDialog.setArguments(b);
		
		return taskListDialog;
	}
	
	/**
	 * Covers back presses and outside touches, and relies on callback having been set in
	 * onCreateDialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		callback.onTaskListDialogCancel(getActivity());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_create_tasklist, null);
				
		List<View> colorViews = new ArrayList<View>();
		View colorView = dialogView.findViewById(R.id.color1);
		colorViews.add(colorView);
		
		colorView = dialogView.findViewById(R.id.color2);
		colorViews.add(colorView);
		
		colorView = dialogView.findViewById(R.id.color3);
		colorViews.add(colorView);
		
		colorView = dialogView.findViewById(R.id.color4);
		colorViews.add(colorView);
		
		colorView = dialogView.findViewById(R.id.color5);
		colorViews.add(colorView);
		
		colorView = dialogView.findViewById(R.id.color6);
		colorViews.add(colorView);
		
		colorView = dialogView.findViewById(R.id.color7);
		colorViews.add(colorView);
		
		colorView = dialogView.findViewById(R.id.color8);
		colorViews.add(colorView);
		
		final TaskList taskList = (TaskList) getArguments().getSerializable("taskList");
		
		OnColorClickListener clickListener = new OnColorClickListener(colorViews, taskList);
		for(View view : colorViews)
		{
			view.setOnClickListener(clickListener);
		}
		
		// Ticks every swatch whose colour equals the list's colour, so no tick shows when none
		// matches, and a list colour of 0 ticks color1.
		for(View view : colorViews)
		{
			int color = getColorFromView(view);
			if(taskList.getColor() == color)
			{
				View check = view.findViewById(R.id.selectedColorTick);
				check.setVisibility(View.VISIBLE);
			}
		}
		
		editText = (EditText) dialogView.findViewById(R.id.task_list_name_edit);				
		editText.setText(taskList.getName());
		editText.addTextChangedListener(new TextWatcherAdapter() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkSaveBtn();
			}
		});
		
		callback = (TaskListDialogCallback<Activity>) getArguments().getSerializable("callback");
		
		builder.setView(dialogView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
			{
			public void onClick(DialogInterface dialog, int id) 
			{
				taskList.setName(editText.getText().toString());
				callback.onTaskListSave(taskList, getActivity());
				dismiss();
			}
		})
		.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) {
				callback.onTaskListDialogCancel(getActivity());
				dismiss();
			}
		});
		
		// Delete is hidden for default lists and for lists with no name yet, such as a list being
		// created.
		if(!taskList.isDefault() && !Strings.isNullOrEmpty(taskList.getName()))
		{
			builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() 
			{					
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					callback.onTaskListDelete(taskList, getActivity());
					dismiss();
				}
			});
		}
		
		return builder.create();
	}
	
	/**
	 * The buttons exist by now, so the save state can be checked. The keyboard opens only when the
	 * name is empty.
	 */
	@Override
	public void onStart() {
		super.onStart();
		checkSaveBtn();
		if(editText.getText().length() == 0) {
			Util.showKeyboard(getActivity(), editText);
		}
	}
}
