// Stand-in for the native KGL engine's Squirrel VM, which can't be had: a Robolectric shadow of
// SQVM's native methods. It keeps a value stack per VM handle, indexed as Squirrel indexes it
// (1 is the bottom, -1 the top), and records each alert and app event in order. No script runs.
package com.solnovik.getamped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SQVM.class)
public class ShadowSQVM {
	// Squirrel's type codes
	public static final int OT_NULL = 0x01000001;
	public static final int OT_INTEGER = 0x05000002;
	public static final int OT_FLOAT = 0x05000004;
	public static final int OT_STRING = 0x08000010;

	/** An event sent to the engine: an app event has no text. */
	public record Event(int vm, String text, int num) {}

	public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
	private static final Map<Integer, List<Object>> stacks = new HashMap<>();

	public static synchronized List<Object> stack(int vm) {
		return stacks.computeIfAbsent(vm, k -> new ArrayList<>());
	}

	private static Object get(int vm, int i) {
		List<Object> stack = stack(vm);
		return stack.get(i > 0 ? i - 1 : stack.size() + i);
	}

	@Implementation
	protected static int sq_gettop_n(int vm) {
		return stack(vm).size();
	}

	@Implementation
	protected static int sq_gettype_n(int vm, int i) {
		Object v = get(vm, i);
		return v instanceof Integer ? OT_INTEGER : v instanceof Float ? OT_FLOAT : v instanceof String ? OT_STRING : OT_NULL;
	}

	@Implementation
	protected static int sq_getinteger_n(int vm, int i) {
		return get(vm, i) instanceof Number n ? n.intValue() : 0;
	}

	@Implementation
	protected static float sq_getfloat_n(int vm, int i) {
		return get(vm, i) instanceof Number n ? n.floatValue() : 0;
	}

	@Implementation
	protected static String sq_getstring_n(int vm, int i) {
		return get(vm, i) instanceof String s ? s : null;
	}

	@Implementation
	protected static void sq_pushinteger_n(int vm, int val) {
		stack(vm).add(val);
	}

	@Implementation
	protected static void sq_pushfloat_n(int vm, float val) {
		stack(vm).add(val);
	}

	@Implementation
	protected static void sq_pushstring_n(int vm, String val) {
		stack(vm).add(val);
	}

	@Implementation
	protected static void sq_pushnull_n(int vm) {
		stack(vm).add(null);
	}

	@Implementation
	protected static void sq_alertEvent_n(int vm, String str, int num) {
		events.add(new Event(vm, str, num));
	}

	@Implementation
	protected static void sq_appEvent_n(int vm, int num) {
		events.add(new Event(vm, null, num));
	}

	public static synchronized void reset() {
		stacks.clear();
		events.clear();
	}
}
