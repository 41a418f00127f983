/*
 * Logging contract with verbose, debug, info, warning and error levels. Each level takes a tag and
 * text, with or without a throwable, and returns an int.
 */
package com.dq.itopic.view.gallery;

public interface Logger {

    int v(String tag, String text);

    int v(String tag, String text, Throwable throwable);

    int d(String tag, String text);

    int d(String tag, String text, Throwable throwable);

    int i(String tag, String text);

    int i(String tag, String text, Throwable throwable);

    int w(String tag, String text);

    int w(String tag, String text, Throwable throwable);

    int e(String tag, String text);

    int e(String tag, String text, Throwable throwable);
}
