/*
 * Runs submitted jobs one at a time, in submission order, on a single background thread owned by
 * each instance.
 */
package cn.qualelor.cartoon.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务的执行线程池: 交给它的 BaseTask 依次在一个后台线程上运行
 */
public class TaskExecutor {

	private final ExecutorService service = Executors.newSingleThreadExecutor();

	public void submit(Runnable job) {
		service.execute(job);
	}
}
