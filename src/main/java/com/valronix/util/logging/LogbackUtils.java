package com.valronix.util.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;

import com.valronix.util.exception.CatastrophicError;

import java.util.List;

import org.slf4j.LoggerFactory;

/** Helpers for logback, the logging backend. */
public class LogbackUtils {
  private LogbackUtils() {}

  /** The logger that all of the tools' loggers descend from. */
  public static Logger valronixRoot() {
    return (Logger) LoggerFactory.getLogger("com.valronix");
  }

  /** Ends in an error naming the recorded events, where the appender recorded any. */
  public static void assertNoErrors(RecordingAppender appender) {
    List<ILoggingEvent> events = appender.getEvents();
    if (!events.isEmpty()) {
      StringBuilder message = new StringBuilder(events.size() + " error(s) were logged:");
      for (ILoggingEvent event : events) {
        message.append("\n  ").append(event.getFormattedMessage());
      }
      throw new CatastrophicError(message.toString());
    }
  }
}
