/*
 * Buffers events in a static queue bounded at 20000 and forwards them one at a time to a transfer
 * API from a consumer loop that runs when an instance is run on a thread. Producers call
 * addEventQueue, which refuses events once the queue is full; isRunning reports true only after
 * run has started and the queue has been enabled with setEventQueueEnable.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.event.transfer.WAFOrgEventTransferAPI;
import com.zoho.waf.internal.transferapi.ZohoLogsTransferAPI;
import com.zoho.waf.util.format.FormatFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFEventQueue implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(WAFEventQueue.class.getName());
	private static final LinkedBlockingQueue<WAFOrgEvent> EVENT_QUEUE = new LinkedBlockingQueue<>(20000);
	private static final WAFOrgEventTransferAPI TRANSFER_API;
	private static final long SLEEP_TIME = TimeUnit.SECONDS.toMillis(5);
	private static final long EXCEPTION_COUNT_LIMIT = 15;
	private static final long QUEUE_COUNT_LIMIT = 100;
	private static boolean isEventQueueEnable = false;

	private static boolean isRunning = false;
	/**
	 * Counts consecutive failed pushes; a successful push resets it.
	 */
	private static int exceptionCounter = 0;
	/**
	 * Counts consecutive rejections from a full queue, so only every hundredth one is logged.
	 */
	private static int queueLimitCounter = 0;
	
	static
	{
		TRANSFER_API = new ZohoLogsTransferAPI();
	}

	@Override
	public void run()
	{
		LOGGER.log(Level.INFO, "Started");
		isRunning = true;
		// Loops for the life of the thread: take blocks until an event arrives, and a failure to
		// take just moves on to the next wait.
		while (true)
		{
			WAFOrgEvent event = null;
			try
			{
				event = EVENT_QUEUE.take();
			}
			catch (Exception eTakeFromQueue)
			{
				LOGGER.log(Level.INFO, "Exception occurred while fetching from event queue.", eTakeFromQueue);
				continue;
			}
			try
			{
				TRANSFER_API.doPush(event);
				exceptionCounter = 0;
			}
			catch (Exception eTransferToTransferAPI)
			{
				exceptionCounter++;
				// Back off after repeated consecutive push failures
				if (exceptionCounter == EXCEPTION_COUNT_LIMIT)
				{
					// With the limit of 15, every fifteenth straight failure pauses the loop for
					// five seconds before counting starts over; an interrupt only ends the pause
					// early.
					exceptionCounter = 0;
					try
					{
						Thread.sleep(SLEEP_TIME);
					}
					catch (InterruptedException eInterruptedException)
					{
						LOGGER.log(Level.INFO, "Interrupted Exception while sleeping in event queue", eInterruptedException);
						
					}
				}
				LOGGER.log(Level.INFO, "Exception occurred while pushing event \"{0}\" to transfer API: \"{1}\"", new Object[]
				{ event.getData(FormatFactory.JSON).getOriginal(), TRANSFER_API.getName() });
			}
		}

	}
	
	
	public static boolean isRunning()
	{
		if(isEventQueueEnable)
		{
			return isRunning;
		}
		return false;
	}

	public static boolean addEventQueue(WAFOrgEvent event)
	{
		if (EVENT_QUEUE.remainingCapacity() == 0)
		{
			queueLimitCounter++;
			if (queueLimitCounter == QUEUE_COUNT_LIMIT)
			{
				queueLimitCounter = 0;
				LOGGER.log(Level.INFO, "Event Queue Limit Reached");
			}

			return false;
		}
		queueLimitCounter = 0;
		return EVENT_QUEUE.offer(event);
	}
	
	public static void setEventQueueEnable(boolean isEventQueueEnable)
	{
		WAFEventQueue.isEventQueueEnable = isEventQueueEnable;
	}

}
