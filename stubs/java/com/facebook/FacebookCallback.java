// Stand-in for the Facebook SDK (a sign-in service): the outcome of a log-in.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
