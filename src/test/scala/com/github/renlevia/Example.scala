/*
 * Schedules an interval job, a cron job and a context-reading job, then starts the scheduler, lets
 * them fire for three seconds and stops it.
 */
package com.github.renlevia

import scala.concurrent.duration._

object Example {
  def main(args: Array[String]): Unit = {
    Chalcedony.schedule("every", println("every 500 ms")).every(500.millis)
    Chalcedony.schedule("at", println("each second, by cron")).at("0/1 * * * * ?")
    Chalcedony.scheduleWithContext("context", ctx => println("job " + ctx.getJobDetail.getKey.getName)).every(1.second)
    Chalcedony.start()
    Thread.sleep(3000)
    Chalcedony.stop()
    sys.exit(0) // the scheduler's threads are not daemons
  }
}
