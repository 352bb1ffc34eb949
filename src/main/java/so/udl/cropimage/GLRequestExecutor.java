/*
 * Runs background tasks on one static pool of 15 threads shared by every caller; further tasks
 * wait in the pool's queue.
 */
package so.udl.cropimage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GLRequestExecutor {

    private static final int THREAD_NUMBER = 15;

	private static ExecutorService threadPool = Executors.newFixedThreadPool(THREAD_NUMBER);

    /**
	 * 异步处理
	 * @param runnable 不需要主线程返回结果
	 */
    public static void doAsync(Runnable runnable){
		threadPool.execute(runnable);
	}
}
