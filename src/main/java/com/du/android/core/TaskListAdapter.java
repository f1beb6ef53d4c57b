/*
 * Backs a RecyclerView with tasks held in a sorted set ordered by the current task list's
 * comparator, so every position lookup walks the set from the start. Tasks enter through add,
 * addAll and updateTask, which drop any equal entry before reinserting it, so a changed task moves
 * to its new sorted place. In the overview list, section header items are rebuilt by checkSections
 * each time notifyAllChanged runs. Binding picks one of four view strategies by the item's view
 * type. View holders are either header rows or cards whose compound icons are themed once in the
 * constructor.
 */
package com.du.android.core;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.du.android.core.model.CalendarTask;
import com.du.android.core.model.Task;
import com.du.android.core.model.TaskList;
import com.du.android.core.model.TaskSection;
import com.du.android.core.util.Util;
import com.du.android.recyclerview.RecyclerViewAdapter;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Items are Task objects, including TaskSection headers, and every row uses the one ViewHolder
 * type below.
 */
public class TaskListAdapter extends RecyclerViewAdapter<Task, TaskListAdapter.ViewHolder>
{
	private static final String LOG_TAG = "TaskListAdapter";
	
	/**
	 * One holder type serves both row kinds: header holders fill only headerTextView, and card
	 * holders fill every field except headerTextView.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder 
	{
		public View taskViewColor;
		public View taskSeparator;
		public TextView textView;
		public TextView noteView;
		public TextView taskTextDue;
		public TextView headerTextView;
		public TextView taskDoneTimestamp;
		public TextView taskTextReminder;
		public TextView taskTextLocation;
		public TextView taskTextRepetition;
		public ImageButton taskActionMarkerImageView;
		
		public ViewHolder(View itemView) 
		{
			super(itemView);
		}
	}

	/**
	 * Maps the selected positions reported by the base adapter to tasks through get, so each
	 * lookup is linear and the positions must still match the current items.
	 */
	public List<Task> getSelectedItems() {
        return FluentIterable.from(getSelectedItemsPositions())
                .transform(new Function<Integer, Task>() {
                    @Override
                    public Task apply(Integer pos) {
                        return get(pos);
                    }
                })
                .toList();
    }

    private Activity context;
	private LayoutInflater inflater;
	private Drawable repIcon, dueIcon, locIcon, alarmIcon, doneIcon;
    private TaskViewStrategy<Task> defaultStrategy;
    private TaskViewStrategy<CalendarTask> calendarTaskStrategy;
    private TaskViewStrategy.BirtdayTaskStrategy birthdayTaskStrategy;
    private TaskViewStrategy.TaskSectionStrategy sectionTaskStrategy;
    /**
     * TreeSet uses its comparator, not equals, to detect duplicates, so two tasks that compare as
     * equal under the active ordering are kept as one.
     */
    private SortedSet<Task> items = new TreeSet<Task>();
    private int cardLayout;
    private TaskList taskList;
	
