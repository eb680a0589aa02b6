package ru.cyvino;

/**
 * Lets a caller be told that a load was cancelled.
 */
public interface LoadingCallback {

    void onLoadingCancelled();
}
