/*
 * Declares the operations a property-list node offers: typed reads of its value, navigation by
 * index or path, edits that set, add, merge or remove entries, searches by text or regex, and
 * conversion to and from XML, binary and their compressed forms.
 */
package com.evmerex.util.plist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A node of a property list: a container (dictionary, array, the PList itself) or a leaf value.
 * Paths are keys separated by '/', with "name[i]" addressing item i of an array and "name[]" the
 * slot just past its end.
 */
public interface PElement<T> {

    <N> N get();

    void setValue(T value);

    <N> PElement<N> get(int key);

    <N> PElement<N> get(String... key);

    int asInt();

    long asLong();

    float asFloat();

    double asDouble();

    String asString();

    Date asDate();

    boolean asBool();

    UUID asUUID();

    byte[] asData();

    ByteBuffer asBuffer();

    PElement<?> last();

    PElement<?> first();

    PElement<?> parent();

    boolean empty();

    int size();

    Set<Map.Entry<KeyElement, PElement<?>>> entries();

    PElement<?> valueFor();

    Collection<PElement<?>> values();

    Set<String> keys();

    <N> void add(N value);

    PElementPath path();

    String keyFor();

    String keyFor(PElement target);

    void merge(PElement<?> with);

    void merge(PElement<?> with, boolean overwriteDuplicates);

    List<PElement<?>> find(String contains);

    List<PElement<?>> find(String contains, boolean ignoreCase);

    List<PElement<?>> findRegex(String regex);

    /**
     * Takes the same path parts as get; ManifestUtil and TinyLibrary call it before get to read
     * optional keys.
     */
    boolean contains(String... key);

    <N> PElement<?> setPath(N value, String... key);

    <N> PElement<?> set(String key, N value);

    PElement<?> set(String key);

    <N> PElement<N> remove(String... key);

    String toXML();

    ByteBuffer toBinary();

    ByteBuffer toZBinary();

    ByteBuffer toZXML();

    /**
     * Returns the encoded bytes; the overload that takes an OutputStream writes them there
     * instead, and both may throw IOException.
     */
    byte[] serialize(SerializationMode mode) throws IOException;

    void serialize(SerializationMode mode, OutputStream out) throws IOException;

    void deserialize(InputStream in) throws IOException;

    /**
     * Reads from a byte array, as the next overload does from a String, instead of from a stream.
     */
    void deserialize(byte[] in) throws IOException;

    void deserialize(String in) throws IOException;

    /**
     * ElementType maps each kind to its XML tag name.
     */
    ElementType getType();
}
