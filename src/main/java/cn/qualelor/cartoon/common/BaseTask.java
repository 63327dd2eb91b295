package cn.qualelor.cartoon.common;

import android.os.Handler;
import android.os.Looper;

/**
 * 在 TaskExecutor 上运行的后台任务: runInBackground 在后台线程执行, 开始、进度、结束、取消的回调在主线程。
 * 取消或停止后, 结果交给 onStop, 否则交给 onSucceeded。
 */
public abstract class BaseTask {

	private final TaskExecutor executor;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled;

	public BaseTask(TaskExecutor executor) {
		this.executor = executor;
	}

	protected abstract Object runInBackground(Object[] params);

	public void execute(final Object... params) {
		cancelled = false;
		onStart();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Object result = runInBackground(params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (cancelled) {
							onStop(result);
						} else {
							onSucceeded(result);
						}
					}
				});
			}
		});
	}

	protected void publishProgress(final Object... values) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onUpdateProgress(values);
			}
		});
	}

	public void cancel() {
		cancelled = true;
		onCancelled();
	}

	/** 停止: 正在跑的 runInBackground 看到 isCancelled 后结束, 结果交给 onStop */
	public void stop() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	protected void onStart() {
	}

	protected void onUpdateProgress(Object[] values) {
	}

	protected void onSucceeded(Object result) {
	}

	protected void onStop(Object result) {
	}

	protected void onCancelled() {
	}
}
