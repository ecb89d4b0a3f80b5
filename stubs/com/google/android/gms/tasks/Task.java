// Stand-in for the Play services Tasks API's Task: the outcome of an asynchronous operation; listeners run on the main looper.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The result of an asynchronous operation. Made by {@link TaskCompletionSource} or {@link Tasks}.
 * Listeners are posted to the main looper, also when they are added after the task completed.
 */
public abstract class Task<TResult> {

	/** True once the task completed, successfully or not. */
	public abstract boolean isComplete();

	/** True if the task completed with a result. */
	public abstract boolean isSuccessful();

	/**
	 * The result. Throws IllegalStateException while the task runs and RuntimeExecutionException (holding
	 * the exception) when it failed.
	 */
	@Nullable
	public abstract TResult getResult();

	/** The result; throws the failure itself when it is an {@code exceptionType}. */
	@Nullable
	public abstract <X extends Throwable> TResult getResult(@NonNull Class<X> exceptionType) throws X;

	/** The failure, or null while running or after a success. */
	@Nullable
	public abstract Exception getException();

	@NonNull
	public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);

	@NonNull
	public abstract Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener);
}
