package com.mivolor.network;

/**
 * Receives what GetDataFromServer fetched; type is the one given to its constructor.
 */
public interface AsyncTaskCompleteListener<T> {
	void onTaskComplete(T result, int type);
}
