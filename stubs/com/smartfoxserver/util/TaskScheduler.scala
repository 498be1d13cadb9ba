// Stand-in for the host server's task scheduler: runs a task once after a delay.
package com.smartfoxserver.util

import java.util.concurrent.{Executors, ScheduledFuture, TimeUnit}

class TaskScheduler {
  private[this] val executor = Executors.newSingleThreadScheduledExecutor

  def schedule(task: Runnable, delay: Int, unit: TimeUnit): ScheduledFuture[_] = executor.schedule(task, delay, unit)

  def shutdown(): Unit = executor.shutdownNow()
}
