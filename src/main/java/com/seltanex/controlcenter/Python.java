/*
 * Wraps one shared Jython interpreter, created on first use with the ccpy module already imported,
 * and converts results to the requested Java type.
 */
package com.seltanex.controlcenter;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

/*
A wrapper around the Jython interpreter.
*/


public class Python
{
	private static PythonInterpreter interpreter = null;
	
	private static void init()
	{
		// The interpreter is created only once; every later call reuses it, along with any state
		// earlier code left in it.
		if(interpreter != null) {
			return;
		}
		
		System.getProperties().setProperty("python.verbose","error");
		
		interpreter = new PythonInterpreter();
		// Preload the ccpy module.
		interpreter.exec("import ccpy");
	}
	
	
	public static Object eval(Class type, String code)
	{
		init();
		PyObject result = interpreter.eval(code);
		
		return result.__tojava__(type);
	}
	
	
	public static Object call(Class type, String name, Object... args)
	{
		init();
		// name is evaluated as an expression, so it can be any callable expression, and args are
		// converted from Java to Python values before the call.
		PyObject pyFunction = interpreter.eval(name);
		PyObject result = pyFunction.__call__(Py.javas2pys(args));

		return result.__tojava__(type);
	}
}
