/*
 * Adapts CustomLogger onto the upward message channel. Each log call becomes a sendLogMessage
 * carrying the text and the level's enum name, such as "WARN", for the receiving side.
 */
package dk.alnolin.cubb.logging;

import dk.alnolin.cubb.model.IModel;

public class UnityCustomLogger implements CustomLogger {
  private final IModel.IModelUpwardMessageSender messageSender;

  public UnityCustomLogger(IModel.IModelUpwardMessageSender messageSender) {
    this.messageSender = messageSender;
  }

  @Override
  public void verbose(String msg) {
    log(msg, LDSDKLogger.LoggerLevel.VERBOSE);
  }

  @Override
  public void debug(String msg) {
    log(msg, LDSDKLogger.LoggerLevel.DEBUG);
  }

  @Override
  public void info(String msg) {
    log(msg, LDSDKLogger.LoggerLevel.INFO);
  }

  @Override
  public void warn(String msg) {
    log(msg, LDSDKLogger.LoggerLevel.WARN);
  }

  @Override
  public void error(String msg) {
    log(msg, LDSDKLogger.LoggerLevel.ERROR);
  }

  /**
   * The Throwable is not forwarded: only the message and the ERROR level name are sent. The fatal
   * overload below behaves the same way.
   */
  @Override
  public void error(String msg, Throwable e) {
    log(msg, LDSDKLogger.LoggerLevel.ERROR);
  }

  @Override
  public void fatal(String msg) {
    log(msg, LDSDKLogger.LoggerLevel.FATAL);
  }

  @Override
  public void fatal(String msg, Throwable e) {
    log(msg, LDSDKLogger.LoggerLevel.FATAL);
  }

  private void log(String message, LDSDKLogger.LoggerLevel level) {
    messageSender.sendLogMessage(message, level.toString());
  }
}
