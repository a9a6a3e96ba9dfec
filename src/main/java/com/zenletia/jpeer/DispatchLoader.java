package com.zenletia.jpeer;

/** Builds the glue class that a template's ScriptHost names by its full class name. */
public class DispatchLoader {
	public static Dispatch loadDispatch(String className)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		return (Dispatch) Class.forName(className).newInstance();
	}
}
