package com.evlavik.karaoke_free;

import android.app.Activity;

/***********************************************************************************
 * Groups inputs that arrive in quick succession.
 * Each call to "manageNewInput" with a different input restarts a 1 sec. wait;
 * when no new input arrives within that time, taskToDo is run with the last
 * input and, if it returns true, updateUI is run on the UI thread.
 * 
 * Suitable for tasks like the search engine in the folder archive, where
 * each typed character gives a new input.
 */
public abstract class SearchInputDelayManager implements Runnable {
	
	private static final long WAIT_TIME_MS = 1000; //1sec
	
	private String currentInput;
	private Boolean isWaiting;
	private Thread currentThread;
	protected Activity thisActivity;
	
	
	//abstract method to add executables
	abstract protected boolean taskToDo(String input);
	abstract protected void updateUI();
	
	
	
	//constructor
	public SearchInputDelayManager(Activity activity)
	{
		thisActivity = activity;
		isWaiting = false;
	}
	
	
	
	@Override
	public void run() {
		long currTime = System.currentTimeMillis();
		
		// One lock, the manager itself, guards the hand-over between manageNewInput and this
		// thread: isWaiting's Boolean values change with each assignment, so it cannot be the lock.
		synchronized (this)
		{
			isWaiting = true;
		}
		
		// This is a busy wait. Each time manageNewInput clears isWaiting, the second restarts from
		// now. For example, inputs at 0 and 700 ms make the task run at about 1700 ms.
		while (System.currentTimeMillis() < currTime + WAIT_TIME_MS)
		{
			synchronized(this)
			{
				if (!isWaiting)
				{
					currTime = System.currentTimeMillis();
					isWaiting = true;
				}
			}
		}
		
		synchronized(this)
		{
			isWaiting = false;
			// Clearing currentThread here lets the next differing input start a fresh thread.
			currentThread = null;
			
			// taskToDo runs on this worker thread. Only updateUI goes to the UI thread.
			if (taskToDo(currentInput))
			{
				//UI changes are posted to the UI thread
				thisActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						updateUI();
					}
				});
				
			}
		}
	}
	
	public void manageNewInput(String newIn)
	{
		// Input equal to the current one is ignored and does not restart the wait.
		if (!Utils.stringsAreEqual(currentInput, newIn))
		{
			synchronized(this)
			{
				if (currentThread==null)
				{
					currentInput = newIn;
					currentThread = new Thread(this);
					currentThread.start();
				}
				else
				{
					isWaiting = false;
					currentInput = newIn;
				}
			}
		}
	}
	
	
	
}
