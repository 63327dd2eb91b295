/*
 * Synchronized task list for one book in which the chapter id is the identity: adding a chapter
 * again drops its earlier entry and places it at the back.
 */
package cn.qualelor.cartoon.qcdownload;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * 一本书等待下载的章节，先进先出；同一章只排一次
 */
public class DownloadQueue {

	private final LinkedList<DownloadTask> tasks = new LinkedList<DownloadTask>();

	public synchronized void add(DownloadTask task) {
		remove(task.getChapterId());
		tasks.add(task);
	}

	/**
	 * 把这些章节（按给出的顺序）移到队首
	 */
	synchronized void moveToFront(Integer[] chapterIds) {
		// Walks the ids backwards so each addFirst lands ahead of the previous one; for ids [5,
		// 7], chapter 7 goes first and then 5 in front of it, leaving 5, 7 at the head.
		for (int i = chapterIds.length - 1; i >= 0; i--) {
			DownloadTask task = remove(chapterIds[i]);
			if (task != null) {
				tasks.addFirst(task);
			}
		}
	}

	synchronized DownloadTask poll() {
		return tasks.poll();
	}

	/**
	 * Callers must hold the lock; it is only called from the synchronized methods.
	 */
	private DownloadTask remove(int chapterId) {
		for (Iterator<DownloadTask> it = tasks.iterator(); it.hasNext();) {
			DownloadTask task = it.next();
			if (task.getChapterId() == chapterId) {
				it.remove();
				return task;
			}
		}
		return null;
	}
}
