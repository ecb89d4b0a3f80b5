// Stand-in for the Play services Tasks API's Tasks: ready-made completed tasks.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public final class Tasks {

	private Tasks() {
	}

	/** A task already completed with {@code result}. */
	@NonNull
	public static <TResult> Task<TResult> forResult(TResult result) {
		TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
		source.setResult(result);
		return source.getTask();
	}

	/** A task already failed with {@code e}. */
	@NonNull
	public static <TResult> Task<TResult> forException(@NonNull Exception e) {
		TaskCompletionSource<TResult> source = new TaskCompletionSource<>();
		source.setException(e);
		return source.getTask();
	}
}
