/*
 * Stand-in for the HTTP library's response callback (the real library can't be had). Every
 * method is called on the main thread.
 */
package lib.http.client.core;

public abstract class ResponseCallback<T> {

    public void onStart() {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
