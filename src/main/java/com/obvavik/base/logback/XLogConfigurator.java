/*
 * Replaces the running Logback setup with the configuration in a named classpath resource and
 * reports the outcome on standard error.
 */
package com.obvavik.base.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.net.URL;

import org.slf4j.LoggerFactory;

public final class XLogConfigurator {

  private XLogConfigurator() {}

  public static boolean reload(String resource) {
    boolean configured = false;
    try {
      ClassLoader loader = XLogConfigurator.class.getClassLoader();
      URL config = loader.getResource(resource);
      if (config != null) {
        System.err.println("Reloading loading configuration with " + config);
        JoranConfigurator configurator = new JoranConfigurator();
        // The cast only succeeds when SLF4J is bound to Logback classic; otherwise the
        // ClassCastException escapes, because only JoranException is caught.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        configurator.setContext(context);
        // Resetting before doConfigure discards the existing appenders and logger levels, so the
        // new file replaces the old setup rather than adding to it.
        context.reset();
        configurator.doConfigure(config);
        // The method returns true only when the resource was found and doConfigure finished
        // without a JoranException.
        configured = true;
      } else {
        System.err.println("Unable to find logback config resource: "+resource);
      }
    } catch (JoranException ex) {
      System.err.println("Unable to find logback config!");
      ex.printStackTrace();
    }
    return configured;
  }

}
