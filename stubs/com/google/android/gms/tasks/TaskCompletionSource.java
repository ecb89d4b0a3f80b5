// Stand-in for the Play services Tasks API's TaskCompletionSource: the producer side of a Task.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

/** Completes its {@link #getTask() task} once, from any thread. */
public class TaskCompletionSource<TResult> {

	private final TaskImpl<TResult> task = new TaskImpl<>();

	public TaskCompletionSource() {
	}

	@NonNull
	public Task<TResult> getTask() {
		return task;
	}

	/** Completes the task with a result; throws IllegalStateException if it is already complete. */
	public void setResult(TResult result) {
		if (!task.complete(result, null)) {
			throw new IllegalStateException("Task is already complete");
		}
	}

	/** Completes the task with a failure; throws IllegalStateException if it is already complete. */
	public void setException(@NonNull Exception e) {
		if (!task.complete(null, e)) {
			throw new IllegalStateException("Task is already complete");
		}
	}

	public boolean trySetResult(TResult result) {
		return task.complete(result, null);
	}

	public boolean trySetException(@NonNull Exception e) {
		return task.complete(null, e);
	}
}
