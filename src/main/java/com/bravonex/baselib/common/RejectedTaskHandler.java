/*
 * Callback contract for a task a ThreadPoolExecutor refuses; it receives both the task and the
 * executor.
 */
package com.bravonex.baselib.common;

import java.util.concurrent.ThreadPoolExecutor;

interface RejectedTaskHandler {
	void rejectedExecution(Runnable r, ThreadPoolExecutor executor);
}
