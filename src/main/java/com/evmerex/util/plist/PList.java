/*
 * Holds a property list as a root dictionary and converts it to and from bytes. Each reading
 * constructor starts from an empty root and gives deserialize its source: a file, a buffer, bytes,
 * a stream, text, or an http, https or file address fetched first.
 * deserialize(SerializationContext) either walks a binary context from its top object through
 * readObject or takes the dictionary an XML context parsed. Writing wraps the root in the XML
 * header and footer, or in the bplist00 magic followed by an offset table and a trailer built from
 * the BinaryContext that the root fills.
 */
package com.evmerex.util.plist;

import com.evmerex.util.FileUtil;
import com.evmerex.util.TinyHttp;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A whole property list document. Its value is the root dictionary, and every path starts there.
 * The constructors that read never throw: an unreadable source is logged and leaves the root
 * empty.
 */
public class PList extends AbstractPElement<DictionaryElement> {
    private static final Logger log = LoggerFactory.getLogger(PList.class);

    private static final byte[] XML_HEADER = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n").getBytes();
    private static final byte[] XML_FOOTER = "\n</plist>\n".getBytes();
    private static final byte[] BPLIST00 = "bplist00".getBytes();
    /**
     * Keys under which a dictionary built from a binary context holds its lists of key and value
     * object references until readObject takes them out and resolves them.
     */
    private static final KeyElement KEYS = new KeyElement("keys");
    private static final KeyElement VALS = new KeyElement("vals");
    /**
     * Matches only when the whole trimmed string is an http, https or file address with no
     * whitespace; anything else, such as plist text, is parsed as text.
     */
    private static final Pattern URL = Pattern.compile("^(https?|file)://\\S+$");

    public PList() {
        super(new DictionaryElement());
    }

    public PList(File file) {
        this();
        try {
            deserialize(FileUtil.readFile(file));
        } catch (Exception e) {
            log.error("Unable to read plist {}: {}", file, e.toString());
        }
    }

    /**
     * Reads the remaining bytes of the buffer; its position is left as it was.
     */
    public PList(ByteBuffer buffer) {
        this();
        try {
            deserialize(FileUtil.remainingBytes(buffer));
        } catch (Exception e) {
            log.error("Unable to read plist from buffer: {}", e.toString());
        }
    }

    public PList(byte[] data) {
        this();
        try {
            deserialize(data);
        } catch (Exception e) {
            log.error("Unable to read plist from bytes: {}", e.toString());
        }
    }

    public PList(InputStream in) {
        this();
        try {
            deserialize(in);
        } catch (Exception e) {
            log.error("Unable to read plist from stream: {}", e.toString());
        }
    }

    /**
     * Plist text, or the address of a plist to fetch.
     */
    public PList(String plistOrUrl) {
        this();
        try {
            // A null source skips the address test and goes to the text branch; an address is
            // fetched in the same trimmed form that was matched.
            if (plistOrUrl != null && URL.matcher(plistOrUrl.trim()).matches()) {
                deserialize(FileUtil.remainingBytes(TinyHttp.getAndRead(plistOrUrl.trim())));
            } else {
                deserialize(plistOrUrl);
            }
        } catch (Exception e) {
            // The source itself is logged only when shorter than 200 characters; longer input is
            // logged as the word text.
            log.error("Unable to read plist {}: {}", plistOrUrl != null && plistOrUrl.length() < 200 ? plistOrUrl : "text", e.toString());
        }
    }

    /**
     * A dictionary becomes the root (shared, not copied). Any other element is kept under the key
     * it has in its parent: the array found under "OTA" gives a plist holding "OTA".
     */
    @SuppressWarnings("unchecked")
    public PList(PElement<?> element) {
        // Wrapping another PList shares its root, so changes made through either show in both.
        if (element instanceof PList) {
            this.value = ((PList) element).value;
        } else if (element instanceof DictionaryElement) {
            this.value = (DictionaryElement) element;
            // With no parent, the dictionary becomes the root that paths start from.
            this.value.parent = null;
        } else {
            this.value = new DictionaryElement();
            // The key is read while the element still has its old parent; the next line makes the
            // new root its parent.
            String key = element.keyFor();
            ((AbstractPElement<?>) element).parent = this.value;
            ((Map<KeyElement, PElement<?>>) this.value.value).put(new KeyElement(key), element);
        }
    }

    @Override
    public int size() {
        return value.size();
    }

    @Override
    public boolean empty() {
        return value.empty();
    }

    @Override
    public Collection<PElement<?>> values() {
        return value.values();
    }

    @Override
    public Set<String> keys() {
        return value.keys();
    }

    @Override
    protected PElementPath path(PElement target) {
        return value.path(target);
    }

    @Override
    public ElementType getType() {
        return ElementType.PLIST;
    }

