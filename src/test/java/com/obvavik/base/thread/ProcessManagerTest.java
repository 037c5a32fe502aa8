package com.obvavik.base.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.TestWebapp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

/**
 * Runs background jobs through the process manager and reports their status.
 */
class ProcessManagerTest {

  private static final List<String> STARTED = new ArrayList<>();

  static class Job extends ProcessThread {

    Job(String name, long group) {
      super("jane", name, group, "group-" + group);
    }

    @Override
    public void process() {
      updateStatus(ProcessStage.Status.INPROGRESS, "<threadid count=\"1\"/>");
      if (getName().equals("throw")) throw new IllegalStateException("Broken");
      if (getName().equals("fail")) fail("No input");
      if (wasCancelled() || getName().equals("fail") || getName().equals("done")) complete(null);
    }

  }

  @BeforeAll
  static void setup() throws Exception {
    TestWebapp.setup();
  }

  @AfterAll
  static void stop() throws Exception {
    ProcessManager manager = ProcessManager.getInstance();
    STARTED.forEach(manager::clearIfFinished);
    manager.shutdown();
    // later test classes get a manager of their own
    Field singleton = ProcessManager.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
  }

  private static Job run(String name, long group, boolean cancel) throws InterruptedException {
    Job job = new Job(name, group);
    ProcessManager manager = ProcessManager.getInstance();
    if (cancel) {
      manager.prepareForStart(job, false);
      manager.cancel(job.getThreadID());
      manager.execute(job, true);
    } else {
      manager.start(job);
    }
    STARTED.add(job.getThreadID());
    for (int i = 0; i < 100 && !job.isFinished(); i++) Thread.sleep(50);
    return job;
  }

  @Test
  void runAndTrack() throws Exception {
    Job job = run("done", 1001L, false);
    assertTrue(job.getThreadID().matches("[0-9a-f]{32}"));
    assertEquals(ProcessStage.Status.COMPLETED, job.getCurrentStatus().getStatus());
    assertEquals("done succeeded.", job.getCurrentStatus().getMessage());
    assertTrue(ProcessManager.getInstance().getThreadIDs().contains(job.getThreadID()));
  }

  @Test
  void endings() throws Exception {
    assertEquals("FAILED Broken", status(run("throw", 1002L, false)));
    assertEquals("FAILED No input", status(run("fail", 1002L, false)));
    assertEquals("FAILED The process failed to finish appropriately", status(run("quit", 1002L, false)));
    assertEquals("CANCELLED cancel was cancelled.", status(run("cancel", 1002L, true)));
  }

  private static String status(ProcessThread job) {
    return job.getCurrentStatus().getStatus() + " " + job.getCurrentStatus().getMessage();
  }

  @Test
  void report() throws Exception {
    Job job = run("quit", 1003L, false);
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    ProcessManager.getInstance().outputThreadsForGroup(1003L, xml);
    String started = job.toXML().replaceAll(".* started=\"([^\"]+)\".*", "$1");
    assertEquals("<threads><thread id=\"" + job.getThreadID() + "\" name=\"quit\" username=\"jane\" groupid=\"1003\" started=\""
        + started + "\" status=\"failed\"><message>The process failed to finish appropriately</message></thread></threads>", xml.toString());
    job.updateStatus(ProcessStage.Status.WARNING, "<threadid count=\"2\"/>", false);
    assertTrue(job.toXML().endsWith("status=\"warning\"><message><threadid count=\"2\"/></message></thread>"));
    StringBuilder log = new StringBuilder();
    job.getCurrentStatus().toXMLLog(log);
    assertEquals("<thread status=\"WARNING\"><threadid count=\"2\"/></thread>", log.toString());
  }

}
