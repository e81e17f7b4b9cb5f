/*
 * Each instance wraps one private AsyncTask and forwards its pre, background and post steps to
 * overridable methods. Only doInBackground must be written. Because there is one AsyncTask per
 * instance, an instance can start only once. execute uses AsyncTask's default executor, while
 * executeTask uses the shared thread pool.
 */
package com.kd128.task;

import java.util.concurrent.Executor;

import org.json.JSONException;

import android.os.AsyncTask;

/**
 * The app's background task: runs doInBackground through android.os.AsyncTask; a JSONException
 * thrown there gives a null result.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {
	/**
	 * The shared pool that executeTask uses; tasks started through it can run in parallel.
	 */
	public static final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;

	private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
		@Override
		protected Result doInBackground(Params... params) {
			try {
				return BaseAsyncTask.this.doInBackground(params);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			BaseAsyncTask.this.onPreExecute();
		}

		@Override
		protected void onPostExecute(Result result) {
			BaseAsyncTask.this.onPostExecute(result);
		}
	};

	protected abstract Result doInBackground(Params... params) throws JSONException;

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	public final BaseAsyncTask<Params, Progress, Result> execute(Params... params) {
		task.execute(params);
		return this;
	}

	public final BaseAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
		task.executeOnExecutor(exec, params);
		return this;
	}

	public final BaseAsyncTask<Params, Progress, Result> executeTask(Params... params) {
		return executeOnExecutor(executor, params);
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return task.isCancelled();
	}
}
