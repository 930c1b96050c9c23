package com.jalravik;

import com.pritadex.utils.Producer;

/**
 * Does the native host's part: builds a module by class name with Producer.newObject, adds a
 * MessagePrinter as its observer and calls one of its methods by name.
 */
public final class HostExample {

    public static void main(String[] args) {

        if (args.length < 2) {
            System.err.println("\nUso:");
            System.err.println("\tshell$ java " + HostExample.class.getName() + " <SQLITE> <METHOD> <TYPE> <VALUE> ...\n");
            System.exit(1);
        }

        String[] module = {"class", "com.pritadex.ifponto.IfpontoDB", "db", args[0]};
        Producer db = (Producer) Producer.newObject(null, module);
        db.addObserver(new MessagePrinter());

        // open and close are called by name too, as the host does.
        db.callStringMethod(new String[]{"method", "open"});

        String[] call = new String[args.length];
        call[0] = "method";
        System.arraycopy(args, 1, call, 1, args.length - 1);
        System.out.println(db.callStringMethod(call));

        db.callStringMethod(new String[]{"method", "close"});
    }
}
