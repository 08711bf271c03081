/*
 * Stand-in for the maker's utility library (com.forcs.util, a separate jar).
 * OZSemaphore: a named read/write gate, one per name (e.g. a cache key or a scheduled-data file):
 * acquire/release let up to MaxConcurrentProcess readers in at once; lock/unlock let one writer in alone.
 */
package com.forcs.util;

import java.util.Hashtable;

public class OZSemaphore
{
	private static final Hashtable instances = new Hashtable();
	private static int maxConcurrentProcess = 10;

	private int readers = 0;
	private boolean locked = false;

	private OZSemaphore()
	{
	}

	public static synchronized OZSemaphore getInstance(String name)
	{
		OZSemaphore semaphore = (OZSemaphore) instances.get(name);
		if (semaphore == null) {
			semaphore = new OZSemaphore();
			instances.put(name, semaphore);
		}
		return semaphore;
	}

	/** the number of readers let in at once on each name (at least 1) */
	public static void setMaxConcurrentProcess(int max)
	{
		maxConcurrentProcess = Math.max(1, max);
	}

	/** Waits until no writer holds the gate and a reader place is free, and takes it. */
	public synchronized void acquire()
	{
		boolean interrupted = false;
		while (locked || readers >= maxConcurrentProcess) {
			interrupted |= pause();
		}
		readers++;
		restore(interrupted);
	}

	public synchronized void release()
	{
		if (readers > 0) {
			readers--;
		}
		notifyAll();
	}

	/** Waits until no other writer holds the gate, takes it, and waits until the readers are out. */
	public synchronized void lock()
	{
		boolean interrupted = false;
		while (locked) {
			interrupted |= pause();
		}
		locked = true;
		while (readers > 0) {
			interrupted |= pause();
		}
		restore(interrupted);
	}

	public synchronized void unlock()
	{
		locked = false;
		notifyAll();
	}

	/** waits for a change; true when the wait was interrupted (the waiting goes on, the interrupt is kept) */
	private boolean pause()
	{
		try {
			wait();
			return false;
		}
		catch (InterruptedException e) {
			return true;
		}
	}

	private static void restore(boolean interrupted)
	{
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}
}
