/*
 * Tests Chalcedony's schedule, scheduleWithContext, start and stop against Quartz's default
 * scheduler. The blocks run on the scheduler's threads, so the tests wait on latches, a queue or a
 * counter with timeouts rather than checking results at once. Each test uses its own job name.
 */
package com.github.renlevia

import java.lang.reflect.Proxy
import java.text.ParseException
import java.util.concurrent.{CountDownLatch, LinkedBlockingQueue}
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert._
import org.junit.{Before, Test}
import org.quartz.{JobBuilder, JobExecutionContext, JobKey, ObjectAlreadyExistsException}
import org.quartz.impl.StdSchedulerFactory

import scala.concurrent.duration._

class ChalcedonyTest {
  /**
   * Start runs before every test, so a test that needs a stopped scheduler stops it first.
   */
  @Before def started(): Unit = Chalcedony.start()

  @Test def nothingFiresBeforeStart(): Unit = {
    Chalcedony.stop()
    val fired = new CountDownLatch(1)
    Chalcedony.schedule("start", fired.countDown()).every(50.millis)
    // 500 ms spans ten 50 ms periods, so a running scheduler would have released the latch; false
    // shows firings wait for start.
    assertFalse(fired.await(500, MILLISECONDS))
    Chalcedony.start()
    assertTrue(fired.await(30, SECONDS))
  }

  @Test def everyRunsTheBlockOnEachFiring(): Unit = {
    val fired = new CountDownLatch(3)
    Chalcedony.schedule("every", fired.countDown()).every(50.millis)
    // a failed schedule under the same name leaves the job's function as it was
    assertThrows(classOf[ParseException], () => Chalcedony.schedule("every", ()).at("not a pattern"))
    // The name is already taken, so a cron or interval schedule under it is rejected, and the
    // first block still counts down all three.
    assertThrows(classOf[ObjectAlreadyExistsException], () => Chalcedony.schedule("every", ()).at("0/1 * * * * ?"))
    assertThrows(classOf[ObjectAlreadyExistsException], () => Chalcedony.schedule("every", ()).every(50.millis))
    assertTrue(fired.await(30, SECONDS))
  }

  @Test def atRunsTheBlockOnTheCronPattern(): Unit = {
    val fired = new CountDownLatch(2)
    // Two firings one second apart are needed to release the latch.
    Chalcedony.schedule("at", fired.countDown()).at("0/1 * * * * ?")
    assertTrue(fired.await(30, SECONDS))
  }

  @Test def atRejectsABadPatternAndSchedulesNothing(): Unit = {
    assertThrows(classOf[ParseException], () => Chalcedony.schedule("bad", ()).at("not a pattern"))
    // Asks the default scheduler directly, showing a rejected pattern registers no job.
    assertFalse(StdSchedulerFactory.getDefaultScheduler.checkExists(new JobKey("bad")))
  }

  @Test def scheduleWithContextHandsOnTheFiringsContext(): Unit = {
    val names = new LinkedBlockingQueue[String]
    Chalcedony.scheduleWithContext("context", ctx => names.put(ctx.getJobDetail.getKey.getName)).every(50.millis)
    assertEquals("context", names.poll(30, SECONDS))
  }

  @Test def stopClearsTheJobsAndStartRunsTheNewOnes(): Unit = {
    val fired = new AtomicInteger
    val first = new CountDownLatch(1)
    Chalcedony.schedule("stop", { fired.incrementAndGet(); first.countDown() }).every(50.millis)
    assertTrue(first.await(30, SECONDS))
    Chalcedony.stop()
    Thread.sleep(200) // a firing under way may end
    // After the 200 ms grace, the count must stay unchanged for another ten periods.
    val count = fired.get
    Thread.sleep(500)
    assertEquals(count, fired.get)
    Chalcedony.start()
    val again = new CountDownLatch(1)
    // Reusing the name "stop" raises no clash, showing stop removed the old job.
    Chalcedony.schedule("stop", again.countDown()).every(50.millis)
    assertTrue(again.await(30, SECONDS))
  }

  @Test def genJobWithNoFunctionForItsNameDoesNothing(): Unit = {
    // Every call on the proxy context returns this job, so execute sees a name with no function;
    // the test passes if it returns without throwing.
    val job = JobBuilder.newJob(classOf[GenJob]).withIdentity("no function").build()
    new GenJob().execute(Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[JobExecutionContext]),
      (_, _, _) => job).asInstanceOf[JobExecutionContext])
  }
}
