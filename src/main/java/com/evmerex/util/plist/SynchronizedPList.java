package com.evmerex.util.plist;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SynchronizedPList extends PList {

	public SynchronizedPList() {
	}

	public SynchronizedPList(PList pList) {
		this.value = pList.value;
	}

	public synchronized <N> N get() {
		return ((DictionaryElement) value).get();
	}

	public synchronized void setValue(Map<KeyElement, PElement<?>> value) {
		((DictionaryElement) this.value).setValue(value);
	}

	public synchronized <N> PElement<N> get(int key) {
		return ((DictionaryElement) value).get(key);
	}

	public synchronized <N> PElement<N> get(String... key) {
		return ((DictionaryElement) value).get(key);
	}

	public synchronized <N> void add(N value) {
		((DictionaryElement) this.value).add(value);
	}

	public synchronized PElement<?> set(String key) {
		return ((DictionaryElement) value).set(key);
	}

	public synchronized <N> PElement<?> set(String key, N value) {
		return ((DictionaryElement) this.value).set(key, value);
	}

	public synchronized <N> PElement<?> setPath(N value, String... key) {
		return ((DictionaryElement) this.value).setPath(value, key);
	}

	public synchronized <N> PElement<N> remove(String... key) {
		return ((DictionaryElement) value).remove(key);
	}

	public synchronized <N> PElement wrap(N val) {
		return ((DictionaryElement) value).wrap(val);
	}

	public synchronized boolean contains(String key) {
		return value.contains(key);
	}

	public synchronized PElement<?> parent() {
		return ((DictionaryElement) value).parent();
	}

	public synchronized boolean empty() {
		return value.empty();
	}

	public synchronized int size() {
		return value.size();
	}

	public synchronized Set<Map.Entry<KeyElement, PElement<?>>> entries() {
		return ((DictionaryElement) value).entries();
	}

	public synchronized PElement<?> valueFor() {
		return ((DictionaryElement) value).valueFor();
	}

	public synchronized Collection<PElement<?>> values() {
		return ((DictionaryElement) value).values();
	}

	public synchronized Set<String> keys() {
		return ((DictionaryElement) value).keys();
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
		return ((DictionaryElement) value).last();
	}

	@Override
	public synchronized PElement<?> first() {
		return ((DictionaryElement) value).first();
	}
}