    @Override
    protected void serialize(SerializationContext context) throws IOException {
        DataOutputStream out = context.getOutStream();
        switch (context.getMode()) {
        case XML:
        case ZXML:
            out.write(XML_HEADER);
            value.serialize(context);
            out.write(XML_FOOTER);
            break;
        case BINARY:
        case ZBINARY:
            // Objects are numbered from the root dictionary, which is object 0 and the top object.
            BinaryContext b_ctx = new BinaryContext(context.getMode(), value, out);
            out.write(BPLIST00);
            value.serialize(b_ctx);
            // DataOutputStream.size counts every byte written through out, the magic included, so
            // this is the table's offset in the file when out started empty.
            int offsetTableOffset = out.size();
            // The entry width comes from the table's own offset, which is larger than the offset
            // of any object written before it, so every entry fits.
            int offsetSize = getByteSize(offsetTableOffset);
            // Entries follow objectList order, so entry n holds the offset objectMap records for
            // object n, which is where readObject looks for it.
            for (PElement element : b_ctx.objectList) {
                writeAlignedNumber(out, b_ctx.objectMap.get(element), offsetSize);
            }
            // Trailer: 6 unused bytes, offset size, reference size, object count, top object,
            // offset table offset.
            out.write(new byte[6]);
            out.write(offsetSize);
            out.write(getByteSize(b_ctx.refCount));
            // Each long takes 8 bytes, so the trailer is 6+1+1+8+8+8 = 32 bytes and the top-object
            // field sits 16 bytes before the end, where deserialize reads it.
            out.writeLong(b_ctx.objectList.size());
            out.writeLong(0);
            out.writeLong(offsetTableOffset);
            break;
        }
    }

    @Override
    protected void deserialize(SerializationContext context) throws IOException {
        if (context instanceof BinaryContext) {
            BinaryContext b_ctx = (BinaryContext) context;
            // The buffer's capacity is taken as the document's end, so the buffer must hold
            // exactly one plist.
            int top = (int) b_ctx.buffer.getLong(b_ctx.buffer.capacity() - 16);
            PElement<?> root = readObject(b_ctx, top);
            if (!(root instanceof DictionaryElement)) {
                throw new IOException("The top object of the binary plist is not a dictionary");
            }
            value = (DictionaryElement) root;
        } else {
            DictionaryElement dict = ((XMLContext) context).dict;
            // A missing dictionary becomes an IOException; value is assigned only after a
            // successful read, so a failed read leaves the empty root in place.
            if (dict == null) {
                throw new IOException("Not a readable XML plist");
            }
            value = dict;
        }
    }

    /**
     * Reads object ref of a binary plist and, for containers, the objects they refer to. Every
     * reference gives a new element, so an object shared in the file gets one parent per place.
     */
    @SuppressWarnings("unchecked")
    private PElement<?> readObject(BinaryContext b_ctx, int ref) throws IOException {
        // refCount bounds the object numbers, so a negative reference or one past the count fails
        // before any offset is read.
        if (ref < 0 || ref >= b_ctx.refCount) {
            throw new IOException("Invalid object reference: " + ref);
        }
        // The entry for ref lies ref entries into the offset table: with the table at 500 and
        // 2-byte entries, object 3's offset comes from bytes 506 and 507.
        b_ctx.buffer.position(b_ctx.offsetTableOffset + ref * b_ctx.offsetByteSize);
        int offset = (int) readAlignedNumber(b_ctx.buffer, b_ctx.offsetByteSize);
        b_ctx.buffer.position(offset);
        int marker = b_ctx.buffer.get(offset) & 0xFF;
        // The marker's high nibble gives the type. Under 0x0, only 0x08 and 0x09 (false and true)
        // become elements; every other marker there returns null, which the containers below skip.
        switch (marker >> 4) {
        case 0x0:
            if (marker != 0x08 && marker != 0x09) {
                return null;
            }
            return new BooleanElement(b_ctx);
        case 0x1:
            return new IntegerElement(b_ctx);
        case 0x2:
            return new RealElement(b_ctx);
        case 0x3:
            return new DateElement(b_ctx);
        case 0x4:
            return new DataElement(b_ctx);
        case 0x5:
        case 0x6:
            return new StringElement(b_ctx);
        case 0x8:
            return new UIDElement(b_ctx);
        case 0xA:
        case 0xC:
            // Arrays (0xA) and sets (0xC) are both read as arrays. The constructor fills value
            // with reference numbers, which are copied aside so the list can be cleared and
            // refilled with the resolved objects.
            ArrayElement array = new ArrayElement(b_ctx);
            List<PElement<?>> refs = new ArrayList<>(array.value);
            array.value.clear();
            for (PElement<?> r : refs) {
                AbstractPElement<?> item = (AbstractPElement<?>) readObject(b_ctx, r.asInt());
                if (item != null) {
                    item.parent = array;
                    array.value.add(item);
                }
            }
            return array;
        case 0xD:
            DictionaryElement dict = new DictionaryElement(b_ctx);
            Map<KeyElement, PElement<?>> map = (Map<KeyElement, PElement<?>>) dict.value;
            List<PElement<?>> keys = (List<PElement<?>>) map.remove(KEYS).get();
            List<PElement<?>> vals = (List<PElement<?>>) map.remove(VALS).get();
            for (int i = 0; i < keys.size(); i++) {
                PElement<?> key = readObject(b_ctx, keys.get(i).asInt());
                AbstractPElement<?> val = (AbstractPElement<?>) readObject(b_ctx, vals.get(i).asInt());
                // A pair is dropped when either side reads as null; keys become strings, and a
                // repeated key replaces the value stored before it.
                if (key != null && val != null) {
                    val.parent = dict;
                    map.put(new KeyElement(key.asString()), val);
                }
            }
            return dict;
        default:
            // Any other type, such as 0x7 or 0xF, is rejected; when this is reached from a reading
            // constructor, the error is logged there and the root stays empty.
            throw new IOException("Unsupported binary plist object: 0x" + Integer.toHexString(marker));
        }
    }
}
