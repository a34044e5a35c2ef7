/*
 * Holds an ordered list of plist elements and writes it either as an indented XML array or as a
 * binary array object. The binary array object is a count followed by fixed-width references into
 * the shared object table. In binary mode the references are written first and the children
 * afterwards, and BinaryContext.add keeps an element equal to one already written from being
 * written again. Reading binary data recovers only the reference numbers, kept as IntegerElement
 * items, not the children themselves.
 */
package com.evmerex.util.plist;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * Container (List) of other {@link PElement} objects..
 * 
 *
 */
public class ArrayElement extends AbstractPElement<List<PElement<?>>> {

    /**
     * Create new instance
     */
    public ArrayElement() {
        this(new LinkedList<>());
    }

    /**
     * Create new instance.
     *
     * @param value List
     */
    public ArrayElement(List<PElement<?>> value) {
        super(value);
    }

    @Override
    public Collection<PElement<?>> values() {
        // Returns the list field itself, so changes through the returned collection change this
        // array.
        return value;
    }

    protected ArrayElement(SerializationContext context) throws IOException {
        super(context, new LinkedList<>());
    }

    @Override
    public boolean empty() {
        return size() == 0;
    }

    @Override
    public int size() {
        // A null list is reported as size 0, which empty() relies on.
        return this.value == null ? 0 : this.value.size();
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
            case XML:
            case ZXML:
                XMLContext ctx = (XMLContext)context;
                // Children are indented one level deeper than the opening tag; the level is put
                // back before the closing tag so the caller's indentation is left unchanged.
                ctx.indentLevel++;
                ctx.getOutStream().write("<array>".getBytes());
                for (PElement child : value) {
                    ctx.getOutStream().write(doIndent(ctx.indentLevel, ctx.indentString).getBytes());
                    ((AbstractPElement<?>)child).serialize(context);
                }
                ctx.getOutStream().write(doIndent(--ctx.indentLevel, ctx.indentString).getBytes());
                ctx.getOutStream().write("</array>".getBytes());
                break;
            case BINARY:
            case ZBINARY:
                BinaryContext b_ctx = (BinaryContext)context;
                // add returns false when this array has already been written, and then nothing is
                // written a second time.
                if (b_ctx.add(this, b_ctx.out)) {
                    int length = value.size();
                    writeCount(b_ctx.out, 10, length);  // Write number of items
                    for (PElement val : value) {
                        // Add to reference list
                        int index = (b_ctx.objectSet.contains(val)) ? b_ctx.objectIndexes.get(val) : -1;
                        // An item not yet in the object table is appended and takes the next
                        // index; e.g. with 4 entries already listed it gets index 4.
                        if (index == -1) {
                            b_ctx.addToList(val);
                            index = b_ctx.objectList.size() - 1;
                        }
                        // Write reference
                        int size = getByteSize(b_ctx.refCount);
                        // Every reference has the same width, derived from the total reference
                        // count, so a reader can step through them at a fixed stride.
                        writeAlignedNumber(b_ctx.out, index, size);
                    }
                    // Serialize array items
                    for (PElement val : value) ((AbstractPElement<?>)val).serialize(b_ctx);
                }
                break;
        }

    }

    @Override
    protected void deserialize(SerializationContext context) throws IOException {
        switch (context.getMode()) {
            case BINARY:
                BinaryContext b_ctx = (BinaryContext)context;
                int marker = b_ctx.buffer.get();
                // The low four bits of the marker hold the item count; the value 0x0f means the
                // count follows as a separate number. E.g. a low nibble of 3 means three
                // references follow.
                int small = (marker & 0x0f);
                int count = (small == 0x0f) ? readCount(b_ctx.buffer) : small;
                // Rejects negative counts and counts above the bytes left in the buffer.
                if (count < 0 || count > b_ctx.buffer.remaining())
                    throw new IOException("Invalid array length: " + count);

                // Only the object references are read; they are kept as IntegerElement items
                for (int i = 0; i < count; i++) {
                    IntegerElement ie = new IntegerElement(readAlignedNumber(b_ctx.buffer, b_ctx.refSize));
                    add(ie);
                }
                break;
        }
    }

    @Override
    public ElementType getType() {
        return ElementType.ARRAY;
    }

    @Override
    public <T> void add(T value) {
        this.value.add(wrap(value));
    }

    /**
     * * {@inheritDoc}
     */
    @Override
    protected PElementPath path(PElement target) {
        // Finds the position of target using equals; if no item matches, the loop runs out with
        // index equal to the list size. For a target that is the third item the name is "[2]".
        int index = 0;
        for (PElement v : value) {
            if (v.equals(target)) break;
            index++;
        }
        String name = "[" + index + "]";
        // The path is the parent's path to this array extended with the bracketed index.
        return parent.path(this).append(name);
    }
}
