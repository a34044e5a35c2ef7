package com.evmerex.tu.ui;

import javax.swing.JTable;

/**
 * The signature table. Its model is set by SigTableController once signatures arrive.
 */
public class TinyJTable extends JTable {

    public TinyJTable() {
        setFillsViewportHeight(true);
    }
}
