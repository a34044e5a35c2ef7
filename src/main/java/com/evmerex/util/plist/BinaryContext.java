/*
 * Holds the state shared by all elements during one binary write or one binary read. For writing,
 * the constructor walks the element tree once to count references and to fill the object table in
 * depth-first order. Each element's serialize then calls add to claim its output offset once and
 * looks up the indexes of its children. For reading, the constructor loads the whole stream into a
 * buffer, checks the eight-byte header and reads the trailer fields that deserializers use, such
 * as the reference width.
 */
package com.evmerex.util.plist;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Container for binary serialized data...
 * 
 *
 */
public class BinaryContext implements SerializationContext {
	
	/**
	 * Expected value of the first eight bytes of the input, read as a big-endian long.
	 */
	private static final long BPLIST00 = 0x62706c6973743030L;
	
	SerializationMode mode;
	/**
	 * Object table in reference order: an element's position here is the reference number written
	 * for it.
	 */
	List<PElement> objectList = new ArrayList<>();
	/**
	 * Membership test for objectList, kept in step with it by addToList and add.
	 */
	Set<PElement> objectSet = new LinkedHashSet<>();
	/**
	 * Byte offset in the output at which each element started, recorded on its first add; presence
	 * here means the element has been written.
	 */
	Map<PElement, Integer> objectMap = new LinkedHashMap<>();
	/**
	 * Reference number of each listed element, the reverse lookup of objectList.
	 */
	Map<PElement, Integer> objectIndexes = new HashMap<>();
	/**
	 * Total reference count: computed by getRefCount when writing, read from the trailer when
	 * reading.
	 */
	int refCount;
	DataOutputStream out;
    ByteBuffer buffer;
	int offsetByteSize;

	int refSize;
    int offsetTableOffset;

	BinaryContext(SerializationMode mode, PElement element, DataOutputStream out) {
		// This walk runs before any serialize call and assigns the indexes that later writes look
		// up.
		this.refCount = getRefCount(element);
		this.mode = mode;
		this.out = out;
	}
	
	BinaryContext(InputStream inputStream) throws IOException {
		// Read buffer into byte array
        byte[] data = new byte[8192];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read;
		// Reads in 8192-byte chunks until end of stream, so the full input is held in memory.
		while((read = inputStream.read(data)) != -1) 
			baos.write(data, 0, read);

		buffer = ByteBuffer.wrap(baos.toByteArray());
		
		// Check for header
		long header = buffer.getLong(0);
        if (header != BPLIST00) throw new RuntimeException("Invalid Binary Format");
        
        parseTrailer(buffer);
	}
	
	/**
	 * Appends without checking for duplicates, so callers check objectSet first; a repeated call
	 * would list the element twice and move its index to the later entry.
	 */
	public void addToList(PElement element) {
		objectSet.add(element);
		objectList.add(element);
		objectIndexes.put(element, objectList.size()-1);
	}

	@Override
	public SerializationMode getMode() {
		return mode;
	}

	@Override
	public DataOutputStream getOutStream() {
		return out;
	}

	/**
	 * Returns true only on the first call for an element (by equals), so its caller writes the
	 * bytes once; later calls return false. The element is listed in the object table if not
	 * already there, and the current stream size is stored as its offset.
	 */
	boolean add(PElement pElement, DataOutputStream baos) {
		if (!objectMap.containsKey(pElement)) {
			if (!objectSet.contains(pElement)) {
				objectSet.add(pElement);
				objectList.add(pElement);
				objectIndexes.put(pElement, objectList.size()-1);
			}
			objectMap.put(pElement, baos.size());
			return true;
		}
		return false;
	}

    private void parseTrailer(ByteBuffer buffer) {
		// The trailer fields are read from the last 40 bytes; e.g. for a 100-byte buffer they come
		// from offsets 68, 76 and 92. A buffer under 40 bytes makes position throw.
		int offset = buffer.capacity() - 40;
        
		// read offset table info
		buffer.position(offset);
		offset += 8;
        long refoff = (int)buffer.getLong(offset);
        
        // Both widths come from the low nibbles of the last two bytes of the first field; e.g.
        // bytes ending 0x02 0x01 give offsetByteSize 2 and refSize 1.
        offsetByteSize = (int)((refoff >> 8) & 0x0f);
        refSize = (int)((refoff) & 0xf);
        
		offset += 8;
        refCount = (int)buffer.getLong(offset);
        
		offset += 8;
        // Reads the last eight bytes of the buffer; absolute gets do not move the position, which
        // stays at capacity minus 40.
        offsetTableOffset = (int)buffer.getLong(offset + 8);
	}

	
	
