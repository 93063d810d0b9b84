/*
 * A Vector subclass that adds nothing, so each call locks the vector itself.
 */
package com.ixtetra.Utils;

import java.util.Vector;

public class ThreadSafeCollection<V> extends Vector<V> {}
