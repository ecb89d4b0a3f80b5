// Stand-in for the Play services Tasks API's OnFailureListener.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {

	/** Called on the main thread when the task fails. */
	void onFailure(@NonNull Exception e);
}
