// Stand-in for the Play services Tasks API's OnCompleteListener.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {

	/** Called on the main thread when the task completes, successfully or not. */
	void onComplete(@NonNull Task<TResult> task);
}
