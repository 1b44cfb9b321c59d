package com.zaltenex.im;

/**
 * Log sink handed in by the app; the library writes every log line through it.
 */
public interface IMLog {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);
}
