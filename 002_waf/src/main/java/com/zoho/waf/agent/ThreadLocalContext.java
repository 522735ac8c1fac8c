package com.zoho.waf.agent;

public class ThreadLocalContext implements WAFContext
{
	ThreadLocal<Transaction> threadLocal = new ThreadLocal<>();
	
	@Override
	public void set(Transaction t)
	{
		this.threadLocal.set(t);
	}

	@Override
	public Transaction get()
	{
		return this.threadLocal.get();
	}

	@Override
	public void clear()
	{
		//Clean the current transaction before removing it from the thread
		Transaction t = get();
		if(t != null) {
			t.clean();
		}
		// Removing the entry makes the next get() on this thread return null, so a fresh
		// transaction is created.
		threadLocal.remove();
	}

}
