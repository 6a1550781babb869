/*
 * Queues Runnables on one shared static ThreadPoolExecutor whose threads are named Chat ThreadPool
 * thread0, thread1 and so on. MainThreadTask wraps a background step between two callbacks. run
 * posts message 2 to a main-looper Handler, calls doInBackground on the pool thread, and then
 * posts message 3. dispatchMessage maps 2 to onPreExecute and 3 to onPostExecute on the main
 * thread. Because onPreExecute is only queued, it may still be pending after doInBackground has
 * started.
 */
package com.welneren.chat.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared pool with 3 core threads; tasks beyond them wait in an unbounded queue.
 */
public final class TaskExecutor {
	private static int corePoolSize = 3;
	private static int maxPoolSize = 10;
	private static int keepAliveSeconds = 2000;
	private static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	private static ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadCount = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "Chat ThreadPool thread" + threadCount.getAndIncrement());
		}
	};

	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue, threadFactory);

	public static abstract class MainThreadTask implements Runnable {
		public void onPreExecute() {
		}

		public void onPostExecute() {
		}

		/**
		 * Created along with the task object; because it is bound to the main looper, the
		 * callbacks run on the UI thread whichever thread builds the task.
		 */
		private Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				MainThreadTask.this.dispatchMessage(msg);
			}
		};

		protected final void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 2:
				onPreExecute();
				break;
			case 3:
				onPostExecute();
				break;
			}
		}

		private void postMessage(Message message) {
			if (handler != null) {
				handler.sendMessage(message);
			} else {
				dispatchMessage(message);
			}
		}

		private Message obtainMessage(int what, Object obj) {
			Message msg;
			if (handler != null) {
				msg = handler.obtainMessage(what, null);
			} else {
				msg = new android.os.Message();
				msg.what = what;
				msg.obj = null;
			}
			return msg;
		}

		public abstract void doInBackground();

		@Override
		public void run() {
			// If doInBackground throws, message 3 is never posted, so onPostExecute does not run.
			postMessage(obtainMessage(2, null));
			doInBackground();
			postMessage(obtainMessage(3, null));
		}
	}

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}

	/**
	 * Uses the same pool as execute; the typed parameter only restricts what callers can pass.
	 */
	public static void executeTask(MainThreadTask task) {
		executor.execute(task);
	}
}
