// Stand-in for the Play services Tasks API's RuntimeExecutionException: thrown by Task.getResult() on a failed task.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public class RuntimeExecutionException extends RuntimeException {

	public RuntimeExecutionException(@NonNull Throwable cause) {
		super(cause);
	}
}
