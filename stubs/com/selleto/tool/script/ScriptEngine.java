/*
 * Stand-in for the maker's script tools (not served): evaluates the template of this name with the
 * values of the context.
 */
package com.selleto.tool.script;

import java.util.Map;

public interface ScriptEngine {
	public String eval(Map<String, ?> ctx, String name) throws Exception;
}
