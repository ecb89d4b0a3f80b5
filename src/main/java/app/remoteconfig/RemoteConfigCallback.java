/*
 * Receives the result of a remote config request: onError with the Firebase exception, or
 * onSuccess with the values.
 */
package app.remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;

public abstract interface RemoteConfigCallback
{
  public abstract void onError(FirebaseRemoteConfigException exception);

  public abstract void onSuccess(RemoteConfigValues values);
}
