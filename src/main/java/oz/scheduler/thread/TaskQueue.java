package oz.scheduler.thread;

import java.util.Vector;

import oz.scheduler.export.ExportConfigBase;

/**
 * The tasks that are due and wait for a viewer slot, in order.
 */
public class TaskQueue {
	private final Vector tasks = new Vector();

	public void addTask(ExportConfigBase task) {
		tasks.addElement(task);
	}

	public boolean removeTask(ExportConfigBase task) {
		return tasks.removeElement(task);
	}

	public Vector getTasks() {
		return tasks;
	}

	public int size() {
		return tasks.size();
	}

	public int getSize() {
		return size();
	}

	public int queuedCount() {
		return size();
	}
}
