/*
 * Base for objects that are built and driven by reflection from native code. newObject loads an
 * optional library and instantiates a named class through its (long[], String[]) constructor.
 * callStringMethod and callBytesMethod decode a method name plus typed arguments from a string
 * array and invoke that public method on the subclass. Messages fan out to registered observers;
 * the two-argument constructor registers one that forwards to native messageC and falls back to
 * stderr when it is not linked.
 */
package com.pritadex.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class Producer {

	/*
	 * Estado
     */
	protected long[] native_context = null;

    /**
     * Observer
     */
    protected IfaceObserver[] observers = null;


	/**
	 * Implemented outside Java; calling it without a bound library throws UnsatisfiedLinkError.
	 */
	protected native int messageC(long native_context[], String args[], byte[][] info);

	public Producer() {
	}

	public Producer(long native_context[], String args[]) {

        IfaceObserver iface = new IfaceObserver() {
            public void message(final Producer o, final int level, final String msg) {
                try {
					// The message is flattened into class, level and message key/value pairs, the
					// same pair layout as the args arrays.
					String tmp[] = {"class", o.getClass().getName(), "level", level+"", "message", msg};
                    // Reads the field at call time, so it uses whatever native_context holds when
                    // the message is sent.
                    messageC(Producer.this.native_context, tmp, null);
                } catch (UnsatisfiedLinkError x) {
                    System.err.println("|"+o.getClass().getName()+"| ("+level+") "+msg);
                } // try
            }
        };

		this.native_context = native_context;

        addObserver(iface);
    }

    /**
     * Observer
     */
    public Producer(IfaceObserver iface) {
        addObserver(iface);
    } // Producer


	/**
	 * "class" may use '/' or '.' separators, e.g. "a/b/C" becomes "a.b.C"; a missing "class"
	 * yields "null" and ends in ClassNotFoundException. The optional "lib" is loaded first. Every
	 * failure is printed and returns null.
	 */
	public static Object newObject(long[] native_context, String[] args) {

		if (args == null || args.length < 1)
			return null;

		Object o = null;
		String cname = String.valueOf(Util.getValueFromArgs(args, "class")).replace("/", ".");

		try {

			// load lib
			String lname = Util.getValueFromArgs(args, "lib");
			if (lname != null)
				System.loadLibrary(lname);

			// using reflection to mount the object
			Class<?> cls = Class.forName(cname);
			// getConstructor finds only a public (long[], String[]) constructor.
			java.lang.reflect.Constructor ctr = cls.getConstructor(new Class[] {long[].class, String[].class});
			o = ctr.newInstance(native_context, args);
		}

		catch (ClassNotFoundException x) {
			Verbosity.println("Classe não encontrada: "+x.getMessage());
		}
		catch (InstantiationException x) {
			Verbosity.println(x.getMessage());
		}
		catch (IllegalAccessException x) {
			Verbosity.println(x.getMessage());
		}
		catch (NoSuchMethodException x) {
			Verbosity.println("Metodo não encontrado: " + x.getMessage());
		}
		catch (java.lang.reflect.InvocationTargetException x) {
			Verbosity.println(x.getMessage());
		}
		catch (UnsatisfiedLinkError x) {
			Verbosity.println(x.getMessage());
		}

		return o;
	} // newObject (Producer)


    /**
     * Delivers synchronously in registration order and returns how many observers were called, 0
     * with none.
     */
    public int sendMessage(int level, String msg) {
        if (observers == null)
            return 0;

        int count = 0;

        for (IfaceObserver iface: observers) {
            iface.message(this, level, msg);
            count++;
        } // for

        return count;
    }


    /**
     * Returns the new observer count, or -1 for null; the same observer may be added twice and is
     * then notified twice.
     */
    public int addObserver(IfaceObserver iface) {

        if (iface == null)
            return -1;

        if (observers == null) {
            observers = new IfaceObserver[1];
            observers[0] = iface;
            return 1;
        } // if

        int id = observers.length;
        IfaceObserver aux[] = new IfaceObserver[id+1];

        for (int i = 0; i < id; i++)
            aux[i] = observers[i];

        aux[id] = iface;
        observers = aux;

        return id+1;
    } // addObserver


    /**
     * Parsing starts at index 2, so argv[0] and argv[1] are expected to be the "method" pair;
     * after that come type-name/value pairs. {"method","scale","int","3","String","x"} gives name
     * scale, classes {int, String} and values {3, "x"}.
     */
    protected Object[] getCallingContext(String[] argv) {

        if (argv.length < 2) {
            sendMessage(2, "Faltam parametros.");
            return null;
        } // if

        String methodName = Util.getValueFromArgs(argv, "method");
        // Arrays are sized for whole pairs after the first two elements; a trailing odd element is
        // ignored.
        int sz   = (argv.length-2)/2;
        Class<?> argClass[] = new Class[sz];
        Object argObject[] = new Object[sz];
        JSONParser jparser = new JSONParser();
        int l = 0;

        try {
            for (l = 2, sz = 0; (l+1) < argv.length; l += 2) {
                // Only int, String, JSONArray and JSONObject are accepted; int uses the primitive
                // type so getMethod matches int parameters, not Integer.
                if (argv[l].equals("int")) {
                    argClass[sz] = java.lang.Integer.TYPE;
                    argObject[sz++] = Integer.parseInt(argv[l+1]);
                }
                else
                if (argv[l].equals("String")) {
                    argClass[sz] = String.class;
                    argObject[sz++] = argv[l+1];
                }
                else
                if (argv[l].equals("JSONArray")) {
                    argClass[sz] = org.json.simple.JSONArray.class;
                    argObject[sz++] = jparser.parse(argv[l+1]);
                }
                else
                if (argv[l].equals("JSONObject")) {
                    argClass[sz] = org.json.simple.JSONObject.class;
                    argObject[sz++] = jparser.parse(argv[l+1]);
                }
                else {
                    sendMessage(2, "Tipo invalido: "+argv[l]);
                    return null;
                } // if
            } // for
        } catch (NumberFormatException x) {
            // l still holds the failing position, so the message shows the offending value.
            sendMessage(2, "Numero invalido: "+argv[l+1]);
            return null;
        } catch (ParseException x) {
            sendMessage(2, "JSON invalido: -->"+argv[l+1]+"<--");
            return null;
        } // try

        return new Object[]{methodName, argClass, argObject};
    } // getCallingContext


    /**
     * template is used only for its runtime class; getMethod finds public methods of the runtime
     * class, including inherited ones, with up to five arguments.
     */
    protected <T> T call(T template, Object[] ctx) {

        String       methodName = "";
        T            o = null;

        try {
            methodName = (String)ctx[0];

            Class<?>[]   argClass  = (Class<?>[])ctx[1];
            Object[]     argObject = (Object[])ctx[2];

            Method       m      = this.getClass().getMethod(methodName, argClass);
            Class<?>     retType = m.getReturnType();
            Object       ret    = null;

            if (argClass == null || argClass.length == 0) {
                ret = m.invoke(this);

            } else {
                int nc = argClass.length;

                if (nc == 1)
                    ret = m.invoke(this, argObject[0]);
                else
                if (nc == 2)
                    ret = m.invoke(this, argObject[0], argObject[1]);
                else
                if (nc == 3)
                    ret = m.invoke(this, argObject[0], argObject[1], argObject[2]);
                else
                if (nc == 4)
                    ret = m.invoke(this, argObject[0], argObject[1], argObject[2], argObject[3]);
                else
                if (nc == 5)
                    ret = m.invoke(this, argObject[0], argObject[1], argObject[2], argObject[3], argObject[4]);
                else {
                    sendMessage(2, "Metodo nao executado por excesso de argumentos: "+methodName);
                    return null;
                }
            }

            if (ret == null)
                return null;

            // An exact return type passes through, a String template takes toString(), and a
            // byte[] template takes toString() bytes in the default charset; a method returning
            // int thus gives "42" to a String caller.
            if (retType == template.getClass()) {
                o = (T)ret;
            }
            else
            if (template.getClass() == String.class)
                o = (T)(ret.toString());
            else
            if (template.getClass() == byte[].class) {
                o = (T)(ret.toString().getBytes());
            } else {
                sendMessage(2, "Tipo retorno incompativel: "+retType.toString());
            } // if
        } catch (NoSuchMethodException x) {
            sendMessage(2, "Metodo nao encontrado: "+x.getMessage());
        } catch (IllegalAccessException x) {
            sendMessage(2, methodName+" | "+x.getMessage());
        } catch (java.lang.reflect.InvocationTargetException x) {
            sendMessage(2, methodName+" | "+x.getMessage());
        } // try

        return o;
    } // call

    public String callStringMethod(String args[]) {

        Object[] ctx = this.getCallingContext(args);

        if (ctx == null)
            return null;

        // The empty string only tells call which return type is wanted.
        String template = "";

        try {
            return call(template, ctx);
        } catch (ClassCastException x) {
        } // try

        return null;
    } // callStringMethod


    public byte[] callBytesMethod(String args[]) {

        Object[] ctx = this.getCallingContext(args);

        if (ctx == null)
            return null;

        // The empty array only marks byte[] as the wanted return type.
        byte[] template = new byte[0];

        try {
            return call(template, ctx);
        } catch (ClassCastException x) {
        } // try

        return null;
    } // callBytesMethod
}
