package app.asynctask;

import android.os.AsyncTask;

/**
 * Runs a task in the background and a callback once it has finished
 */
public class BackgroundCallbackTask extends AsyncTask
{
	
	/**
	 * Local instance variables
	 */
	private Runnable task;
	private Runnable callback;
	
	//constructor storing workload and callback, then starting execution
	public BackgroundCallbackTask(final Runnable task, final Runnable callback)
	{
		this.task = task;
		this.callback = callback;
		// Starts running in the constructor, so every instance can run only once, and it must be
		// created on the UI thread.
		execute();
	}
	
	/**
	 * Executes in background
	 */
	@Override
	protected Object doInBackground(final Object... params)
	{
		// A null task or callback is skipped, so either one can be left out.
		if(task != null)
			task.run();
		return null;
	}
	
	/**
	 * Executes after doInBackground completes
	 */
	@Override
	protected void onPostExecute(final Object object)
	{
		super.onPostExecute(object);
		// Runs on the UI thread after the background work, and only if the task was not cancelled.
		if(callback != null)
			callback.run();
	}
}
