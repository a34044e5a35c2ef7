/*
 * Stand-in for Quaqua's SheetEvent (ch.randelshofer.quaqua), which no registry serves. This is
 * NOT the Quaqua library: it carries only the option TinyAppOSX reads.
 */
package ch.randelshofer.quaqua;

import java.util.EventObject;

public class SheetEvent extends EventObject {
    private final int option;

    public SheetEvent(Object source, int option) {
        super(source);
        this.option = option;
    }

    public int getOption() {
        return option;
    }
}
