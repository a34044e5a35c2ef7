/*
 * Feeds signatures into a Glazed Lists chain bound to a JTable: base event list, then a sorted
 * list, then a list filtered by ECID, then the table model. The first update builds the chain and
 * installs selection handling and header sorting; later calls only append signatures not yet
 * present. Each selection change posts SIGNATURE_SELECTED with the previous and new signature, and
 * last holds the current one. Row ids are renumbered after every change to the filtered list.
 */
package com.evmerex.tu.ui.model;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.FilterList;
import ca.odell.glazedlists.GlazedLists;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.event.ListEvent;
import ca.odell.glazedlists.event.ListEventListener;
import ca.odell.glazedlists.swing.DefaultEventSelectionModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.shsh.TinySignature;
import com.evmerex.tu.ui.SigTableFormat;
import com.evmerex.tu.ui.SigTableModel;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigTableController implements ListEventListener<TinySignatureModel> {
    public static final String SIGNATURE_SELECTED = "signatureSelected";
    protected Logger log = LoggerFactory.getLogger(getClass());
    protected JTable table;
    protected SigTableFormat tableFormat;
    protected FilterList<TinySignatureModel> filterList;
    protected TinyEcidMatcher ecidMatcher;
    protected EventList<TinySignatureModel> tinySignatureModels;

    protected TinyNotification tiny = TinyNotification.getInstance();
    protected TinySignature last = null;
    private Comparator<TinySignatureModel> signatureComparator = Comparator.comparing(TinySignatureModel::getSignature);

    public SigTableController(JTable table) {
        this.table = table;
        this.tableFormat = new SigTableFormat();
        this.ecidMatcher = new TinyEcidMatcher();
    }

    public synchronized void update(List<TinySignature> signatures) {
        // Ids assigned here follow input order and are replaced by resetIds once the models are in
        // the sorted and filtered lists.
        AtomicInteger i = new AtomicInteger(1);

        // contains relies on TinySignatureModel equality, so a signature already in the list is
        // dropped; items within the same batch are not compared with each other.
        List<TinySignatureModel> results = signatures.stream().
                map(s -> new TinySignatureModel(i.getAndIncrement(), s)).
                filter(o -> tinySignatureModels == null || !tinySignatureModels.contains(o)).collect(Collectors.toList());

        if (tinySignatureModels != null) {
            tinySignatureModels.addAll(results);
        } else {
            tinySignatureModels = GlazedLists.eventList(results);
            DefaultEventSelectionModel<TinySignatureModel> defaultEventSelectionModel = new DefaultEventSelectionModel<>(tinySignatureModels);
            SortedList<TinySignatureModel> sortedList = new SortedList<>(tinySignatureModels, signatureComparator);
            // The chain's listener is not attached yet, so rows are numbered once here in sorted
            // order.
            resetIds(sortedList);
            filterList = new FilterList<>(sortedList);
            filterList.setMatcher(ecidMatcher);
            filterList.addListEventListener(this);
            SigTableModel sigTableModel = new SigTableModel(filterList, tableFormat);

            table.setSelectionModel(defaultEventSelectionModel);
            defaultEventSelectionModel.setEnabled(false);
            table.setModel(sigTableModel);
            defaultEventSelectionModel.setEnabled(true);

            defaultEventSelectionModel.addListSelectionListener(e -> {
                // With no row selected, the notification carries the previous signature and null,
                // and last is cleared.
                if (table.getSelectedRow() == -1) {
                    tiny.postNotification(SIGNATURE_SELECTED, this.last, null);
                    this.last = null;
                } else {
                    // The selected row index is resolved through the filtered table model, so it
                    // names a visible row.
                    TinySignature signature = sigTableModel.getElementAt(table.getSelectedRow()).getSignature();
                    tiny.postNotification(SIGNATURE_SELECTED, this.last, signature);
                    this.last = signature;
                }
            });

            // Clicking a header re-sorts sortedList on one column; the filter and the id
            // renumbering follow from it.
            TableComparatorChooser.install(table, sortedList, TableComparatorChooser.SINGLE_COLUMN);
        }
    }

    /**
     * Numbers the items 1..n in the list's current order.
     */
    private void resetIds(EventList<TinySignatureModel> sortedList) {
        AtomicInteger i = new AtomicInteger(1);
        sortedList.stream().forEach(tsm -> tsm.setId(i.getAndIncrement()));
    }

    public TinySignature lastSelected() {
        return last;
    }

    /**
     * The ECID is kept even before the chain exists, so the first update already filters by it.
     * Setting the matcher again is what makes filterList re-evaluate.
     */
    public void filter(long ecid) {
        this.ecidMatcher.setEcid(ecid);
        if (filterList != null) {
            filterList.setMatcher(ecidMatcher);
        }
    }

    public void clear() {
        this.ecidMatcher.clear();
        if (filterList != null) {
            filterList.setMatcher(ecidMatcher);
        }
    }

    @Override
    public void listChanged(ListEvent<TinySignatureModel> listEvent) {
        // The event source is filterList, so after any sort, filter or addition the visible rows
        // are numbered 1..n, while hidden rows keep their old ids.
        resetIds(listEvent.getSourceList());
    }
}
