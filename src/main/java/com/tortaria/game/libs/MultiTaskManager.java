package com.tortaria.game.libs;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class to handle multiple tasks, when multiple tasks execute asynchronously, this class can be
 * used to manage the tasks, and more importantly, notify the listener once all of them are done.
 */
public class MultiTaskManager {
    /**
     * The result of each key is whether the task represented by that key has completed or not.
     */
    private HashMap<String, Boolean> taskTable;

    /**
     * Set to true if one or more of the tasks has failed
     */
    private boolean failed;

    /**
     * This message is used to keep track of notes and failed messages from each task
     */
    private String message;

    /**
     * An interface for classes who wants to receive a message when all the tasks are completed.
     */
    public interface MultiTaskListener {
        /**
         * Notify the task manager has finished all the tasks.
         * @param success If any task failed, then success is false, otherwise all tasks are true,
         *                then success is true.
         * @param message The collected notes of all tasks.
         */
        void didFinishAllTasks(boolean success, String message);
    }

    /**
     * The listener is optional; when it is null, completion is not reported and not remembered.
     */
    public MultiTaskListener listener;

    /**
     * Not synchronized; callers must notify from one thread or lock around these calls.
     */
    public MultiTaskManager() {
        this.taskTable = new HashMap<>();
        failed = false;
        message = "";
    }

    /**
     * Add a new task to the table, marked as unfinished.
     * @param taskName The task id needs to be a unique string.
     */
    public void add(String taskName) {
        // notifyTaskFinished needs the name added here first, or the null Boolean lookup throws
        // NullPointerException on unboxing. Re-adding a name resets it to unfinished.
        this.taskTable.put(taskName, false);
    }

    /**
     * Mark a task as finished, and when all the tasks are finished, let the listener know.
     * @param taskName The task name notified to task manager.
     * @param isSuccessful Whether this task passes or fails.
     * @param message Note from this task, may be null or empty.
     */
    public void notifyTaskFinished(String taskName, boolean isSuccessful, String message) {
        // if this task has already been marked finished then return, it means this one is redundant.
        if (taskTable.get(taskName)) {
            return;
        }
        // If this task fails then mark its flag failed equals true.
        if (!isSuccessful) {
            this.failed = true;
        }
        // If this message is not empty, append the message to the local message section
        if (message != null && !message.isEmpty()) {
            // Each note is prefixed with a newline: notes "a" then "b" give "\na\nb".
            this.message = this.message.concat("\n").concat(message);
        }

        // Mark this task as finished.
        taskTable.put(taskName, true);

        // Check whether all the tasks are finished, if yes notify the listener.
        for (boolean b : taskTable.values()) {
            // Any unfinished task stops here, so the listener fires only on the call that finishes
            // the last one.
            if (!b) {
                return;
            }
        }
        if (listener != null) {
            // Runs synchronously on the caller's thread; if a task is added and finished later,
            // this fires again.
            listener.didFinishAllTasks(!failed, this.message);
        }
    }

    public ArrayList<String> getUnfinishedTask() {
        ArrayList<String> ret = new ArrayList<>();
        for (String key : taskTable.keySet()) {
            if (!taskTable.get(key)) {
                ret.add(key);
            }
        }
        return ret;
    }

    /**
     * The listener is kept; only the tasks, failure flag and notes are cleared.
     */
    public void reset() {
        failed = false;
        message = "";
        taskTable.clear();
    }
}
