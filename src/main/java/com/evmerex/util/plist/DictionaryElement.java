/*
 * Maps keys to elements in insertion order and writes the map either as an XML dict of alternating
 * key and value entries or as a binary dictionary object. The binary form is a count, then all key
 * references, then all value references, then the keys and values themselves. Reference numbers
 * come from the shared object table in BinaryContext. Binary reading recovers only the reference
 * numbers, stored as two arrays under the keys "keys" and "vals". path looks up the key that holds
 * a given child to build that child's location.
 */
package com.evmerex.util.plist;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Container (Map) of {@link KeyElement} -> {@link PElement} .
 *
 *
 */
public class DictionaryElement extends AbstractPElement<Map<KeyElement, PElement<?>>> {

    /** XML opening tag */
    private static final byte[] OPEN_DICT = "<dict>".getBytes();
    
    /** XML closing tag */
    private static final byte[] CLOSE_DICT = "</dict>".getBytes();

    /**
     * Create new instance
     */
    public DictionaryElement() {
        // LinkedHashMap keeps insertion order, which fixes the order of XML entries and of binary
        // references.
        this(new LinkedHashMap<>());
    }

    /**
     * Create new instance.
     *
     * @param value Map
     */
    public DictionaryElement(Map<KeyElement, PElement<?>> value) {
        super(value);
    }

    protected DictionaryElement(SerializationContext context) throws IOException {
    	// Reading starts from an empty ordered map that deserialize fills.
    	super(context, new LinkedHashMap<>() );
    }

    @Override
    public boolean empty() {
        return size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        // A null map is reported as size 0, which empty() uses.
        return this.value == null ? 0 : this.value.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<PElement<?>> values() {
        // Returns the map's values view, or an empty list when there is no map.
        return this.value == null ?  Collections.emptyList() : this.value.values();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> keys() {
        // Keys come back as strings in insertion order, collected into a new LinkedHashSet.
        return this.value == null ? Collections.emptySet() : this.value.keySet().stream().map(v -> v.asString()).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PElementPath path(PElement target) {
        KeyElement key = null;
        // Matches the child by identity, not equals, so of two equal values the path names the key
        // of the exact instance given.
        for (Map.Entry<KeyElement, PElement<?>> entry : this.value.entrySet()) {
            if (entry.getValue() == target) {
                key = entry.getKey();
                break;
            }
        }
        // A dictionary without a parent starts from its own path; otherwise the parent's path to
        // this dictionary is extended with the key.
        if (this.parent == null) return path().append(key.value);
        return parent.path(this).append(key.value);
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
            case ZXML:
            case XML:
                XMLContext xmlContext = (XMLContext)context;
                // Entries sit one level deeper than the dict tags; the level is restored before
                // the closing tag so enclosing elements keep their indentation.
                xmlContext.indentLevel++;
                context.getOutStream().write(OPEN_DICT);    // <dict>
                for (Map.Entry<KeyElement, PElement<?>> entry : this.value.entrySet()) {
                    // <key> Strings
                	context.getOutStream().write(doIndent(xmlContext.indentLevel, xmlContext.indentString).getBytes());
                    // Each key and its value go on separate indented lines, key first.
                    entry.getKey().serialize(context);

                    // <data>.., <string>.. etc elements
                    context.getOutStream().write(doIndent(xmlContext.indentLevel, xmlContext.indentString).getBytes());
                    ((AbstractPElement<?>)entry.getValue()).serialize(context);
                }
                context.getOutStream().write(doIndent(--xmlContext.indentLevel, xmlContext.indentString).getBytes());

                context.getOutStream().write(CLOSE_DICT);   // </dict>
                break;
                
            case BINARY:
            case ZBINARY:
                BinaryContext b_ctx = (BinaryContext)context;
                // Nothing is written when an equal dictionary has already been written.
                if (b_ctx.add(this, context.getOutStream())) {

                    writeCount(context.getOutStream(), 13, this.value.size());

                    // Write key references to object table
                    for (KeyElement key : this.value.keySet()) {
                        // Add to reference list
                        int index = (b_ctx.objectSet.contains(key)) ? b_ctx.objectIndexes.get(key) : -1;
                        // A key missing from the object table is appended and takes the next
                        // index.
                        if (index == -1) {
                            b_ctx.addToList(key);
                            index = b_ctx.objectList.size() - 1;
                        }
                        // Write reference
                        int size = getByteSize(b_ctx.refCount);
                        // All references share one width derived from refCount, so a reader can
                        // read each with a single refSize.
                        writeAlignedNumber(context.getOutStream(), index, size);
                    }

                    // Write value references to object table
                    for (PElement value : this.value.values()) {
                        // Add to reference list
                        int index = (b_ctx.objectSet.contains(value)) ? b_ctx.objectIndexes.get(value) : -1;
                        // Value references use the same lookup and come after every key reference,
                        // matching the two blocks read back by deserialize.
                        if (index == -1) {
                            b_ctx.addToList(value);
                            index = b_ctx.objectList.size() - 1;
                        }
                        // Write reference
                        int size = getByteSize(b_ctx.refCount);
                        writeAlignedNumber(context.getOutStream(), index, size);
                    }

                    // Serialize dictionary entries
                    for (KeyElement key : this.value.keySet()) key.serialize(b_ctx);
                    // Every key is written before any value, and each serialize call writes
                    // nothing for an element already written.
                    for (PElement value : this.value.values()) ((AbstractPElement<?>)value).serialize(b_ctx);

                }
                break;
        }
    }

    @Override
    protected void deserialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
            case BINARY:
                int marker = ((BinaryContext)context).buffer.get();
                int small = (marker & 0x0f);
                // The low four bits hold the entry count unless they are 0x0f, in which case the
                // count follows; e.g. a nibble of 2 means two key references and then two value
                // references.
                int count = (small == 0x0f) ? readCount(((BinaryContext)context).buffer) : small;
                // Rejects negative counts and counts above the remaining bytes.
                if (count < 0 || count > ((BinaryContext)context).buffer.remaining())
                    throw new IOException("Invalid dictionary length: " + count);
                
                // Read keys
                ArrayElement keys = new ArrayElement();
                ArrayElement vals = new ArrayElement();

                // Load key refs
                for (int i = 0; i < count; i++) {
                	// Each key reference is refSize bytes wide, the width taken from the trailer.
                	IntegerElement ie = new IntegerElement(readAlignedNumber(((BinaryContext)context).buffer, ((BinaryContext)context).refSize));
                    keys.add(ie);
                }
                // Load value refs
                for (int i = 0; i < count; i++) {
                	IntegerElement ie = new IntegerElement(readAlignedNumber(((BinaryContext)context).buffer, ((BinaryContext)context).refSize));
                    vals.add(ie);
                }
                // The references stay unresolved in two parallel arrays, the i-th key reference
                // paired with the i-th value reference.
                value.put(new KeyElement("keys"), keys);
                value.put(new KeyElement("vals"), vals);
                

                break;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.DICTIONARY;
    }
}
