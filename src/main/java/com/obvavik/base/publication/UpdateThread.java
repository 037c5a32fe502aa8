/*
 * Runs a consumer loop that blocks for the next queued update and hands each one to the
 * publication manager in turn.
 */
package com.obvavik.base.publication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Update thread.
 */
public class UpdateThread implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(UpdateThread.class);

  @Override
  public void run() {
    while (true) {
      UpdateQueue.Update update = null;
      try {
        update = UpdateQueue.singleton().nextUpdate();
        PublicationManager.singleton().addTreeUpdates(update);
        // An interrupt raised while an update is being processed ends the loop once that update is
        // done.
        if (Thread.interrupted()) break;
      } catch (InterruptedException ex) {
        // Exit
        break;
      } catch (Exception ex) {
        // Other failures are logged and the loop carries on with the next update.
        LOGGER.error("Error processing update for URIID {}", update != null ? Long.toString(update.uriid) : "", ex);
      }
    }
  }

}
