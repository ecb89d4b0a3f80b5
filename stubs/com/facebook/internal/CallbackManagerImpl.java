// Stand-in for the Facebook SDK's CallbackManagerImpl: callbacks by request code, and the SDK's request codes.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

	private final Map<Integer, Callback> callbacks = new HashMap<>();

	public CallbackManagerImpl() {
	}

	public synchronized void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	public synchronized void unregisterCallback(int requestCode) {
		callbacks.remove(requestCode);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback;
		synchronized (this) {
			callback = callbacks.get(requestCode);
		}
		return callback != null && callback.onActivityResult(resultCode, data);
	}

	public interface Callback {

		boolean onActivityResult(int resultCode, Intent data);
	}

	/** The SDK's activity request codes: the callback request code offset (0xface by default) plus an offset. */
	public enum RequestCodeOffset {
		Login(0);

		private final int offset;

		RequestCodeOffset(int offset) {
			this.offset = offset;
		}

		public int toRequestCode() {
			return FacebookSdk.getCallbackRequestCodeOffset() + offset;
		}
	}
}
