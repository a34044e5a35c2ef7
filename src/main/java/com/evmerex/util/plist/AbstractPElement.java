/*
 * Implements a property-list element tree in which each element holds one value and a link to its
 * parent container, with shared code to navigate, edit, search and serialize the tree. Reads and
 * writes take slash-separated paths through PElementPath. A single plain key is resolved directly
 * against this node's storage, according to whether it is a PList, DictionaryElement or
 * ArrayElement. Longer or indexed paths are walked segment by segment in _get, _contains and _set.
 * Raw Java values become elements through wrap, and get sets the parent link on each returned
 * child, which keyFor, path and remove depend on. Serialization picks an XML or binary context,
 * optionally gzip-compressed, and subclasses write the element-specific content.
 */
package com.evmerex.util.plist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

/**
 * Base Abstract class for PList Element types.
 * This provides base implementations for various useful shared methods
 */
public abstract class AbstractPElement<T> implements PElement<T> {

  /**
   * Holds the element's payload. From the casts below, a dictionary holds a Map of KeyElement to
   * child, an array a List of children, and a PList its root DictionaryElement.
   */
  protected T value;
  /**
   * Link to the enclosing container, assigned when a child is returned by get or stored by
   * setPath. It is null for a root, and keyFor, path and remove rely on it.
   */
  protected AbstractPElement<?> parent;

  public AbstractPElement() {
  }

  public AbstractPElement(T value) {
    setValue(value);
  }

