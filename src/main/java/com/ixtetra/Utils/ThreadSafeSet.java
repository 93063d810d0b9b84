/*
 * A ConcurrentSkipListSet subclass that adds nothing; elements stay sorted by natural ordering, so
 * they must be Comparable.
 */
package com.ixtetra.Utils;

import java.util.concurrent.ConcurrentSkipListSet;

public class ThreadSafeSet<V> extends ConcurrentSkipListSet<V> {}
