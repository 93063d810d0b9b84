/*
 * A LinkedBlockingQueue subclass that adds nothing; it is unbounded by default, with blocking put
 * and take.
 */
package com.ixtetra.Utils;

import java.util.concurrent.LinkedBlockingQueue;

public class ThreadSafeQueue<V> extends LinkedBlockingQueue<V> {}
