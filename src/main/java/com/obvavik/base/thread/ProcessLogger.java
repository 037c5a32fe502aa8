package com.obvavik.base.thread;

import com.obvavik.base.logback.XLoggerAdaptor;

import java.io.IOException;

/**
 * The process logger provides a logger for all process threads used to monitor them.
 * It uses the {@code Process} logger name.
 *
 */
public final class ProcessLogger extends XLoggerAdaptor {

  /**
   * Create the logger.
   * @throws IOException should a problem occur
   */
  public ProcessLogger() throws IOException {
    super("Process");
  }

  /**
   * Log the start of a thread
   * @param thread the thread to log
   */
  public void startThread(final ProcessThread thread) {
    info(thread.getCurrentStatus());
  }

  /**
   * Log the current status of a thread
   * @param status the thread status to log
   */
  public void threadStatus(final ProcessStage status) {
    if (status.getStatus() == ProcessStage.Status.ERROR ||
        status.getStatus() == ProcessStage.Status.FAILED) {
      error(status);

    } else if (status.getStatus() == ProcessStage.Status.WARNING) {
      warn(status);

    } else {
      info(status);
    }
  }

}
