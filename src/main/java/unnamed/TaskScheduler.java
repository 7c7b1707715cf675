/*
 * Runs queued background jobs on one singleton thread: image fetches for page elements (kind 0), a
 * stepped scroll (kind 1) and a repeating navigation action (kind 2). A task is an Object array
 * holding a kind byte, a due time and parameters. post stamps the due time, starts the thread if
 * needed and wakes it. The run loop walks the shared Vector round-robin every 50 ms, skipping
 * tasks not yet due, and flushes a canvas repaint after each task it handles. Kind 0 tasks remove
 * themselves when handled and kind 1 tasks when the scroll is done. clearRepeatTasks and
 * removeFirstScrollTask let callers drop the others.
 */
package unnamed;

import java.util.Vector;

public final class TaskScheduler extends Thread
{
	 
	private Vector tasks = null;
	private BrowserCanvas browser = null; 
	/**
	 * Used only to park the idle thread and wake it. Some methods guard the task list by
	 * synchronizing on the Vector itself.
	 */
	private Object lock = new Object();
	
	 
	/**
	 * Built when the class loads, capturing whatever BrowserCanvas.getInstance returns at that
	 * moment.
	 */
	private static TaskScheduler instance = new TaskScheduler();
 
	private TaskScheduler()
	{
		tasks = new Vector(5);
		browser = BrowserCanvas.getInstance();
	}
 
	public static TaskScheduler getInstance()
	{
		return instance;
	}
 
	/**
	 * The due time starts at 0 and is overwritten by post.
	 */
	public static final Object[] createTask(byte kind, Object[] params)
	{
		return new Object[] { new Byte(kind), new Long(0), params };
	}
 
	/**
	 * A null task is refused and post then reports false. Otherwise the idle loop is woken.
	 */
	private final boolean enqueue(Object[] task)
	{ 
       if (task == null)
       { 
             return false;
       }

       tasks.addElement(task); 
       synchronized(lock)
       {
    	   lock.notify();
       }
       return true;
	 
	}
 
	/**
	 * Matches only kind 0 tasks whose parameters hold this entry, compared by identity, and this
	 * index, so a duplicate fetch can be detected before posting.
	 */
	public final boolean hasTask(Entry entry, int index)
	{
		synchronized (tasks) 
		{
			int taskCount = tasks.size();
			for (int i = 0; i < taskCount; i++) 
			{
				Object[] currentTask = (Object[])tasks.elementAt(i);
				
				if (((Byte)currentTask[0]).byteValue() == 0)
				{
					Object[] args = (Object[])currentTask[2];
					 
					if (args[1] == entry && 
						((Integer)args[2]).intValue() == index)
					{ 
						return true;
					}
				}
			}
			return false;
		}
		
	}

	private void removeTask(Object[] task) 
	{
		tasks.removeElement(task);
	}
  
	/**
	 * Walks backwards so each removal leaves the unvisited indices unchanged.
	 */
	public final void clearRepeatTasks()
	{
		if (tasks.size() <= 0)
		{
			return;
		}

		synchronized(tasks)
		{
 			for (int i = tasks.size() - 1; i >= 0; --i)
			{
 				if (((Byte)((Object[])tasks.elementAt(i))[0])
						.byteValue() == 2)
				{
 					tasks.removeElementAt(i);
				}
			}
		}
	}
   
	/**
	 * Drops only the earliest queued kind 1 task.
	 */
	public final void removeFirstScrollTask()
	{
		if (tasks.size() <= 0)
		{
			return;
		}

		synchronized(tasks)
		{
 			for (int i = 0; i < tasks.size(); i++)
			{
 				if (((Byte)((Object[])tasks.elementAt(i))[0])
						.byteValue() == 1)
				{
 					tasks.removeElementAt(i);
					break;
				}
			}
		}
	}

