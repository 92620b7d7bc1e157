/*
 * Callback contract: exec runs against an SQVM, returning an int.
 */
package com.solnovik.getamped;

public interface KGLFunction {
	public int exec(SQVM vm);
}
