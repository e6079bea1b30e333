// STAND-IN for the Play services Task (no registry serves it here): a result that is already
// available, as needed by the Firebase Messaging stand-in's getToken().
package com.google.android.gms.tasks;

public class Task<T> {

    private final T result;

    public Task(T result) {
        this.result = result;
    }

    /** Calls the listener at once with the result. */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        // Play services would call the listener later on the main thread, not before this method
        // returns.
        listener.onSuccess(result);
        return this;
    }
}