	public final void run() 
	{ 
		int itemIndex = 0;
		while(true)
		{
			if (tasks.size() == 0)
			{
				try
				{
					synchronized(lock)
					{
						// Checked again under the lock, so a task posted meanwhile is not missed.
						if (tasks.size() == 0)
						{
							lock.wait();
						}
						// After waking, the scan restarts at the head.
						itemIndex = 0;
					}
				} 
				catch (Exception e)
				{
				}
			} 
			// Steps are paced 50 ms apart, so one pass over n tasks takes at least n × 50 ms.
			StringUtils.sleep(50L);

			long now = System.currentTimeMillis();
			// The list may have shrunk since the index advanced, so the scan wraps to the start.
			if (itemIndex >= tasks.size())
			{
				itemIndex = 0;
				continue;
			}
			try
			{ 
	 
				Object[] task = (Object[])tasks.elementAt(itemIndex);

				// Tasks not yet due are passed over and keep their place in the queue.
				if (((Long)task[1]).longValue() > now &&
					tasks.size() > 0)
				{
					try
					{ 
						itemIndex = (itemIndex + 1) % tasks.size();
						continue;
					}
					catch (Exception e)
					{
						continue;
					}
				}

				switch( ((Byte)task[0]).byteValue() )
				{
					case 0: 
					{  
						Object[] data = (Object[])task[2];
						Element element = (Element)data[0];
						Entry entry = (Entry)data[1];
						int elementIndex = ((Integer)data[2]).intValue();
 
						// Dropped without loading if the page has changed or the item is no longer
						// visible.
						if (BrowserCanvas.getInstance()
								.getActivePage().getRootElement() != element ||
							!element.isVisible(entry, 
									elementIndex))
						{
  							removeTask(task);
						}
						else
						{
  							element.setImage(Entry.fetchImage
									  (Element.imageKey(entry, elementIndex),
										 Element.cache,
											0));
  							removeTask(task);
  
							// The dirty rectangle is the element's position plus the image size,
							// queued on the canvas before the repaint request.
							int[] bounds = element.getPosition
								(entry, elementIndex);
		
							int[] rect = new int[4];
							rect[0] = bounds[0];
							rect[1] = bounds[1];
							rect[2] = Entry.imageWidth(element,
											entry, elementIndex);
							rect[3] = Entry.imageHeight(element,
											entry, elementIndex);
									
							BrowserCanvas.getInstance().addRegion(rect);
	
 	 						++element.changeCount;
		
							BrowserCanvas.getInstance()
								.requestRepaint(2048);				
						}
						break;
					}	 
					case 1: 
					{ 
						// While the slide runs, the task steps it and re-arms itself every 600 ms.
						// Once done it sets mode 2 and is removed. Otherwise it stays queued
						// and is checked again on the next pass.
						if (browser.isScrollActive())
						{
 							browser.advanceScroll();
 							scheduleAfter(task, 600);
							break;
						}
						if (browser.isScrollDone())
						{
 							browser.mode = 2;
							tasks.removeElement(task);
						}
					}
					break;
					case 2: 
					{ 
						Action action = (Action) ((Object[]) task[2])[0];
						// Kind 2 tasks are re-armed 50 ms ahead before each run and never removed
						// here. Only clearRepeatTasks drops them.
						scheduleAfter(task, 50);
						browser.handleNavigation(action);
						break;
					}
				}
				// Advances round-robin. After a removal, the modulo keeps the index inside the
				// smaller list.
				if (tasks.size() != 0)
				{
					itemIndex = (itemIndex + 1) % tasks.size();
				}
			}
			catch (Exception e)
			{
				// A failed task is passed over, so it holds up none of the others.
				++itemIndex;
			}
			// Reached after each handled or failed task. Not-due skips continue before it.
			BrowserCanvas.getInstance().flushRepaint(); 
		}
	}
 
    private static void scheduleAfter(Object[] task, long delay)
    {
    	long targetTime = System.currentTimeMillis() + delay;
    	setDueTime(task, targetTime);
    }
 
	/**
	 * Creates and starts the singleton thread on first use. The task becomes due at now plus
	 * delay: delay 600 makes it eligible 600 ms later, though the 50 ms pacing can push it
	 * further.
	 */
	public final boolean post(Object[] task, long delay)
	{
		if (instance == null)
		{
			instance = new TaskScheduler();
		} 
		if (!instance.isAlive())
		{
			instance.start();
		} 
		long targetTime = System.currentTimeMillis() + delay;
		if (task != null)
		{
			setDueTime(task, targetTime);
		}
		return enqueue(task);
	 
	}
 

 
    private static void setDueTime(Object[] task, long value)
    {
    	task[1] = new Long(value);
    }
}
