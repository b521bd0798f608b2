package com.github.ixrotro.trnightmare.command.smoketest;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

/**
 * Captures WARN-and-above log records that carry a thrown exception. It attaches its own appender
 * to the reachable log4j-core contexts and only ever adds/removes that appender.
 */
public final class SmokeTestLogCapture {
  private static final String NAME = "TRNightmareSmokeTestCapture";

  public record Captured(
      String category,
      String id,
      String logger,
      String thread,
      String level,
      String message,
      Throwable thrown) {}

  private final ConcurrentLinkedQueue<Captured> queue = new ConcurrentLinkedQueue<>();
  /**
   * Keyed by identity, each context maps to exactly the logger configs that got the appender, so
   * uninstall touches no others.
   */
  private final Map<LoggerContext, List<LoggerConfig>> attached = new IdentityHashMap<>();
  private volatile String currentCategory = "setup";
  private volatile String currentId = "-";
  /**
   * Stays null until install runs, which uninstall checks for.
   */
  private CaptureAppender appender;
  /** Human-readable capture status. */
  private String status = "not installed";

  /** Tag subsequent captures with the probe currently stepping. */
  public void setCurrent(String category, String id) {
    this.currentCategory = category;
    this.currentId = id;
  }

  public String status() {
    return status;
  }

  /** Attach to every log4j-core context visible from the log4j API loader, the default lookup, and this jar. */
  public void install() {
    try {
      this.appender = new CaptureAppender();
      this.appender.start();

      // Contexts are identity-keyed, so a context reached through several loaders is attached once.
      attach(LogManager.getContext(LogManager.class.getClassLoader(), false));
      attach(LogManager.getContext(false));
      attach(LogManager.getContext(SmokeTestLogCapture.class.getClassLoader(), false));

      this.status = this.attached.isEmpty()
          ? "unavailable (no log4j-core context found)"
          : "active on " + this.attached.size() + " log context(s)";
    } catch (Throwable t) {
      // Non-fatal: the capture just reports itself inactive.
      this.status = "unavailable (" + t.getClass().getSimpleName() + ")";
      // Detaches from any contexts attached before the failure.
      uninstall();
    }
  }

  private void attach(Object rawContext) {
    if (!(rawContext instanceof LoggerContext ctx)) return;
    if (this.attached.containsKey(ctx)) return;
    Configuration config = ctx.getConfiguration();
    List<LoggerConfig> configs = new ArrayList<>();
    LoggerConfig root = config.getRootLogger();
    // The WARN level here drops lower events before append, which filters again itself.
    root.addAppender(this.appender, Level.WARN, null);
    configs.add(root);
    // Non-additive loggers do not pass events up to the root, so they get the appender directly.
    for (LoggerConfig lc : config.getLoggers().values()) {
      if (lc != root && !lc.isAdditive() && !configs.contains(lc)) {
        lc.addAppender(this.appender, Level.WARN, null);
        configs.add(lc);
      }
    }
    this.attached.put(ctx, configs);
    // Makes the newly attached appenders take effect without a config reload.
    ctx.updateLoggers();
  }

  public void uninstall() {
    try {
      for (Map.Entry<LoggerContext, List<LoggerConfig>> e : this.attached.entrySet()) {
        for (LoggerConfig lc : e.getValue()) {
          // Removal is by name, so NAME must stay unique to this appender.
          lc.removeAppender(NAME);
        }
        e.getKey().updateLoggers();
      }
    } catch (Throwable ignored) {
      // best-effort detach
    }
    this.attached.clear();
    if (this.appender != null) {
      try {
        this.appender.stop();
      } catch (Throwable ignored) {
      }
    }
  }

  public List<Captured> drain() {
    List<Captured> out = new ArrayList<>();
    Captured c;
    while ((c = this.queue.poll()) != null) out.add(c);
    return out;
  }

  /**
   * Must never throw: it only captures WARN-and-above events that carry a thrown, and skips
   * events from loggers whose names contain "smoketest" to avoid recursion.
   */
  private final class CaptureAppender extends AbstractAppender {
    CaptureAppender() {
      // There is no filter and no layout. Passing true makes log4j swallow exceptions from append
      // instead of rethrowing them.
      super(NAME, null, null, true, Property.EMPTY_ARRAY);
    }

    @Override
    public void append(LogEvent event) {
      Throwable thrown = event.getThrown();
      // isMoreSpecificThan is inclusive, so WARN, ERROR and FATAL pass.
      if (thrown == null || event.getLevel() == null || !event.getLevel().isMoreSpecificThan(Level.WARN)) return;
      String loggerName = event.getLoggerName();
      if (loggerName != null && loggerName.contains("smoketest")) return;
      String message;
      try {
        message = event.getMessage() == null ? "" : event.getMessage().getFormattedMessage();
      } catch (Throwable t) {
        message = "<unformattable message>";
      }
      // The tag is read when the record is logged, so it names whichever probe was set last,
      // whatever thread logged.
      queue.add(new Captured(currentCategory, currentId, loggerName, event.getThreadName(),
          event.getLevel().name(), message, thrown));
    }
  }
}