	public TaskListAdapter(LayoutInflater inflater, Activity context)
	{
		this.inflater = inflater;
		this.context = context;
        // Stable IDs come from getItemId, which uses each task's hashCode.
        this.setHasStableIds(true);
        this.defaultStrategy = new TaskViewStrategy.DefaultTaskStrategy(context);
        this.calendarTaskStrategy = new TaskViewStrategy.CalendarTaskStrategy(context);
        this.sectionTaskStrategy = new TaskViewStrategy.TaskSectionStrategy();
        this.birthdayTaskStrategy = new TaskViewStrategy.BirtdayTaskStrategy(context);
        // Icons are forced to 16dp squares because setCompoundDrawables draws with the bounds
        // already set on the drawable.
        int size = Util.getDpSize(context, 16);
        // The order of these attributes fixes the indices 0 to 4 read just below.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[] {
        		R.attr.reminderLightIcon, R.attr.calendarLightIcon,
        		R.attr.locationLightIcon, R.attr.repetitionLightIcon,
        		R.attr.doneLightIcon
        });
        alarmIcon = attributes.getDrawable(0);
        alarmIcon.setBounds(0, 0, size, size);
        dueIcon = attributes.getDrawable(1);
        dueIcon.setBounds(0, 0, size, size);
        locIcon = attributes.getDrawable(2);
        locIcon.setBounds(0, 0, size, size);
        repIcon = attributes.getDrawable(3);
        repIcon.setBounds(0, 0, size, size);
        doneIcon = attributes.getDrawable(4);
        doneIcon.setBounds(0, 0, size, size);
        attributes.recycle();
        
        // In the overview list, a removal can leave a header with no tasks under it, so a full
        // refresh rebuilds the sections.
        this.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() 
		{
			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) 
			{
				if(taskList != null && taskList.equals(TaskList.OVERVIEW))
				{
					notifyAllChanged();
				}
			}
        });
        
        
        // The card layout is picked once, from the app theme at construction time, and is not
        // updated if the theme later changes.
        cardLayout = DuApplication.getContext().getThemeId() == R.style.DuTheme_Dark ? R.layout.task_view_card_dark : R.layout.task_view_card;
	}
	
	/**
	 * Runs only for the overview list. It strips every header, then adds one TaskSection for each
	 * distinct group among the remaining tasks, and the comparator decides where each header
	 * sorts.
	 */
	private void checkSections()
	{
		if(taskList != null && taskList.equals(TaskList.OVERVIEW)) 
		{	
			// remove sections from the list
	        Iterables.removeIf(items, Predicates.instanceOf(TaskSection.class));
	        
	        for (Task.TaskGroup group : FluentIterable.from(items).transform(toTaskGroup()).toSet()) 
	        {
	            items.add(new TaskSection(group));
	        }
		}
	}
	
	private Task get(int pos)
	{
		return Iterables.get(items, pos);
	}
	
	/**
	 * Position 0 always returns false, since there is no item before it.
	 */
	private boolean isFirstInSection(int pos) 
	{
        if(pos > 0) 
        {
            return getItem(pos - 1) instanceof TaskSection;
        }
        
        return false;
    }
	
	/**
	 * Counts every item, headers included, whose taskGroup() is the same reference as group.
	 */
	private int sectionSizeIncludingSection(final Task.TaskGroup group) 
	{
        return Iterables.size(Iterables.filter(items, new Predicate<Task>() {
            @Override
            public boolean apply(Task input) {
                return input.taskGroup() == group;
            }
        }));
    }
	
	private static Function<Task, Task.TaskGroup> toTaskGroup() {
        return new Function<Task, Task.TaskGroup>() {
            @Override
            public Task.TaskGroup apply(Task input) {
                return input.taskGroup();
            }
        };
    }
	
	public void add(Task task)
	{
		this.updateTask(task, false);
	}
	
	/**
	 * Sets the list and re-sorts before inserting, so new tasks are placed under the new
	 * comparator. Nothing is notified here.
	 */
	public void addAll(Collection<? extends Task> newItems, TaskList taskList)
	{	
		this.taskList = taskList;
        changeOrdering(taskList);
		for (Task task : newItems) 
		{
			updateTask(task, false);
		}
	}
	
	/**
	 * Rebuilds the set under the list's comparator, and a null list leaves both the ordering and
	 * taskList unchanged. Entries that compare as equal under the new comparator collapse into
	 * one.
	 */
	public void changeOrdering(TaskList taskList)
	{
		if(taskList != null)
		{
			this.taskList = taskList;
			TreeSet<Task> tree = new TreeSet<Task>(taskList.getComparator());
			tree.addAll(items);
			items = tree;
		}
	}
	
	public void clear()
	{
		items.clear();
	}
	
	public Task getItem(int pos)
	{
		return get(pos);
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
	
	@Override
	public long getItemId(int pos)
	{		
		// Out-of-range positions return -1 instead of reaching Iterables.get, which would throw.
		if(pos >= 0 && pos < items.size())
		{
			return this.getItem(pos).hashCode();
		}
		
		return -1;
	}
	
	@Override
	public int getItemViewType(int pos)
	{
        return get(pos).getViewType();
	}
	
	public List<Task> getItems()
	{
        return ImmutableList.copyOf(items);
	}
	
	/**
	 * The headSet size is the number of elements that sort before task, which is its index, or its
	 * insertion index if it is absent; for items A, B, C and task B the result is 1.
	 */
	public int getPosition(Task task)
	{
		if(task == null)
		{
			return -1;
		}
		
		return items.headSet(task).size();
	}
			
	/**
	 * Matches the four view types 0 to 3 handled in onBindViewHolder.
	 */
	public int getViewTypeCount() 
	{
		return 4;
	}
	
	public boolean isEnabled(int pos)
	{
        int itemViewType = getItemViewType(pos);
		// Only default (0) and birthday (3) rows are enabled, while headers (1) and calendar rows
		// (2) are not.
		return itemViewType == 0 || itemViewType == 3;
	}
	
	public void notifyAllChanged()
	{
		this.checkSections();
		this.notifyDataSetChanged();
		Log.d(LOG_TAG, "DataSetChanged");
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		super.onBindViewHolder(holder, position);
		
		Task item = this.getItem(position);
		
		// There is no default branch, so an item with any other view type is left unbound.
		switch(item.getViewType())
		{
			case 1:
				sectionTaskStrategy.apply((TaskSection) item, taskList, holder);
			break;
			case 3:
				birthdayTaskStrategy.apply(item, taskList, holder);
				break;
			case 0:
				defaultStrategy.apply(item, taskList, holder);
				break;
			case 2:
				calendarTaskStrategy.apply((CalendarTask)item, taskList, holder);
				break;
		}
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{  
	    
	    ViewHolder holder;
		// View type 1 is a section header, and every other type gets a card.
		if(viewType == 1)
		{			
			View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_view_header, parent, false);
			holder = new ViewHolder(headerView);
			holder.headerTextView = (TextView)headerView.findViewById(R.id.taskTextViewHeader);  
		}
		else
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(cardLayout, parent, false);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOG_TAG, "CLICK IN ADAPTER");
                }
            });
			
			holder = new ViewHolder(view);
			holder.taskViewColor = view.findViewById(R.id.taskViewColorView);
			holder.taskSeparator = view.findViewById(R.id.taskItemSectionSeparator);
			holder.textView = (TextView) view.findViewById(R.id.taskTextView1);
			holder.noteView = (TextView) view.findViewById(R.id.taskNoteView);
			
			holder.taskTextDue = (TextView)view.findViewById(R.id.taskTextDue);
			holder.taskTextDue.setCompoundDrawables(dueIcon, null, null, null);
			
			holder.taskTextReminder = (TextView)view.findViewById(R.id.taskTextReminder);
			holder.taskTextReminder.setCompoundDrawables(alarmIcon, null, null, null);
			
			holder.taskTextLocation = (TextView)view.findViewById(R.id.taskTextLocation);
			holder.taskTextLocation.setCompoundDrawables(locIcon, null, null, null);
			
			holder.taskTextRepetition = (TextView)view.findViewById(R.id.taskTextRepetition);
			holder.taskTextRepetition.setCompoundDrawables(repIcon, null, null, null);
			
			holder.taskActionMarkerImageView = (ImageButton)view.findViewById(R.id.taskActionImageMarker);
			holder.taskDoneTimestamp = (TextView)view.findViewById(R.id.doneTimestamp);
			holder.taskDoneTimestamp.setCompoundDrawables(doneIcon, null, null, null);		
		}
		
		return holder;    
	}
	
	public void remove(Task task, boolean notify)
	{
	    // The position is taken where the task sorts now, before removal, because
	    // notifyItemRemoved needs it.
	    int position = getPosition(task);
        
        // A linear equals scan is used instead of TreeSet.remove: a task whose sort fields changed
        // may no longer be found by comparator lookup, but its stale entry is still found here.
        if(Iterables.removeIf(items, Predicates.equalTo(task)) && notify)
        {
            this.notifyItemRemoved(position);
        }
	}
	
	/**
	 * Removes each task without notifying, so the caller must refresh the view afterwards.
	 */
	public void removeAll(List<Task> tasks) {
        for (Task task : tasks) {
            this.remove(task, false);
        }
	}
	
	@Override
    public void swapPositions(int fromPos, int toPos) {
        ArrayList<Task> items = Lists.newArrayList(this.items);
        
        Task task = items.remove(fromPos);
        items.add(toPos, task);
        
        for(int i = 0; i < items.size(); i++) {
            Task nextItem = items.get(i);
            nextItem.setPosition(i);
            this.updateTask(nextItem, false);
        }
    }

	/**
	 * A null task is ignored. Removing before adding lets a changed task land at its new sorted
	 * place, and notify triggers a full refresh that also rebuilds sections.
	 */
	public void updateTask(Task task, boolean notify)
	{
        if(task != null)
        {
            remove(task, false);

            this.items.add(task);

            if(notify)
            {
                this.notifyAllChanged();
            }
        }
	}	
}
