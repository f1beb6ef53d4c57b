/*
 * Shows and edits one task. The fragment copies a task from its arguments or saved state, binds
 * its fields to the views, and writes each edit back into that copy. Button clicks go through one
 * listener to the pickers and dialogs. Their callbacks change the copy and call updateDateViews,
 * whose button texts in turn enable or disable the matching remove buttons. The host activity must
 * implement Callbacks, which receives deletes and saves. When the activity's intent carries the
 * notification flag, onResume opens a postpone/done dialog once.
 */
package com.du.android.core;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.doomonafireball.betterpickers.radialtimepicker.RadialTimePickerDialog;
import com.du.android.core.broadcast.CommonBroadcasts;
import com.du.android.core.model.Repetition;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.storage.StorageFactory;
import com.du.android.core.storage.TaskStorage;
import com.du.android.core.util.TextWatcherAdapter;
import com.du.android.core.util.Util;
import com.du.android.core.view.DatePickerAdapter;
import com.du.android.core.view.TimePickerAdapter;
import com.google.common.base.Strings;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskDetailFragment extends Fragment implements AdapterView.OnItemSelectedListener,
		DatePickerAdapter.DatePickerCallback, TimePickerAdapter.TimePickerCallback
{

	/**
	 * Key under which this fragment is stored in the repetition dialog's arguments through
	 * FragmentManager.putFragment, so the dialog can find its current instance.
	 */
	static final String FRAGMENT_REF = "fragment_ref";

	/**
	 * Keeps a remove button enabled only while its paired button shows text; updateDateViews and
	 * removeLocReminderClick clear that text to null, which disables the remove button again.
	 */
	private class BtnTextWatcher extends TextWatcherAdapter
	{

		private final ImageButton button;

		public BtnTextWatcher(ImageButton button)
		{
			this.button = button;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			button.setEnabled(s.length()>0);
		}

	}

	public interface Callbacks
	{

		void onTaskDeleted(Task task, TaskDetailFragment detailFragment);

		void onTaskSave(Task task, TaskDetailFragment detailFragment);

	}

	/**
	 * Sends each click to its handler by view id; a click from any other id does nothing.
	 */
	private class DetailsButtonsListener implements View.OnClickListener
	{
		
		@Override
		public void onClick(View v)
		{
			final int id = v.getId();
			if(id==R.id.taskDueBtn)
			{
				showDatePickerDialog(v);
			}
			else if(id==R.id.taskRepetitionBtn)
			{
				showRepetitionDialog(v);
			}
			else if(id==R.id.taskReminderBtn)
			{
				showTimePickerDialog(v);
			}
			else if(id==R.id.taskDueBtnRemove)
			{
				removeDueClick(v);
			}
			else if(id==R.id.taskRepetitionBtnRemove)
			{
				removeRepetitionClick(v);
			}
			else if(id==R.id.taskReminderBtnRemove)
			{
				removeReminderClick(v);
			}
			else if(id==R.id.locatationReminderBtn)
			{
				locReminderClick(v);
			}
			else if(id==R.id.locationReminderBtnRemove)
			{
				removeLocReminderClick(v);
			}
			else if(id==R.id.createTaskCheckBoxDone)
			{
				checkBoxClick(v);
			}
		}
		
	}

	/**
	 * The done button passes 0, which taskActionBtnPostoneClick treats as "mark done". Each snooze
	 * button passes the minutes stored in its tag by onCreateDialog. The dialog is dismissed after
	 * any click, even an unmatched one.
	 */
	private class TaskActionsListener implements View.OnClickListener
	{

		private TaskActionsDialog dialog;

		public TaskActionsListener(TaskActionsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v)
		{
			final int id = v.getId();
			if(id==R.id.task_action_btn_done)
			{
				taskActionBtnPostoneClick(v, 0);
			}
			else if(id==R.id.task_action_btn_snooze15)
			{
				taskActionBtnPostoneClick(v, (Integer) v.getTag());
			}
			else if(id==R.id.task_action_btn_snooze60)
			{
				taskActionBtnPostoneClick(v, (Integer) v.getTag());
			}
			dialog.dismiss();
		}
	}

	public static class TaskActionsDialog extends DialogFragment
	{

		/**
		 * The detail fragment is stored in the arguments through putFragment rather than held in a
		 * field, so that after recreation getFragment returns the live instance; the fragment must
		 * already be added to its FragmentManager.
		 */
		static TaskActionsDialog newInstance(Task task, TaskDetailFragment detailFragment)
		{
			TaskActionsDialog actionsDialog = new TaskActionsDialog();
			Bundle arguments = com.du.android.core.util.Util.addTaskArgument(task, actionsDialog);
			detailFragment.getFragmentManager().putFragment(arguments, "detailFragmentRef", detailFragment);

			return actionsDialog;
		}

		@Override
		public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
		{
			Task task = (Task) getArguments().getParcelable("com.du.task.parcel");
			android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(getActivity());
			View actionView = getActivity().getLayoutInflater().inflate(R.layout.dialog_task_actions, null, false);
			dialogBuilder.setTitle(task.getText()).setView(actionView);
			// Resolves the detail fragment saved by newInstance; the listener is an inner instance
			// of it, so button clicks act on that fragment's working task, not on the task shown
			// in the title.
			TaskDetailFragment detailFragment = (TaskDetailFragment) getFragmentManager().getFragment(getArguments(),
					"detailFragmentRef");
			TaskActionsListener listener = detailFragment.new TaskActionsListener(this);
			actionView.findViewById(R.id.task_action_btn_done).setOnClickListener(listener);
			// Only the first two entries are read: index 0 labels and tags the first snooze button
			// and index 1 the second, whatever their view ids suggest.
			int[] snoozeTimes = com.du.android.core.util.Util.getTotalSnoozeMinutes(getActivity());

			Button snooze15Btn = (Button) actionView.findViewById(R.id.task_action_btn_snooze15);
			snooze15Btn.setText(getActivity().getString(R.string.postpone_for,
					com.du.android.core.util.Util.formatSnoozeInt(getActivity(), snoozeTimes[0])));
			snooze15Btn.setTag(snoozeTimes[0]);
			snooze15Btn.setOnClickListener(listener);

			Button snooze60Btn = (Button) actionView.findViewById(R.id.task_action_btn_snooze60);
			snooze60Btn.setText(getActivity().getString(R.string.postpone_for,
					com.du.android.core.util.Util.formatSnoozeInt(getActivity(), snoozeTimes[1])));
			snooze60Btn.setTag(snoozeTimes[1]);
			snooze60Btn.setOnClickListener(listener);

			return dialogBuilder.create();
		};

	}

	/**
	 * Copies both text and note into the task on every change to either field, so one watcher
	 * instance serves both EditTexts. Any exception, for example when task is null after deletion
	 * or detach, is ignored.
	 */
	public class TaskTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s)
		{
			try
			{
				task.setText(textView.getText().toString());
				task.setNote(noteView.getText().toString());
			}
			catch(Exception e)
			{
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

	}

	private static final String TASK_ACTION_DAILOG = "taskActionDailog";

	private static final String	LOG_TAG	= "TaskDetailFragment";

	/**
	 * Installed by onDetach so late calls into callbacks after detaching do nothing.
	 */
	private static Callbacks dummyCallbacks = new Callbacks()
											{

												@Override
												public void onTaskSave(Task task, TaskDetailFragment source)
												{
												}

												@Override
												public void onTaskDeleted(Task task, TaskDetailFragment source)
												{
												}

											};

	private ImageButton taskDueBtnRemove;

	private ImageButton	taskRepetitionBtnRemove;

	private ImageButton taskReminderBtnRemove;

	private ImageButton taskLocationBtnRemove;

	private TaskTextWatcher textWatcher;

	private EditText		textView;

	private EditText		noteView;

	private CheckBox		checkBoxDone;

	private Spinner			listSelectSpinner;

	private Button			taskDueBtn;

	private Button			taskReminderBtn;

	private Button			taskRepetitionBtn;

	private Button			taskLocationBtn;

	private TaskStorage		taskStorage;

	private TaskManager		taskManager;

	/**
	 * Working copy made by setTask; it becomes null after deleteTask or onDetach.
	 */
	private Task			task;

	private Callbacks		callbacks;

	/**
	 * The text watcher is removed while the fields are filled, so loading the task does not write
	 * back through TaskTextWatcher; it is added again afterwards.
	 */
	private void bindTaskToView()
	{
		Log.d(LOG_TAG, "Binding task to view " + task);
		textView.removeTextChangedListener(textWatcher);
		noteView.removeTextChangedListener(textWatcher);
		textView.setText(null);
		textView.append(Strings.nullToEmpty(task.getText()));
		noteView.setText(null);
		noteView.append(Strings.nullToEmpty(task.getNote()));
		textView.addTextChangedListener(textWatcher);
		noteView.addTextChangedListener(textWatcher);
		checkBoxDone.setChecked(task.isDone());
		taskLocationBtn.setText(task.getAddressString());

		// Spinner positions match storage order because the adapter holds the storage lists first
		// and CREATE_NEW last.
		int pos = taskStorage.getTaskLists().indexOf(task.getTaskList());
		listSelectSpinner.setSelection(pos);
		updateDateViews();
	}

	/**
	 * The field is cleared before the callback, but the deleted task is still passed to it.
	 */
	private void deleteTask()
	{
		taskManager.deleteTasks(task);
		Task deletedTask = task;
		task = null;
		callbacks.onTaskDeleted(deletedTask, this);
	}

	private void showTaskActionsDialog()
	{
		// Both checks are needed: the tag check avoids a second dialog when one was restored, and
		// removing the extra below keeps later resumes from showing it again.
		if(getFragmentManager().findFragmentByTag(TASK_ACTION_DAILOG) == null && getActivity().getIntent().getBooleanExtra("com.du.task.parcel.from.notification", false))
		{
			CommonBroadcasts.sendNotificationDismissed(getActivity(), task);
			Log.d(LOG_TAG, "TaskActionDialog not found, creating");
			getActivity().getIntent().removeExtra("com.du.task.parcel.from.notification");
			// Showing is deferred by posting to a view's message queue, so it runs after onResume
			// has returned; the dialog gets the task rebuilt from the intent, not the working
			// copy.
			getView().findViewById(R.id.main_create_layout).post(new Runnable()
			{
				
				@Override
				public void run()
				{
					TaskActionsDialog.newInstance(Task.fromIntent(getActivity().getIntent()), TaskDetailFragment.this).show(getFragmentManager(),
							TASK_ACTION_DAILOG);
				}
			});
			
		}
	}

	/**
	 * Setting null text here also disables the matching remove button through BtnTextWatcher.
	 */
	private void updateDateViews()
	{
		if(task.getDue() != null)
		{
			taskDueBtn.setText(Util.formatDate(getActivity(), task.getDue()));
		}
		else
		{
			taskDueBtn.setText(null);
		}

		if(task.getReminder() != null)
		{
			taskReminderBtn.setText(Util.formatTime(getActivity(), task.getReminder()));
		}
		else
		{
			taskReminderBtn.setText(null);
		}

		if(task.isRepeatable())
		{
			// The readable repetition text is built from the rule together with the due date as
			// its start.
			taskRepetitionBtn.setText(Repetition.fromRRule(task.getRepRule(), task.getDue()).toReadableString(getActivity()));
		}
		else
		{
			taskRepetitionBtn.setText(null);
		}
	}

	public void checkBoxClick(View v)
	{
		task.setDone(checkBoxDone.isChecked());
	}

	public Task getTask()
	{
		return task;
	}

	/**
	 * With Google Play Services the task goes to LocationActivity as an intent extra; without them
	 * a LocationFragment is shown as a dialog, with the task and the asDialog flag in its
	 * arguments.
	 */
	public void locReminderClick(View v)
	{
		if(DuApplication.haveGooglePlayServices(getActivity()))
		{
			Intent intent = new Intent(getActivity(), LocationActivity.class);
			intent.putExtra("com.du.task.parcel", task);
			startActivity(intent);
		}
		else
		{
			LocationFragment locationFragment = new LocationFragment();
			Bundle arguments = com.du.android.core.util.Util.addTaskArgument(task, locationFragment);
			arguments.putBoolean("asDialog", true);
			locationFragment.show(getFragmentManager(), "com.du.locationFragmentRef");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Only on recreation: picker dialogs that the FragmentManager restored under these tags
		// are dismissed rather than kept.
		if(savedInstanceState != null)
		{
			CalendarDatePickerDialog datePickerDialog = (CalendarDatePickerDialog) getFragmentManager().findFragmentByTag("DatePickerDialog");
			if(datePickerDialog != null)
			{
				datePickerDialog.dismiss();
			}
			RadialTimePickerDialog timePickerDialog = (RadialTimePickerDialog) getFragmentManager().findFragmentByTag("TimePickerDialog");
			if(timePickerDialog != null)
			{
				timePickerDialog.dismiss();
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Fails fast at attach time, so later code can call callbacks without a type check.
		if(!(activity instanceof Callbacks))
		{
			throw new IllegalStateException("Activity " + activity.getClass() + " must implement fragment's callbacks.");
		}

		callbacks = (Callbacks) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(LOG_TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Storage must exist before onCreateView, which reads the task lists from it.
		taskStorage = StorageFactory.createStorage(getActivity());
		taskManager = new TaskManager(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.details_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_task_detail, container, false);
		DetailsButtonsListener listener = new DetailsButtonsListener();
		taskDueBtn = (Button) rootView.findViewById(R.id.taskDueBtn);
		taskDueBtnRemove = (ImageButton) rootView.findViewById(R.id.taskDueBtnRemove);
		// Remove buttons start disabled and are enabled by BtnTextWatcher once bindTaskToView
		// writes text into their paired buttons.
		taskDueBtnRemove.setEnabled(false);
		taskDueBtn.addTextChangedListener(new BtnTextWatcher(taskDueBtnRemove));
		taskDueBtn.setOnClickListener(listener);

		taskRepetitionBtn = (Button) rootView.findViewById(R.id.taskRepetitionBtn);
		taskRepetitionBtnRemove = (ImageButton) rootView.findViewById(R.id.taskRepetitionBtnRemove);
		taskRepetitionBtn.setOnClickListener(listener);
		taskRepetitionBtn.addTextChangedListener(new BtnTextWatcher(taskRepetitionBtnRemove));
		taskRepetitionBtnRemove.setOnClickListener(listener);

		taskReminderBtn = (Button) rootView.findViewById(R.id.taskReminderBtn);
		taskReminderBtnRemove = (ImageButton) rootView.findViewById(R.id.taskReminderBtnRemove);
		taskReminderBtnRemove.setEnabled(false);
		taskReminderBtn.addTextChangedListener(new BtnTextWatcher(taskReminderBtnRemove));

		taskLocationBtn = (Button) rootView.findViewById(R.id.locatationReminderBtn);
		taskLocationBtnRemove = (ImageButton) rootView.findViewById(R.id.locationReminderBtnRemove);
		taskLocationBtnRemove.setEnabled(false);
		taskLocationBtn.addTextChangedListener(new BtnTextWatcher(taskLocationBtnRemove));
		taskDueBtnRemove.setOnClickListener(listener);
		taskReminderBtn.setOnClickListener(listener);
		taskReminderBtnRemove.setOnClickListener(listener);
		taskLocationBtn.setOnClickListener(listener);
		taskLocationBtnRemove.setOnClickListener(listener);
		checkBoxDone = (CheckBox) rootView.findViewById(R.id.createTaskCheckBoxDone);
		checkBoxDone.setOnClickListener(listener);

		textWatcher = new TaskTextWatcher();
		textView = (EditText) rootView.findViewById(R.id.createTaskTextView);
		textView.addTextChangedListener(textWatcher);
		textView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				Log.d(LOG_TAG, "ACTION------- " + actionId);
				boolean handled = false;
				// A null event comes from an IME action; a hardware Enter counts only on key down.
				// In both cases focus moves to the note field and the event is consumed.
				if(event == null || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					noteView.requestFocus();
					handled = true;
				}
				return handled;
			}
		});
		noteView = (EditText) rootView.findViewById(R.id.taskNoteTextView);
		noteView.addTextChangedListener(textWatcher);
		listSelectSpinner = (Spinner) rootView.findViewById(R.id.listSelectSpinner);
		List<TaskList> taskLists = taskStorage.getTaskLists();
		ListsAdapter adapter = new ListsAdapter(getActivity(), R.layout.spinner_task_list_view, R.id.spinnerTaskListText, R.id.spinnerTaskListColor);
		adapter.setDropDownViewResource(R.layout.spinner_task_list_view);
		adapter.addAll(taskLists);
		// The CREATE_NEW entry stays last; onItemSelected inserts new lists just before it.
		adapter.add(TaskList.CREATE_NEW);

		listSelectSpinner.setAdapter(adapter);

		// Saved state wins over arguments, so edits kept by onSaveInstanceState survive recreation
		// instead of reloading the original task.
		Bundle initData = savedInstanceState == null ? getArguments() : savedInstanceState;
		Task initTask = Task.fromBundle(initData);
		Log.d(LOG_TAG, "onViewCreate() savedInstance: " + savedInstanceState);
		Log.d(LOG_TAG, "Got Task from bundle " + initTask);

		setTask(initTask);
		// The selection listener is attached only after setTask has set the initial spinner
		// position.
		listSelectSpinner.setOnItemSelectedListener(this);
		return rootView;
	}

	/**
	 * Calendar.clear resets every field, so the due date is midnight local time of the chosen day;
	 * monthOfYear goes straight into Calendar.MONTH, so 0 means January.
	 */
	@Override
	public void onDateSet(int year, int monthOfYear, int dayOfMonth)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, monthOfYear);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		Log.d(LOG_TAG, "onDateSET!! " + cal.getTime());
		task.setDue(cal.getTime());
		// For a repeating task the repetition start follows the new due date.
		if(task.isRepeatable())
		{
			task.setRepStart(task.getDue());
		}
		Log.d(LOG_TAG, "Set task due to " + task.getDue());
		updateDateViews();
	}

	@Override
	public void onDetach()
	{
		Log.d(LOG_TAG, "onDetach()");
		super.onDetach();
		callbacks = dummyCallbacks;
		task = null;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		TaskList item = (TaskList) parent.getItemAtPosition(position);
		// Picking CREATE_NEW opens the list dialog only if one is not already showing under its
		// tag.
		if(item.equals(TaskList.CREATE_NEW))
		{
			String editListTag = "editListDialog";
			if(getFragmentManager().findFragmentByTag(editListTag) == null)
			{
				TaskListDialog.newInstance(TaskList.create(null), new TaskListDialog.TaskListDialogCallback<TaskDetailActivity>()
				{
					@Override
					public void onTaskListSave(TaskList taskList, TaskDetailActivity source)
					{
						// A list with an empty or null name is neither stored nor selected.
						if(!Strings.isNullOrEmpty(taskList.getName()))
						{
							TaskDetailFragment detailFragment = source.findDetailFragment();
							detailFragment.taskStorage.putTaskList(taskList);
							ListsAdapter adapter = (ListsAdapter) detailFragment.listSelectSpinner.getAdapter();
							adapter.insert(taskList, adapter.getCount() - 1); // before CREATE_NEW, as bindTaskToView expects
							int pos = adapter.getPosition(taskList);
							detailFragment.listSelectSpinner.setSelection(pos);
							detailFragment.task.setTaskList(taskList);
						}
					}

					@Override
					public void onTaskListDialogCancel(TaskDetailActivity source)
					{
						// Cancelling moves the spinner back from CREATE_NEW to the task's current
						// list.
						TaskDetailFragment detailFragment = source.findDetailFragment();
						ListsAdapter adapter = (ListsAdapter) detailFragment.listSelectSpinner.getAdapter();
						int pos = adapter.getPosition(detailFragment.task.getTaskList());
						detailFragment.listSelectSpinner.setSelection(pos);
					}

					@Override
					public void onTaskListDelete(TaskList taskList, TaskDetailActivity source)
					{
					}
				}).show(getFragmentManager(), editListTag);
			}
		}
		else
		{
			// Any real list is written into the working copy immediately; it is saved only through
			// callbacks.
			task.setTaskList(item);
		}
	}

	/**
	 * Rebinds every view from this fragment's own task field; the passed task and address are not
	 * read.
	 */
	public void onLocationSet(Task task, Address address)
	{
		bindTaskToView();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.deleteTaskBtn)
		{
			deleteTask();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sets both the rule and its start. A task without a due date takes the repetition start as
	 * its due date, so the repetition text in updateDateViews has a date to use.
	 */
	public void onRepetition(Repetition repetition)
	{
		Log.d(LOG_TAG, "Set Repetion to task: " + repetition.toRRule());
		task.setRepRule(repetition.toRRule());
		task.setRepStart(repetition.getStart());
		if(task.getDue() == null)
		{
			task.setDue(repetition.getStart());
		}
		updateDateViews();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(LOG_TAG, "Resuming activity");
		showTaskActionsDialog();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the working copy, including unsaved edits; on recreation this bundle is passed to
		// Task.fromBundle in onCreateView.
		outState.putParcelable("com.du.task.parcel", task);
	}

	@Override
	public void onTimeSet(int hourOfDay, int minute)
	{
		// Only hour, minute and second are set, so the reminder falls on the current day at the
		// chosen time, with seconds zeroed.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		task.setReminder(calendar.getTime());
		updateDateViews();
	}

	public void removeDueClick(View v)
	{
		task.setDue(null);
		updateDateViews();
	}

	public void removeLocReminderClick(View v)
	{
		// Clearing the text disables the remove button through BtnTextWatcher; the radius is reset
		// together with the address.
		taskLocationBtn.setText(null);
		task.setAddress(null);
		task.setLocationRadius(0);
	}

	public void removeReminderClick(View v)
	{
		task.setReminder(null);
		updateDateViews();
	}

	public void removeRepetitionClick(View v)
	{
		// Rule and start are cleared together; the due date stays.
		task.setRepRule(null);
		task.setRepStart(null);
		updateDateViews();
	}

	/**
	 * A null task is ignored. Otherwise a copy is kept, so edits do not touch the caller's object
	 * until it is saved. The text field takes focus.
	 */
	public void setTask(Task task)
	{
		if(task != null)
		{
			Log.d(LOG_TAG, "Task set " + task.toString());
			this.task = task.copy();
			bindTaskToView();
			textView.requestFocus();
			// The keyboard is shown when Strings.isNullOrEmpty holds for the text and hidden otherwise.
			if(Strings.isNullOrEmpty(this.task.getText()))
			{
				Log.d(LOG_TAG, "Showing keyboard ------------- ");
				Util.showKeyboard(getActivity(), textView);
			}
			else
			{
				Util.hideKeyboard(getActivity(), textView);
			}
		}
	}

	public void showDatePickerDialog(View v)
	{
		Calendar calendar = Calendar.getInstance();
		// The picker opens on the due date, or on today when none is set.
		calendar.setTime(task.getDue() == null ? new Date() : task.getDue());
		new DatePickerAdapter(getActivity(), getFragmentManager(), this).show(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));

	}

	public void showRepetitionDialog(View v)
	{
		// The keyboard is hidden first. The dialog gets the task in its arguments and this
		// fragment under FRAGMENT_REF, and onRepetition receives the result.
		Util.hideKeyboard(getActivity(), v);
		DialogFragment dialogFragment = RepetitionDialogFragment.newInstance();
		Bundle arguments = Util.addTaskArgument(task, dialogFragment);
		getFragmentManager().putFragment(arguments, FRAGMENT_REF, this);
		dialogFragment.show(getFragmentManager(), "RepetitionDialog");
	}

	public void showTimePickerDialog(View v)
	{
		boolean is24h = android.text.format.DateFormat.is24HourFormat(getActivity());
		// The picker opens on the current reminder time, or on the current time when there is
		// none; 12 or 24 hour display follows the device setting.
		Calendar calendar = task.getReminderCal() == null ? Calendar.getInstance() : task.getReminderCal();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		new TimePickerAdapter(getActivity(), getFragmentManager(), this).show(hour, minute, is24h);
	}

	public void taskActionBtnCallClick(View v)
	{
		Log.d(null, "Call task action clicked");
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * A snoozeMinutes value of 0 marks the task done; any other value snoozes it by that many
	 * minutes, for example 15 from a snooze button's tag. In both cases the working copy goes to
	 * the host through onTaskSave.
	 */
	public void taskActionBtnPostoneClick(View v, int snoozeMinutes)
	{
		if(snoozeMinutes == 0)
		{
			task.setDone(true);
		}
		else
		{
			Log.d(LOG_TAG, "Before snooze, parent fragment " + hashCode());
			task.snooze(snoozeMinutes);
		}
		callbacks.onTaskSave(task, this);
	}

	public void taskActionBtnSmsClick(View v)
	{
		Log.d(null, "Sms task action clicked");
		throw new UnsupportedOperationException("Not implemented");
	}

}
