package com.dalvivik.logger;

/**
 * Interface for the Logger class.
 * Simple logging functionality with log levels and a history of recent items.
 */
public interface Logger {
    /**
     * Levels rise with severity, from DEBUG at 0 to ERROR at 3.
     */
    public static final int LOGLEVEL_DEBUG = 0;
    public static final int LOGLEVEL_INFO = 1;
    public static final int LOGLEVEL_WARN = 2;
    public static final int LOGLEVEL_ERROR = 3;
        
    public void info(String message);
    public void debug(String message);
    public void warn(String message);
    public void warn(String message, Throwable t);
    public void error(String message, Throwable t);
    public void error(String message);

    public boolean isDebugEnabled();
    public int getLogLevel();
    public void setLogLevel(int logLevel);

    
    public String getLogTitle();
    public void setLogTitle(String logTitle);

    /**
     * Returns the kept recent log lines as an array.
     */
    public String[] getLastLogItemsArray();
}