  /**
   * Used when reading: the initial value is stored first, then the subclass's deserialize fills
   * the element from the context.
   */
  protected AbstractPElement(SerializationContext context, T value) throws IOException {
    this(value);
    deserialize(context);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <N> N get() {
    // As an int literal, 0x80000000 is Integer.MIN_VALUE, so a Long strictly between MIN_VALUE and
    // MAX_VALUE is returned as an Integer. For example, 5L comes back as Integer 5, while a Long
    // equal to either bound stays a Long.
    if (value instanceof Long && ((Long) value < 0x7fffffff && (Long) value > 0x80000000)) {
      return (N) new Integer("" + ((Long) value).intValue());
    }
    return (N) value;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setValue(T value) {
    if (value instanceof Long && ((Long) value < 0x7fffffff && (Long) value > 0x80000000)) {
      this.value = (T) new Integer("" + ((Long) value).intValue());
    }
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <N> PElement<N> get(int key) {
    // The index is turned into its decimal text, so get(2) behaves exactly like get("2").
    return get(key + "");
  }

  @Override
  @SuppressWarnings("unchecked")
  public <N> PElement<N> get(String... key) {
    PElementPath path = new PElementPath(key);
    // A single segment without brackets is looked up in this node's own storage. Multi-segment or
    // bracketed keys are walked by _get.
    if (path.length() == 1 && !path.isIndexed()) {
      PElement<?> retval;
      if (this instanceof PList) {

        // A PList delegates to its root dictionary, but the child's parent is set to the PList
        // itself; keyFor has a matching PList branch to look through it.
        retval = wrap(((DictionaryElement) ((PList) this).value).get(key));
        if (retval != null) {
          ((AbstractPElement) retval).parent = this;
        }

      }
      else if (this instanceof DictionaryElement) {
        // Children are keyed by KeyElement, so a new one is built from the text to look up the
        // entry; the match depends on KeyElement equality by key text.
        KeyElement keyElement = new KeyElement(key[0]);
        retval = wrap(((Map<KeyElement, PElement<?>>) ((DictionaryElement) this).value).get(keyElement));
        if (retval != null) {
          ((AbstractPElement) retval).parent = this;
        }
      }
      else if (this instanceof ArrayElement) {
        // The key must be decimal text; anything else makes Integer.parseInt throw
        // NumberFormatException.
        int index = Integer.parseInt(key[0]);

        if (((List<PElement<?>>) ((ArrayElement) this).value).size() > index) {
          retval = ((List<PElement<?>>) ((ArrayElement) this).value).get(index);
        }
        else {
          // A missing index makes a read grow the array with an empty DictionaryElement. List.add
          // accepts only an index up to size: with 3 items, get("3") appends, while get("5")
          // throws IndexOutOfBoundsException.
          retval = new DictionaryElement();
          ((List<PElement<?>>) ((ArrayElement) this).value).add(index, retval);
        }
        if (retval != null) {
          ((AbstractPElement) retval).parent = this;
        }
      }
      else {
        // A leaf ignores the key and wraps its own value. A value that is already a PElement comes
        // back as is; anything else becomes a new element whose parent is this leaf.
        retval = wrap(value);
        if (retval != null) {
          ((AbstractPElement) retval).parent = this;
        }
      }
      return (PElement<N>) retval;
    }
    return _get(path);
  }

  @SuppressWarnings("unchecked")
  private <N> PElement<N> _get(PElementPath path) {
    // Each segment is resolved against the result of the previous one, starting from this node.
    PElement result = this;

    for (String pathElement : path.values()) {
      if (result == null) {
        return null;
      }
      // A segment such as "items[2]" is split into the name "items" and the index "2". The index
      // is the text between the first '[' and the last ']'.
      if (pathElement.contains("[") && pathElement.contains("]")) {
        String[] elements = new String[] {
            pathElement.substring(0, pathElement.indexOf('[')),
            pathElement.substring(pathElement.indexOf('[') + 1, pathElement.lastIndexOf(']'))
        };
        String ele = elements[0];
        String inner = elements[1];
        // A bare "[i]" segment is resolved against the result so far.
        if (ele.length() == 0) {
          result = result.get(inner);
          if (result == null) {
            // When a segment cannot be resolved, null is returned.
            return null;
          }
        }
        else {
          PElement nresult = result.get(ele);
          if (nresult == null) {
            return null;
          }
          // An empty index, as in "items[]", becomes the array's size. With 3 items it becomes
          // "3", which get's array branch answers by appending an empty dictionary.
          if (inner.length() == 0) {
            inner = nresult.size() + "";
          }
          result = nresult.get(inner);
        }

      }
      else {
        result = result
            .get(pathElement);
      }
    }
    return result;
  }

  @Override
  public int asInt() {
    // The numeric accessors cast the value to Number, so a non-numeric value throws
    // ClassCastException.
    return ((Number) value).intValue();
  }

  @Override
  public long asLong() {
    return ((Number) value).longValue();
  }

  @Override
  public float asFloat() {
    return ((Number) value).floatValue();
  }

  @Override
  public double asDouble() {
    return ((Number) value).doubleValue();
  }

  @Override
  public String asString() {
    // A null value is rendered as the text "null".
    return String.valueOf(value);
  }

  @Override
  public Date asDate() {
    return (Date) value;
  }

  @Override
  public boolean asBool() {
    return (Boolean)value;
  }

  @Override
  public UUID asUUID() {
    return (UUID) value;
  }

  @Override
  public byte[] asData() {
    return (byte[])value;
  }

  @Override
  public ByteBuffer asBuffer() {
    // ByteBuffer.wrap shares the stored array, so writes through the buffer change the element's
    // data.
    return ByteBuffer.wrap((byte[]) value);
  }

  @Override
  public PElement<?> last() {
    // The values are copied into a LinkedList and the descending iterator's first item, the last
    // value, is taken. An empty collection throws NoSuchElementException.
    return values().stream().collect(Collectors.toCollection(LinkedList::new)).descendingIterator().next();
  }

  @Override
  public PElement<?> first() {
    // Optional.get throws NoSuchElementException when values() is empty.
    return values().stream().findFirst().get();
  }

  @Override
  public PElement<?> parent() {
    return parent;
  }

  @Override
  public boolean empty() {
    // Only a null value counts as empty, so a container holding an empty map or list is not empty
    // here.
    return value == null;
  }

  @Override
  public int size() {
    // The base reports 0. _get and _set use size to pick the index for an empty "[]" segment.
    return 0;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Set<Map.Entry<KeyElement, PElement<?>>> entries() {

    // A value that is itself a DictionaryElement, as in a PList, exposes its map's entry set, and
    // a Map exposes its own. A List is re-keyed into a new map by each child's keyFor, giving keys
    // such as "[0]" and "[1]".
    if (value instanceof DictionaryElement) {
      return ((Map<KeyElement, PElement<?>>) ((DictionaryElement) value).value).entrySet();
    }
    else if (value instanceof Map) {
      return ((Map<KeyElement, PElement<?>>) value).entrySet();
    }
    else if (value instanceof List) {

      Map<KeyElement, PElement<?>> entries = new LinkedHashMap<>();
      for (PElement element : values()) {
        entries.put(new KeyElement(element.keyFor()), element);
      }

      return entries.entrySet();
    }
    else {
      // A leaf yields a single entry that pairs its own key with itself.
      Map<KeyElement, PElement<?>> entries = new LinkedHashMap<>();
      entries.put(new KeyElement(keyFor()), this);

      return entries.entrySet();
    }
  }

  @Override
  public PElement<?> valueFor() {
    // A KeyElement resolves to whatever its parent stores under its key text. Every other element
    // stands for its own value.
    if (this instanceof KeyElement) {
      return parent.get(((KeyElement) this).value);
    }
    //It's this
    return this;
  }

  @Override
  public Collection<PElement<?>> values() {
    // The base treats an element as a one-item collection of itself, which lets merge and find
    // handle leaves like containers.
    return Collections.singletonList(this);
  }

  @Override
  public Set<String> keys() {
    return Collections.emptySet();
  }

  @Override
  public <N> void add(N value) {
    throw new UnsupportedOperationException("Not Supported");
  }

  @Override
  public PElementPath path() {
    // A root reports "/". Otherwise the parent builds this child's path through the protected
    // overload, whose base version also returns "/".
    return parent == null ? new PElementPath("/") : parent.path(this);
  }

  protected PElementPath path(PElement target) {
    return new PElementPath("/");
  }

  @Override
  public String keyFor() {
    return keyFor(this);
  }

  @Override
  public String keyFor(PElement target) {

    // A root has the empty key.
    if (parent == null) {
      return "";
    }

    Map.Entry<KeyElement, PElement<?>> entry;
    String key = "";
    if (parent instanceof PList) {

      // The entry is found by identity (==), so an equal but distinct element is not matched. If
      // no entry matches, the result is "".
      for (Iterator<Map.Entry<KeyElement, PElement<?>>> iterator = ((Map<KeyElement, PElement<?>>) ((DictionaryElement) ((PList) parent).value).value).entrySet().iterator(); iterator.hasNext(); ) {
        entry = iterator.next();

        if (entry.getValue() == target) {
          key = (String) entry.getKey().get();
          break;
        }
      }

      return key;
    }
    else if (parent instanceof DictionaryElement) {
      for (Iterator<Map.Entry<KeyElement, PElement<?>>> iterator = ((Map<KeyElement, PElement<?>>) ((DictionaryElement) parent).value).entrySet().iterator(); iterator.hasNext(); ) {
        entry = iterator.next();

        if (entry.getValue() == target) {
          key = (String) entry.getKey().get();

          break;
        }
      }

      return key;
    }
    else if (parent instanceof ArrayElement) {
      int index = 0;
      // Array children are compared with equals, which compares only values, so the first equal
      // item decides the index. For example, "a" at positions 0 and 2 both report "[0]". If
      // nothing matches, the index ends at the list size.
      for (PElement v : ((ArrayElement) parent).value) {
        if (v.equals(target)) {

          break;
        }
        index++;
      }
      key = "[" + index + "]";
      return key;
    }

    return key;
  }


  @Override
  public void merge(PElement<?> with) {
    // By default a conflicting key keeps both values rather than overwriting.
    merge(with, false);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void merge(PElement<?> with, boolean overwriteDuplicates) {
    // Each value of the other element is placed under its own keyFor here; those keys come from
    // the values' parent links in the other tree.
    for (PElement<?> v : with.values()) {

      if (contains(v.keyFor())) {//This conflicts
        PElement<?> n = get(v.keyFor());
        //Replacing
        if (n instanceof DictionaryElement && v instanceof DictionaryElement) {
          n.merge(v, overwriteDuplicates);
        }
        else if (n instanceof ArrayElement && v instanceof ArrayElement) {
          // With overwrite, array items replace items at the same "[i]" key. Without it, the
          // incoming items are appended.
          if (overwriteDuplicates) {
            v.values().forEach(val -> n.set(val.keyFor(), val));
          }
          else {
            v.values().forEach(n::add);
          }
        }
        else {
          // Other conflicts are either replaced or kept side by side. For example, existing
          // "x"="a" merged with "x"="b" without overwrite leaves "x" as an array ["a","b"].
          if (overwriteDuplicates) {
            set(v.keyFor(), v);
          }
          else {
            //Backup
            PElement<?> orig = get(v.keyFor());
            ArrayElement nelement = new ArrayElement();
            nelement.add(orig);
            nelement.add(v);
            set(v.keyFor(), nelement);
          }
        }
      }
      else {
        set(v.keyFor(), v);
      }
    }
  }

  @Override
  public List<PElement<?>> find(String contains) {
    // Matching is case-insensitive by default.
    return find(contains, true);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<PElement<?>> find(String contains, boolean ignoreCase) {
    List<PElement<?>> results = new ArrayList<>();
    // Containers match on their keys and then search each child in turn. Leaves match on the text
    // of their value.
    if (this instanceof PList || this instanceof DictionaryElement || this instanceof ArrayElement) {
      Set<String> keys = keys();
      Collection<PElement<?>> values = values();

      // Each key that contains the search text adds the child stored under it.
      keys.stream()
          .filter(key -> ignoreCase ? key.toLowerCase().contains(contains.toLowerCase()) : key.contains(contains))
          .forEach(key -> results.add(get(key)));
      // Matches from deeper levels are appended after this level's key matches.
      for (PElement value : values) {
        results.addAll(value.find(contains, ignoreCase));
      }
    }
    else {
      // A null value is searched as the text "null".
      if (ignoreCase ? String.valueOf(value).toLowerCase().contains(contains.toLowerCase()) : String.valueOf(value).contains(contains)) {
        results.add(this);
      }
    }
    return results;
  }

  @Override
  public List<PElement<?>> findRegex(String regex) {
    List<PElement<?>> results = new ArrayList<>();
    if (this instanceof PList || this instanceof DictionaryElement || this instanceof ArrayElement) {
      // String.matches requires the regex to cover the whole key or value, unlike find, which
      // looks for a substring.
      keys().stream().filter(key -> key.matches(regex)).forEach((key) -> results.add(get(key)));
      values().stream().forEach((v) -> results.addAll(v.findRegex(regex)));
    }
    else {
      if (String.valueOf(value).matches(regex)) {
        results.add(this);
      }
    }
    return results;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean contains(String... key) {
    PElementPath path = new PElementPath(key);
    // Single plain keys are answered per container kind, mirroring get.
    if (path.length() == 1 && !path.isIndexed()) {
      boolean retval;
      if (this instanceof PList) {
        KeyElement keyElement = new KeyElement(key[0]);
        retval = ((Map<KeyElement, PElement<?>>) ((DictionaryElement) value).value).containsKey(keyElement);

      }
      else if (this instanceof DictionaryElement) {
        KeyElement keyElement = new KeyElement(key[0]);
        retval = ((Map<KeyElement, PElement<?>>) ((DictionaryElement) this).value).containsKey(keyElement);
      }
      else if (this instanceof ArrayElement) {
        int index = Integer.parseInt(key[0]);
        // Unlike get, an out-of-range or negative index only gives false and never grows the
        // array; non-numeric text still throws NumberFormatException.
        retval = index >= 0 && index < ((List<PElement<?>>) ((ArrayElement) this).value).size();
      }
      else {
        // A leaf reports whether it holds a non-null value.
        retval = value != null;
      }
      return retval;
    }
    return _contains(new PElementPath(key));
  }

  /**
   * Returns false at the first segment that is missing or whose resolved element holds a null value.
   */
  @SuppressWarnings("unchecked")
  protected boolean _contains(PElementPath path) {
    boolean unbroken = true;

    PElement result = this;

    for (String pathElement : path.values()) {
      if (pathElement.contains("[") && pathElement.contains("]")) {
        String[] elements = new String[] {
            pathElement.substring(0,
                pathElement.indexOf('[')),
            pathElement.substring(
                pathElement.indexOf('[') + 1,
                pathElement.lastIndexOf(']'))
        };
        String ele = elements[0];
        String inner = elements[1];
        // For a bracketed segment, both the name and the index must exist before descending.
        if (ele.length() == 0 && !result.contains(inner)) {
          return unbroken = false;
        }
        else if (ele.length() != 0 &&
            (!result.contains(ele) ||
                !result.get(ele).contains(inner))) {
          return unbroken = false;
        }
        result = ele.length() == 0 ? result.get(inner) : result.get(ele).get(inner);
      }
      else {
        // A plain segment counts only if the child exists and its held value is non-null.
        if (result.get(pathElement) == null || ((AbstractPElement) result.get(pathElement)).value == null) {
          return unbroken = false;
        }
        result = result.get(pathElement);
      }
    }
    //We traversed the complete request path
    return unbroken;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <N> PElement<?> setPath(N value, String... key) {
    PElementPath path = new PElementPath(key);
    // A single plain key with a non-null value is stored in place. A null value or a longer path
    // goes to _set, which creates missing containers.
    if (path.length() == 1 && !path.isIndexed() && value != null) {
      PElement retval = wrap(value);
      if (this instanceof PList) {
        // On a PList, the key "/" replaces the root dictionary, so the wrapped value must be a
        // DictionaryElement or the cast fails.
        if (key[0].equals("/")) {
          ((PList) this).value = (DictionaryElement) retval;
        }
        else {
          ((DictionaryElement) ((PList) this).value).set(key[0], value);
        }
      }
      else if (this instanceof DictionaryElement) {
        ((AbstractPElement) retval).parent = this;
        ((Map<KeyElement, PElement<?>>) ((DictionaryElement) this).value).put(new KeyElement(key[0]), retval);
      }
      else if (this instanceof ArrayElement) {
        ((AbstractPElement) retval).parent = this;
        // An existing non-null slot is replaced. Otherwise the element is inserted at the index,
        // which must not exceed the list size.
        int index = Integer.parseInt(key[0]);
        if (((List<PElement<?>>) ((ArrayElement) this).value).size() > index && ((List<PElement<?>>) ((ArrayElement) this).value).get(index) != null) {
          ((List<PElement<?>>) ((ArrayElement) this).value).set(index, retval);
        }
        else {
          ((List<PElement<?>>) ((ArrayElement) this).value).add(index, retval);
        }
      }
      // The stored element is looked up again through get, which also sets its parent link.
      return get(key);
    }
    return _set(this, path, value);
  }

  @SuppressWarnings("unchecked")
  @Override
  public <N> PElement<?> set(String key, N value) {
    // The argument order is swapped into setPath's value-first form.
    return setPath(value, key);
  }

  @SuppressWarnings("unchecked")
  @Override
  public PElement<?> set(String key) {
    // A null value sends the key to _set. It creates an empty dictionary when nothing resolves
    // there, then returns the element at that key.
    return set(key, null);
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public <N> PElement<N> remove(String... key) {
    // The target is resolved first; a path that resolves to nothing returns null and removes
    // nothing.
    PElement<N> got = get(key);
    if (got == null) {
      return null;
    }
    // A root is not detached; its contents are replaced with a new empty DictionaryElement stored
    // under "/".
    if (got.parent() == null) {
      got.set("/", new DictionaryElement());
    }
    else if (got.parent() instanceof PList) {
      ((Map)((DictionaryElement)((PList) got.parent()).value).value).remove(new KeyElement(got.keyFor()));
    }
    else if (got.parent() instanceof DictionaryElement) {
      ((Map)((DictionaryElement)got.parent()).value).remove(new KeyElement(got.keyFor()));
    }
    else if (got.parent() instanceof ArrayElement) {
      ((List) ((ArrayElement) got.parent()).value).remove(got);
    }
    // The removed element is returned, and its parent field is left as it was.
    return got;
  }

  @SuppressWarnings("unchecked")
  private <N> PElement<?> _set(PElement<?> ctr, PElementPath path, N value) {
    String current = path.firstElement();

    // On the last segment with a value, the value is stored. A bracketed segment targets an array,
    // and a plain one goes through set.
    if (path.length() == 1 && value != null) {
      if (current.indexOf('[') > -1 && current.indexOf(']') > -1) {
        String[] elements = new String[] {
            current.substring(0, current.indexOf('[')),
            current.substring(current.indexOf('[') + 1, current.lastIndexOf(']'))
        };
        String arrayName = elements[0];
        String sindex = elements[1];
        // A named array that does not exist yet is created from an empty LinkedList, which wrap
        // turns into an ArrayElement.
        if (arrayName.length() > 0 && get(arrayName) == null) {
          set(arrayName, new LinkedList<PElement<?>>());
        }

        PElement<List<PElement<?>>> arrayElement = arrayName.length() > 0 ? get(arrayName) : (PElement<List<PElement<?>>>) this;
        PElement peValue = wrap(value);
        // An explicit index stores at that position. An empty one appends at the size, so "tags[]"
        // with 2 items stores at "2".
        if (sindex.length() > 0) {
          arrayElement.set(sindex, value);
        }
        else {
          arrayElement.set(arrayElement.size() + "", peValue);
        }
        return peValue;
      }
      return set(current, value);
    }
    // With a null value the container at the end of the path is the result.
    PElementPath shifted = path.shift();
    // For intermediate segments, a "[]" segment or a missing child creates a container before
    // descending.
    if (current.endsWith("[]") || ctr.get(current) == null) {
      if (current.indexOf('[') > -1 && current.indexOf(']') > -1) {

        String[] elements = new String[] {
            current.substring(0, current.indexOf('[')),
            current.substring(current.indexOf('[') + 1, current.lastIndexOf(']'))
        };

        String arrayName = elements[0];
        String sindex = elements[1];

        if (ctr.get(arrayName) == null) {
          ctr.set(arrayName, new LinkedList<PElement>());
        }
        PElement<List<PElement>> pElement = ctr.get(arrayName);

        // A missing explicit index gets an empty dictionary. An empty index appends one at the
        // size and rewrites current to name[size] for the descent. For example, "rows[]/x" with 2
        // rows creates rows[2] and sets x inside it.
        if (sindex.length() > 0) {
          if (pElement.get(sindex) == null) {
            pElement.set(sindex, new LinkedHashMap<>());
          }
        }
        else if (sindex.length() == 0) {
          sindex = String.valueOf(pElement.size());
          pElement.set(sindex, new LinkedHashMap<>());
          current = arrayName + '[' + sindex + ']';
        }
        else {
          if (value == null) {
            current = arrayName;
          }
        }

        ctr = ctr.get(current);
      }
      else {
        // A missing plain segment becomes an empty dictionary, produced by wrapping a
        // LinkedHashMap.
        ctr.set(current, new LinkedHashMap<String, PElement>());
        ctr = ctr.get(current);
      }
      // When nothing remains of the path, the newly created container is the result.
      if (shifted.length() == 0) {
        return ctr;
      }
    }
    else {
      ctr = ctr.get(current);
    }

    // The rest of the path is passed to the child as one full path string, so the walk continues
    // through its setPath.
    return shifted.length() == 0 ? ctr : ctr.set(shifted.getFullPath(), value);
  }

  @Override
  public String toString() {
    // The text form is the element's location in the tree, not its value.
    return path().getFullPath();
  }


  /**
   * PElements are returned as is, not copied. Each Boolean gets its own BooleanElement.
   * Maps and collections are wrapped recursively, with map keys turned into strings.
   */
  @SuppressWarnings("unchecked")
  protected <N> PElement<?> wrap(N val) {
    PElement retval = null;
    if (val == null) {
      return null;
    }

    if (val instanceof PElement) {
      retval = (PElement) val;
    }
    else if (val instanceof String) {
      retval = new StringElement((String) val);
    }
    else if (val instanceof Boolean) {
      retval = new BooleanElement((Boolean) val);
    }
    else if (val instanceof Double || val instanceof Float) {
      retval = new RealElement((Number) val);
    }
    else if (val instanceof Number) {
      // Only Long and Integer are handled, so any other Number type, such as Short, leaves the
      // result null.
      if (val instanceof Long) {
        retval = new IntegerElement((Long) val);
      }
      else if (val instanceof Integer) {
        retval = new IntegerElement((Integer) val);
      }
    }
    else if (val instanceof Map) {
      DictionaryElement dict = new DictionaryElement();
      Set entries = ((Map) val).entrySet();
      for (Object e : entries) {
        Map.Entry entry = (Map.Entry) e;
        // Map keys are turned into text with String.valueOf, so the Integer key 1 becomes "1".
        String key = String.valueOf(entry.getKey());
        PElement value = wrap(entry.getValue());
        dict.set(key, value);
      }
      retval = dict;
    }
    else if (val instanceof byte[]) {
      retval = new DataElement((byte[]) val);
    }
    else if (val instanceof ByteBuffer) {
      retval = new DataElement((ByteBuffer) val);
    }
    else if (val instanceof UUID) {
      retval = new UIDElement((UUID) val);
    }
    else if (val instanceof Date) {
      retval = new DateElement((Date) val);
    }
    else if (val instanceof List || val.getClass().isArray()) {
      ArrayElement arr = new ArrayElement();
      if (val instanceof Collection) {
        for (Object o : ((Collection) val)) {
          arr.add(wrap(o));
        }
      }
      else if (val.getClass().isArray()) {
        // Non-byte arrays are iterated as Object[], and each item is wrapped recursively.
        for (Object o : ((Object[]) val)) {
          arr.add(wrap(o));
        }
      }

      retval = arr;
    }
    return retval;
  }

  @Override
  public String toXML() {
    try {
      // The XML bytes are decoded with the platform default charset. Any failure yields an empty
      // string without a trace.
      return new String(serialize(SerializationMode.XML));
    } catch (Exception e) {
    }
    return "";
  }

  @Override
  public ByteBuffer toBinary() {
    try {
      // On failure, the binary forms print the stack trace and return an empty buffer.
      return ByteBuffer.wrap(serialize(SerializationMode.BINARY));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ByteBuffer.allocate(0);
  }

  @Override
  public ByteBuffer toZBinary() {
    try {
      return ByteBuffer.wrap(serialize(SerializationMode.ZBINARY));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ByteBuffer.allocate(0);
  }

  @Override
  public ByteBuffer toZXML() {

    try {
      return ByteBuffer.wrap(serialize(SerializationMode.ZXML));
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return ByteBuffer.allocate(0);
  }

  @Override
  public final byte[] serialize(SerializationMode mode) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    serialize(mode, baos);
    return baos.toByteArray();
  }

  @Override
  public final void serialize(SerializationMode mode, OutputStream out) throws IOException {
    // The whole output is built in memory and copied to the stream in a single write at the end.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    SerializationContext context;
    GZIPOutputStream gzout = null;
    switch (mode) {
    case XML:
      DataOutputStream dout = new DataOutputStream(baos);
      context = new XMLContext(mode, dout);
      break;
    case BINARY:
      dout = new DataOutputStream(baos);
      // Binary contexts receive this element as well as the output stream.
      context = new BinaryContext(mode, this, dout);
      break;
    case ZXML:
      // The compressed modes insert a GZIPOutputStream between the data stream and the in-memory
      // buffer.
      dout = new DataOutputStream(gzout = new GZIPOutputStream(baos));
      context = new XMLContext(mode, dout);
      break;
    case ZBINARY:
      dout = new DataOutputStream(gzout = new GZIPOutputStream(baos));
      context = new BinaryContext(mode, this, dout);
      break;
    default:
      throw new RuntimeException("Invalid Serialization Mode");
    }
    serialize(context);

    switch (mode) {
    case ZXML:
    case ZBINARY:
      // finish writes the remaining compressed data and the gzip trailer into the buffer before it
      // is copied out; without it the compressed output would be cut short. Uncompressed modes
      // fall through to the empty default.
      gzout.finish();
    default:
    }

    out.write(baos.toByteArray());

  }



  @Override
  public void deserialize(InputStream in) throws IOException {
    // The builder chooses the context from the input itself.
    SerializationContext context = SerializationContextBuilder.buildContext(in);
    deserialize(context);
  }

  @Override
  public void deserialize(byte[] in) throws IOException {
    deserialize(new ByteArrayInputStream(in));
  }

  @Override
  public void deserialize(String in) throws IOException {
    // A null string is read as empty input, and getBytes uses the platform default charset.
    deserialize(in == null ? "".getBytes() : in.getBytes());
  }

  /**
   * Subclasses write their own content to the context, which serialize(mode, out) has already set
   * up.
   */
  protected abstract void serialize(SerializationContext context) throws IOException;

  /**
   * Called by the reading constructor and by each public deserialize overload.
   */
  protected abstract void deserialize(SerializationContext context) throws IOException;

  public abstract ElementType getType();

  protected int setMarker(int hi, int lo) {
    // Builds a marker byte with hi in the high nibble and lo in the low nibble; setMarker(1, 2)
    // gives 0x12. lo is not masked, so it must stay within 0..15.
    return (hi << 4) & 0xF0 | lo;
  }

  protected void writeCount(OutputStream out, int hi, int length) throws IOException {
    // Counts under 15 fit in the marker's low nibble, so hi 0xA with count 3 gives 0xA3. Larger
    // counts write nibble 15, then an int marker 0x1n, then the count in 2^n big-endian bytes. For
    // example, 300 has hex "12c", needs 2 bytes, and is written as 0xAF 0x11 0x01 0x2C.
    if (length < 15) {
      out.write(setMarker(hi, length));
    }
    else {
      int byteSize = 1 << getTwoPower(getByteSize(length));
      out.write(setMarker(hi, 15));
      out.write(setMarker(1, getTwoPower(byteSize)));
      writeAlignedNumber(out, length, byteSize);
    }
  }

  protected int readCount(ByteBuffer objectBuffer) {
    // Reads an int marker after the caller has consumed the 0xF nibble. Its high nibble must be 1,
    // and its low nibble n means 2^n big-endian bytes follow, so 0x11 0x01 0x2C reads as 300.
    int marker = objectBuffer.get();
    if (((marker & 0xF0) >> 4) != 1) {
      throw new RuntimeException("Invalid variableLengthInt:" + (Integer.toBinaryString(marker)));
    }

    int count = 1 << (marker & 0xF);
    int value = 0;
    for (int i = 0; i < count; i++) {
      int b = objectBuffer.get() & 0xFF;
      value = (value << 8) | b;
    }
    return value;
  }

  protected long readAlignedNumber(ByteBuffer buffer, int size) {

    // Reads size bytes, most significant first; bytes [0x01, 0x2C] with size 2 give 300.
    long value = 0;
    while (size-- > 0) {
      int b = buffer.get() & 0xFF;
      value = (value << 8) | b;
    }

    return value;
  }

  protected void writeAlignedNumber(OutputStream out, long value, int byteSize) throws IOException {
    // Writes the low byteSize bytes of value, most significant first; any higher bytes are
    // dropped.
    for (int i = byteSize - 1; i >= 0; i--) {
      out.write(((byte) ((value >>> (8 * i)) & 0xFF)));
    }
  }

  protected int getTwoPower(int size) {
    // Returns the ceiling of log2(size): 1 gives 0, 2 gives 1, 3 gives 2, 4 gives 2 and 5 gives 3.
    return (int) Math.ceil(Math.log(size) / Math.log(2));
  }

  protected int getByteSize(long len) {
    // Counts the bytes needed from the hex digit count: 255 ("ff") needs 1 and 256 ("100") needs
    // 2.
    int length = Long.toHexString(len).length();
    return (length / 2) + ((length % 2) == 1 ? 1 : 0);
  }

  protected String chop(String value, int limit, int level, String indentString) {
    StringBuilder sb = new StringBuilder();
    // The text is cut into pieces of limit characters, each preceded by a newline and indent when
    // the whole is longer than limit. For example, "abcdef" with limit 4, level 1 and a tab indent
    // gives "\n\tabcd\n\tef", while text no longer than limit is returned unchanged.
    for (int i = 0; i < value.length(); i += limit) {
      if (i + limit < value.length() || value.length() > limit) {
        sb.append(doIndent(level, indentString));
      }
      if ((i + limit > value.length())) {
        sb.append(value.substring(i));
      }
      else {
        sb.append(value.substring(i, i + limit));
      }

    }
    return sb.toString();
  }

  protected String doIndent(int level, String indentString) {
    // The result is a newline followed by level copies of indentString; the builder capacity is
    // only a size hint.
    StringBuilder sb = new StringBuilder(level * indentString.length() * level);
    sb.append("\n");
    while (level-- > 0) {
      sb.append(indentString);
    }
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Only the held value is compared, not the subclass or parent, so keyFor's array search
    // matches by value. byte[] values compare by identity, because arrays do not override equals.
    if (!(o instanceof AbstractPElement)) return false;

    AbstractPElement that = (AbstractPElement) o;

    if (value != null ? !value.equals(that.value) : that.value != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Consistent with equals: the hash depends on the value alone, and a null value hashes to 0.
    return value != null ? value.hashCode() : 0;
  }
}
