/*
 * Callback that Producer.sendMessage invokes for each message with its sender, level and text.
 */
package com.pritadex.utils;

public interface IfaceObserver {

    public void message(Producer o, int level, String msg);
}
