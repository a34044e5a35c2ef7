package com.evmerex.tu.ui;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.swing.DefaultEventTableModel;
import ca.odell.glazedlists.swing.GlazedListsSwing;

import com.evmerex.tu.ui.model.TinySignatureModel;

/**
 * Table model over the filtered, sorted signatures; getElementAt gives the row's model.
 */
public class SigTableModel extends DefaultEventTableModel<TinySignatureModel> {

    public SigTableModel(EventList<TinySignatureModel> source, TableFormat<? super TinySignatureModel> tableFormat) {
        super(source, tableFormat);
        // A filter change comes as many small changes; the default adapter left stale rows
        // painted below the matching ones, this one repaints the table once.
        setEventAdapter(GlazedListsSwing.<TinySignatureModel>manyToOneEventAdapterFactory().create(this));
    }
}
