package com.github.renlevia

import java.util.concurrent.ConcurrentHashMap

import org.quartz._
import org.quartz.impl.StdSchedulerFactory

import scala.concurrent.duration.Duration

/**
 * The main interface for dealing with scheduling blocks of Scala code to run
 * at specified time or intervals.
 */
object Chalcedony {
  private val scheduler = StdSchedulerFactory.getDefaultScheduler()

  /** Start the underlying scheduler that Chalcedony uses. */
  def start(): Unit = scheduler.start()

  /** Clear all scheduled jobs and put the underlying scheduler in standby.
    */
  def stop(): Unit = {
    scheduler.clear()
    scheduler.standby()
  }

  /** Add a piece of code to be scheduled.
    */
  def schedule(name: String, g: => Unit): ScheduleHolder = {
    // The by-name block is evaluated on each firing, not when it is scheduled.
    scheduleWithContext(name, _ => g)


  }

  /** Add a piece of code to be scheduled, will be passed the [[JobExecutionContext]].
    */
  def scheduleWithContext(name: String, f: JobExecutionContext => Unit): ScheduleHolder = {
    new ScheduleHolder(name, f, scheduler)
  }

}

class ScheduleHolder(name: String, f: JobExecutionContext => Unit, scheduler: Scheduler) {

  /** Attach a recurring CRON schedule to the job.
    *
    * @param cronPattern Unix-style CRON pattern
    */
  def at(cronPattern: String): Unit = {
    // Store the function before scheduling so a trigger that fires at once can find it,
    // but not over the function of a job already scheduled under this name.
    if (!scheduler.checkExists(new JobKey(name))) ScheduleHolder.add(name, f)

    val job = JobBuilder.newJob(classOf[GenJob])
      .withIdentity(name)
      .build()

    val trigger = TriggerBuilder.newTrigger()
      .withSchedule(CronScheduleBuilder.cronSchedule(
        new CronExpression(cronPattern)
      ))
      .build()

    scheduler.scheduleJob(job, trigger)
  }

  /** Add a recurring schedule to run the job every ''interval''.
    *
    */
  def every(interval: Duration): Unit = {
    if (!scheduler.checkExists(new JobKey(name))) ScheduleHolder.add(name, f)

    val job = JobBuilder.newJob(classOf[GenJob])
      .withIdentity(name)
      .build()

    val trigger = TriggerBuilder.newTrigger()
      .withSchedule(SimpleScheduleBuilder.simpleSchedule()
        .withIntervalInMilliseconds(interval.toMillis)
        .repeatForever())
      .build()

    scheduler.scheduleJob(job, trigger)
  }
}

object ScheduleHolder {
  import scala.collection.convert.decorateAsScala._

  type JobFunc = JobExecutionContext => Unit

  /**
   * A concurrent map, since Quartz runs jobs on its worker threads while callers may still be
   * adding more.
   */
  private val jobs = (new ConcurrentHashMap[String, JobFunc]()).asScala

  def add(name: String, job: JobFunc): Unit = {
    // Reusing a name replaces the function stored under it.
    jobs.put(name, job)
  }

  def get(name: String): Option[JobFunc] = {
    jobs.get(name)
  }
}

/**
 * Quartz creates a new GenJob by reflection for every firing, so the code to run cannot be passed
 * in; it is looked up in ScheduleHolder by job name.
 */
class GenJob extends Job {
  override def execute(ctx: JobExecutionContext): Unit = {
    val name = ctx.getJobDetail.getKey.getName
    // A name with no stored function fires and does nothing.
    ScheduleHolder.get(name) map { f =>
      f(ctx)
    }
  }
}
