// Part of the Play services Tasks stand-in: the one Task implementation (completed once; listeners posted to the main looper).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no cancelled state, unlike Play services tasks: isSuccessful means only complete without an
 * exception, and getResult never throws CancellationException.
 */
final class TaskImpl<TResult> extends Task<TResult> {

	private final Object lock = new Object();
	private final List<Runnable> pending = new ArrayList<>();
	private boolean complete;
	private TResult result;
	private Exception exception;

	/** Completes the task; false if it was complete already. */
	boolean complete(TResult value, Exception failure) {
		// A null failure is not rejected and counts as success, whereas Play services throws
		// NullPointerException for it.
		List<Runnable> toRun;
		synchronized (lock) {
			if (complete) {
				return false;
			}
			complete = true;
			result = value;
			exception = failure;
			toRun = new ArrayList<>(pending);
			pending.clear();
		}
		for (Runnable r : toRun) {
			post(r);
		}
		return true;
	}

	@Override
	public boolean isComplete() {
		synchronized (lock) {
			return complete;
		}
	}

	@Override
	public boolean isSuccessful() {
		synchronized (lock) {
			return complete && exception == null;
		}
	}

	@Override
	public TResult getResult() {
		synchronized (lock) {
			if (!complete) {
				throw new IllegalStateException("Task is not yet complete");
			}
			if (exception != null) {
				throw new RuntimeExecutionException(exception);
			}
			return result;
		}
	}

	@Override
	public <X extends Throwable> TResult getResult(@NonNull Class<X> exceptionType) throws X {
		synchronized (lock) {
			if (!complete) {
				throw new IllegalStateException("Task is not yet complete");
			}
			if (exception != null) {
				if (exceptionType.isInstance(exception)) {
					throw exceptionType.cast(exception);
				}
				throw new RuntimeExecutionException(exception);
			}
			return result;
		}
	}

	@Override
	public Exception getException() {
		synchronized (lock) {
			return exception;
		}
	}

	@NonNull
	@Override
	public Task<TResult> addOnCompleteListener(@NonNull final OnCompleteListener<TResult> listener) {
		whenComplete(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(TaskImpl.this);
			}
		});
		return this;
	}

	@NonNull
	@Override
	public Task<TResult> addOnFailureListener(@NonNull final OnFailureListener listener) {
		whenComplete(new Runnable() {
			@Override
			public void run() {
				Exception e = getException();
				if (e != null) {
					listener.onFailure(e);
				}
			}
		});
		return this;
	}

	private void whenComplete(Runnable r) {
		synchronized (lock) {
			if (!complete) {
				pending.add(r);
				return;
			}
		}
		post(r);
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
