package com.evmerex.util.plist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A path of keys into a property list. Every given part is split on '/', and empty pieces are
 * dropped, so ("a/b", "c") and "/a/b/c" are both the path a, b, c. The root is the single element
 * "/". An index such as "[2]" belongs to the element before it: "BuildIdentities[0]/ApBoardID".
 */
public class PElementPath {

    private static final String ROOT = "/";

    private final List<String> elements = new ArrayList<>();

    public PElementPath(String... path) {
        for (String part : path) {
            if (part == null) {
                continue;
            }
            for (String element : part.split("/")) {
                if (!element.isEmpty()) {
                    elements.add(element);
                }
            }
        }
        if (elements.isEmpty() && path.length > 0 && ROOT.equals(path[0])) {
            elements.add(ROOT);
        }
    }

    private PElementPath(List<String> elements) {
        this.elements.addAll(elements);
    }

    public int length() {
        return elements.size();
    }

    /**
     * True when any element carries an index in brackets.
     */
    public boolean isIndexed() {
        for (String element : elements) {
            if (element.indexOf('[') > -1 && element.indexOf(']') > -1) {
                return true;
            }
        }
        return false;
    }

    public List<String> values() {
        return Collections.unmodifiableList(elements);
    }

    public String firstElement() {
        return elements.isEmpty() ? "" : elements.get(0);
    }

    /**
     * The path without its first element.
     */
    public PElementPath shift() {
        return new PElementPath(elements.size() > 1 ? elements.subList(1, elements.size()) : Collections.emptyList());
    }

    /**
     * A new path one step deeper. An index ("[3]") is joined to the last element; below the root
     * the name replaces the root marker.
     */
    public PElementPath append(String name) {
        List<String> nelements = new ArrayList<>(elements);
        if (nelements.size() == 1 && ROOT.equals(nelements.get(0))) {
            nelements.clear();
        }
        if (name.startsWith("[") && !nelements.isEmpty()) {
            nelements.set(nelements.size() - 1, nelements.get(nelements.size() - 1) + name);
        } else {
            nelements.add(name);
        }
        return new PElementPath(nelements);
    }

    /**
     * The elements joined with '/', which reads back as the same path: "a/b[1]/c".
     */
    public String getFullPath() {
        return String.join("/", elements);
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
