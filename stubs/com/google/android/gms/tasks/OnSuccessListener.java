// STAND-IN for the Play services OnSuccessListener, used by the Task stand-in.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
