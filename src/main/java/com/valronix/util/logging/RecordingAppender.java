package com.valronix.util.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Context;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/** A started logback appender that keeps the events logged at its level or above. */
public class RecordingAppender extends AppenderBase<ILoggingEvent> {
  private final Level level;
  private final List<ILoggingEvent> events = new ArrayList<>();

  public RecordingAppender(Level level) {
    this.level = level;
    setContext((Context) LoggerFactory.getILoggerFactory());
    setName("recording-" + level);
    start();
  }

  @Override
  protected void append(ILoggingEvent event) {
    if (event.getLevel().isGreaterOrEqual(level)) {
      events.add(event);
    }
  }

  /** The events recorded so far, in the order logged. */
  public synchronized List<ILoggingEvent> getEvents() {
    return new ArrayList<>(events);
  }
}