	private int getRefCount(PElement pElement) {
		ElementType vType = (pElement == null) ? ElementType.UNKNOWN :  pElement.getType();
		PElement tpElement = null;
		// A KeyElement is tracked through its wrapped value rather than as the key object itself.
		if (pElement instanceof KeyElement) {
			tpElement = wrap(((AbstractPElement<?>)pElement).value);
		}
		// An element equal to one already listed adds no references and is not walked again.
		if (objectSet.contains((tpElement == null) ? pElement : tpElement)) return 0;

		addToList((tpElement == null) ? pElement : tpElement);
		
		// A plist adds only its content, a dictionary or array adds one for itself plus its
		// children, and anything else counts one. E.g. an array of two different strings gives 1 +
		// 1 + 1 = 3; if the second string equals the first, it gives 2.
		int i = 0;
		switch(vType) {
			case PLIST:
				i += getRefCount((PElement)((AbstractPElement<?>)pElement).value);
				break;
			case DICTIONARY:
				Map<KeyElement, PElement> map = (Map<KeyElement, PElement>)((AbstractPElement<?>)pElement).value;
				i++;
				for (Map.Entry<KeyElement, PElement> entry : map.entrySet()) {
					i += getRefCount(entry.getKey()) + getRefCount(entry.getValue());
				}
				break;
			case ARRAY:
				List<PElement> list = (List<PElement>)((AbstractPElement<?>)pElement).value;
				i++;
				for (PElement value : list) {
					i += getRefCount(value);
				}
				break;
			default:
				i = 1;
				break;
		}
		
		return i;
	}
	
	@SuppressWarnings("unchecked")
	private <T> PElement wrap(T val) {
		// Types not matched below, including Number types other than Long, Integer, Double and
		// Float, give null.
		PElement retval = null;
		if (val == null) return null;		
		if (val instanceof PElement) return (PElement) val;
		
        if (val instanceof String) {
            retval = new StringElement((String)val);
        }
        else if (val instanceof Boolean) {
            // Booleans map to the shared TRUE and FALSE instances rather than new elements.
            retval = (Boolean)val ? BooleanElement.TRUE : BooleanElement.FALSE;
        }
        else if ((val instanceof Double) || (val instanceof Float)) {
            retval = new RealElement((Number)val);
        }
        else if (val instanceof Number) {
        	if (val instanceof Long) {
	            retval = new IntegerElement((Long)val);
        	} else if (val instanceof Integer) {
	            retval = new IntegerElement((Integer)val);
        	}
        } 
        else if (val instanceof Map) {
            DictionaryElement dict = new DictionaryElement();
            Set entries = ((Map)val).entrySet();
            for (Object e : entries) {
            	Map.Entry<String, ?> entry = (Map.Entry<String, ?>)e;
            	// Keys of any type become their String.valueOf text; values are wrapped
            	// recursively.
            	String key = String.valueOf(entry.getKey());
            	PElement value = wrap(entry.getValue());
            	dict.set(key, value);
            }
            retval = dict;
        }
        else if (val instanceof byte[]) {
            retval = new DataElement((byte[])val);
        }
        else if (val instanceof ByteBuffer) {
            retval = new DataElement((ByteBuffer)val);
        }
        else if (val instanceof Date) {
        	retval = new DateElement((Date)val);
        }
        else if (val instanceof UUID) {
        	retval = new UIDElement((UUID)val);
        }
        else if ((val instanceof List) || (val.getClass().isArray())) {
            ArrayElement arr = new ArrayElement();
            // Lists take the Collection branch; other arrays are walked as object arrays, and
            // byte[] never reaches here because it is matched as data above.
            if (val instanceof Collection) {
                Collection col = (Collection)val;
                Iterator it = col.iterator();
                while (it.hasNext()) {
                    arr.add(wrap(it.next()));
                }
            } else if (val.getClass().isArray()) {
            	for (T o : (T[])val) {
            		arr.add(wrap(o));
            	}
            }
            retval = arr;
        }
        return retval;
	}
}
