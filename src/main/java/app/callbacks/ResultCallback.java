/*
 * Declares a single callback that receives a result delivered under a string key.
 */
package app.callbacks;

import result.ResultData;

public interface ResultCallback {
    void onResult(String key, ResultData bundle);
}
