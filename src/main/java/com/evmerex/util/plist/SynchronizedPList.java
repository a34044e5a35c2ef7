/*
 * Wraps a PList so that each method here takes this object's monitor and delegates to the held
 * value. The lock covers only the delegated call: a returned set, collection or element is used
 * after it is released, so iterating entries, keys or values needs outside synchronization on this
 * object.
 */
package com.evmerex.util.plist;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SynchronizedPList extends PList {

	public SynchronizedPList() {
	}

	public SynchronizedPList(PList pList) {
		// Shares the other list's value reference, so calls made through the original PList take
		// no lock here.
		this.value = pList.value;
	}

	public synchronized <N> N get() {
		return value.get();
	}

	public synchronized void setValue(Map<KeyElement, PElement<?>> value) {
		this.value.setValue(value);
	}

	public synchronized <N> PElement<N> get(int key) {
		return value.get(key);
	}

	public synchronized <N> PElement<N> get(String... key) {
		return value.get(key);
	}

	/**
	 * The parameter shadows the field, hence this.value for the delegate.
	 */
	public synchronized <N> void add(N value) {
		this.value.add(value);
	}

	public synchronized PElement<?> set(String key) {
		return value.set(key);
	}

	public synchronized <N> PElement<?> set(String key, N value) {
		return this.value.set(key, value);
	}

	public synchronized <N> PElement<?> setPath(N value, String... key) {
		return this.value.setPath(value, key);
	}

	public synchronized <N> PElement<N> remove(String... key) {
		return value.remove(key);
	}

	public synchronized <N> PElement wrap(N val) {
		return value.wrap(val);
	}

	public synchronized boolean contains(String key) {
		return value.contains(key);
	}

	public synchronized PElement<?> parent() {
		return value.parent();
	}

	public synchronized boolean empty() {
		return value.empty();
	}

	public synchronized int size() {
		return value.size();
	}

	/**
	 * The set comes straight from the delegate; iterating or changing it is not guarded by this
	 * lock.
	 */
	public synchronized Set<Map.Entry<KeyElement, PElement<?>>> entries() {
		return value.entries();
	}

	public synchronized PElement<?> valueFor() {
		return value.valueFor();
	}

	public synchronized Collection<PElement<?>> values() {
		return value.values();
	}

	public synchronized Set<String> keys() {
		return value.keys();
	}

	public synchronized PElementPath path() {
		return value.path();
	}

	public synchronized String keyFor() {
		return value.keyFor();
	}

	public synchronized String keyFor(PElement target) {
		return value.keyFor(target);
	}

	public synchronized PElementPath path(PElement target) {
		return value.path(target);
	}

	public synchronized PElement<?> last() {
		return value.last();
	}

	@Override
	public synchronized PElement<?> first() {
		return value.first();
	}
}
