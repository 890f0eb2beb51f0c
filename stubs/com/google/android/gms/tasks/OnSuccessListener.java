// Stand-in for Google Play services' Tasks API (play-services-tasks): the real library needs the Play services app, absent here.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
