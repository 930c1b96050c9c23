/*
 * Prints each observer notification to standard output, ignoring which producer sent it.
 */
package com.jalravik;

import com.pritadex.utils.IfaceObserver;
import com.pritadex.utils.Producer;

final class MessagePrinter implements IfaceObserver {

    @Override
    public void message(Producer producer, int code, String message) {
        // For example, code 3 with message "ready" prints "(3) ready".
        System.out.println("(" + code + ") " + message);
    }
}
