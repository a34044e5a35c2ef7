/*
 * Stand-in for Quaqua's SheetListener (ch.randelshofer.quaqua), which no registry serves. This is
 * NOT the Quaqua library: it holds only the callback TinyAppOSX passes to JSheet.
 */
package ch.randelshofer.quaqua;

import java.util.EventListener;

public interface SheetListener extends EventListener {

    void optionSelected(SheetEvent evt);
}
