/*
 * Keeps one process-wide, ordered list of activities and ties the task executor's running state to
 * it. push appends an activity and starts the executor, pop removes one and starts or stops the
 * executor depending on whether any remain, and addIfAbsent only adds.
 */
package app.faceverify;

import app.task.TaskExecutor;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityStack
{
    private CopyOnWriteArrayList activities;
    /**
     * Created eagerly when the class loads; getInstance returns this single instance.
     */
    private static ActivityStack INSTANCE = new ActivityStack();

    private ActivityStack()
    {
        activities = new CopyOnWriteArrayList();
    }

    public final void finishAll()
    {
        if (activities.size() > 0)
        {
            // The copy-on-write iterator walks a snapshot, so the list may change while each
            // activity is finished.
            for (java.util.Iterator iterator = activities.iterator(); iterator.hasNext(); ((Activity)iterator.next()).finish()) { }
        }
    }

    public final Activity getTop()
    {
        if (activities == null || activities.size() == 0)
            return null;
        else
            return (Activity)activities.get(activities.size() - 1);
    }

    public final void push(Activity activity)
    {
        activities.add(activity);
        TaskExecutor.active = true;
        TaskExecutor.start();
    }

    public final void pop(Activity activity)
    {
        if (activities.contains(activity))
            activities.remove(activity);
        // Recomputed from the list size on every pop, so popping an activity that was never pushed
        // still stops the executor when the list is empty.
        TaskExecutor.active = activities.size() > 0;
        if (TaskExecutor.active)
            TaskExecutor.start();
        else
            TaskExecutor.stop();
    }

    /**
     * Unlike push, this skips duplicates and leaves the executor untouched; push itself allows the
     * same activity twice.
     */
    public final void addIfAbsent(Activity activity)
    {
        if (!activities.contains(activity))
            activities.add(activity);
    }

    public static ActivityStack getInstance()
    {
        return INSTANCE;
    }

    public final boolean isNotEmpty()
    {
        return activities.size() > 0;
    }

}
