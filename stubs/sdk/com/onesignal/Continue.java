// Stand-in for the OneSignal SDK's Continue helper (see OneSignal): a callback for the result of
// an asynchronous call.
package com.onesignal;

public interface Continue<T> {
    void resume(T result);

    static <T> Continue<T> none() {
        return result -> { };
    }
}
