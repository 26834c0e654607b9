package de.sytatro.kommuneapp.task;

import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;

/**
 * Basisklasse fuer dieses Projekt.
 */
public abstract class KommAppDeferredAsyncTask<Result> extends DeferredAsyncTask<Void,Void,Result> {

	/**
	 * One manager shared by all tasks, created on first use.
	 */
	static AndroidDeferredManager androidDeferredManager=null;

	/**
	 * Fuehre diesen AsyncTask aus, dabei handle das Ergebnis Callback ueber eine Promise.
	 */
	public Promise<Result, Throwable, Void> promiseToExecute() {
		// Starts this task; an AsyncTask runs only once, so call this once per instance.
		return getAndroidDeferredManager().when(this);
	}

	/**
	 * Auspraegung des AndroidDeferredManager.
	 */
	private static AndroidDeferredManager getAndroidDeferredManager() {
		if (androidDeferredManager==null) {
			androidDeferredManager=new AndroidDeferredManager();
		}
		return androidDeferredManager;
	}



}
