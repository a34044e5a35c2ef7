/*
 * Builds the main Swing window and reacts to notifications posted by device listeners, signature
 * fetches and dialogs. preInit creates components, then menu, then listeners, because the
 * listeners attach to the tree model, table and buttons the first step makes. appStartupComplete
 * then shows history devices, starts device listening and loads stored signatures. Device events
 * move items between the connected and history groups of DeviceTreeModel, and reselect restores
 * the selection each move drops. Fetches record their ECIDs in pending so the progress bar
 * completes only when the last answer arrives; handlers without EventQueueHandler do their Swing
 * work through invokeLater or onEdt.
 */
package com.evmerex.tu;

import ca.odell.glazedlists.matchers.Matchers;
import ca.odell.glazedlists.swing.TextComponentMatcherEditor;

import com.evmerex.jna.idevice.IDevice;
import com.evmerex.jna.idevice.INativeDevice;
import com.evmerex.jna.idevice.IRecoveryDevice;
import com.evmerex.notification.EventQueueHandler;
import com.evmerex.notification.Handler;
import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.service.CacheFileService;
import com.evmerex.tu.service.Device;
import com.evmerex.tu.service.DeviceConnectionHandler;
import com.evmerex.tu.service.DeviceInfoService;
import com.evmerex.tu.service.DeviceListenerService;
import com.evmerex.tu.service.NativeDeviceService;
import com.evmerex.tu.service.PreferencesService;
import com.evmerex.tu.service.SignatureService;
import com.evmerex.tu.shsh.TinySignature;
import com.evmerex.tu.ui.CopyOnPressMouseAdapter;
import com.evmerex.tu.ui.DeviceTreeCellEditor;
import com.evmerex.tu.ui.DeviceTreeCellRenderer;
import com.evmerex.tu.ui.DeviceTreeExpansionListener;
import com.evmerex.tu.ui.DeviceTreeModel;
import com.evmerex.tu.ui.DeviceTreeMouseAdapter;
import com.evmerex.tu.ui.ShowNextJPanel;
import com.evmerex.tu.ui.SigTableMouseAdapter;
import com.evmerex.tu.ui.TinyJTable;
import com.evmerex.tu.ui.TinySignatureTableFilterator;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.evmerex.tu.ui.model.ProgressBarTinyCallback;
import com.evmerex.tu.ui.model.SigTableController;
import com.evmerex.tu.ui.model.TinySignatureModel;
import com.evmerex.util.Platform;
import com.evmerex.util.StringUtil;
import com.evmerex.util.plist.PList;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main window: known and connected devices on the left, the selected device's values and the
 * stored signatures on the right. The platform subclasses set the look and feel and the dialogs.
 * Everything the window starts comes back through notifications, to the handlers below.
 */
public abstract class TinyApp extends JFrame {
    /**
     * Preference key holding the window bounds as x,y,width,height text, written by saveBounds.
     */
    public static final String MAIN_FRAME_BOUNDS = "main.frame.bounds";
    /**
     * Preference key for the Include OTA checkbox, read in initListeners and written on every
     * toggle.
     */
    public static final String INCLUDE_OTA = "includeOTA";
    private static final String PREFETCH_SIGNED = "prefetchSignedComplete";
    private static final String PREFETCH_OTA = "prefetchOTAComplete";
    private static final String IMPORT_SHSH = "importShsh";
    private static final String IMPORT_SHSH_SHEET = "importShshSheet";
    private static final String ENTER_RECOVERY = "enterRecoveryChosen";
    private static final String EXIT_RECOVERY = "exitRecoveryChosen";
    private static final String CLEAR_FIELD = "clearField";
    /**
     * Prefix of the generated UDID for a hand-made device without one; 32 hex digits of a random
     * UUID follow it.
     */
    private static final String PLACEHOLDER_UDID = "FFFFFFFF";

    protected Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Shared singletons, fetched once when the window is constructed.
     */
    protected TinyNotification tiny = TinyNotification.getInstance();
    protected PreferencesService preferencesService = PreferencesService.getInstance();
    protected SignatureService signatureService = SignatureService.getInstance();
    protected DeviceInfoService deviceInfoService = DeviceInfoService.getInstance();
    protected NativeDeviceService<INativeDevice> nativeDeviceService = NativeDeviceService.getInstance();

    /**
     * All created in initComponents; initListeners and initMenu rely on them existing.
     */
    protected JSplitPane mainSplitPane;
    protected JScrollPane deviceScrollPane;
    protected JTree deviceTree;
    protected DeviceTreeModel deviceTreeModel;
    protected JPanel rightPanel;
    protected ShowNextJPanel productPanel;
    protected ShowNextJPanel hardwarePanel;
    protected JButton copyProductButton;
    protected JButton copyHardwareButton;
    protected JLabel statusLabel;
    protected JTextField searchField;
    protected JScrollPane sigScrollPane;
    protected TinyJTable sigTable;
    /**
     * Created in initListeners, after searchEditor, because its search reads that editor's
     * matcher.
     */
    protected SearchableSigTableController sigTableController;
    protected JProgressBar progressBar;
    protected JCheckBox includeOtaCheckBox;
    protected JButton saveShshButton;
    protected JMenuItem enterRecoveryItem;
    protected JMenuItem exitRecoveryItem;
    protected TinyDeviceDialog tinyDeviceDialog;
    protected ImageIcon frameIcon;

    /**
     * Turns the search field's text into a matcher, combined with the ECID matcher in
     * SearchableSigTableController.search.
     */
    private TextComponentMatcherEditor<TinySignatureModel> searchEditor;
    /**
     * Created in initListeners and also given to SignatureService, so the service and startFetches
     * drive the same progress bar.
     */
    private ProgressBarTinyCallback progressCallback;
    /**
     * Kept between importShsh and importShshChosen(int), because that answer carries only the
     * option.
     */
    private JFileChooser importChooser;
    /** ECIDs whose fetch was started and whose signatureFetched has not come back yet. */
    private final Set<Long> pending = new HashSet<>();
    /**
     * ECID of the device a recovery dialog was last opened for; the answer handlers look the
     * device up again by it. -1 until a dialog is first shown.
     */
    private long recoveryEcid = -1;

    public static void start() {
        // Construction is left to TinyAppBuilder, given the OS type.
        TinyAppBuilder.getInstance().buildTinyApp(Platform.getOSType());
    }

    public void preInit() throws Exception {
        // preCreate runs before any component exists, so settings the subclass makes, such as the
        // look and feel, apply to everything created after it; initListeners comes last because it
        // wires components the two steps before it made.
        preCreate();
        initComponents();
        initMenu();
        initListeners();
    }

    /**
     * Platform subclass hooks: each dialog method posts the user's answer under
     * tinyNotificationCallback to the matching handler.
     */
    protected abstract void preCreate() throws Exception;

    protected abstract void init();

    public abstract void showMessage(Component c, Object message, String title, int messageType);

    /**
     * The answer reaches importShshChosen with the option, and on macOS with the chooser too.
     */
    public abstract void showOpenDialog(JFileChooser chooser, Component c, String tinyNotificationCallback);

    /**
     * The answer reaches enterRecoveryChosen or exitRecoveryChosen as the chosen option index plus
     * the options array.
     */
    public abstract void showOptionDialog(Component parentComponent, Object message, String title, int optionType, int messageType, Icon icon, Object[] options, Object initialValue, String tinyNotificationCallback);

    // ---------------------------------------------------------------- Start

    @Handler("appStartupComplete")
    private void appStartupComplete() {
        // History first, so a device that connects meanwhile moves from History, not back into it.
        List<DeviceModelItem> known = items(deviceInfoService.knownDevices());
        // The list is built on this thread and only the model change is sent to the event thread.
        EventQueue.invokeLater(() -> known.forEach(deviceTreeModel::addHistoryDevice));

        DeviceListenerService deviceListenerService = DeviceListenerService.getInstance();
        // The handler is set before startService, so it is in place when the service begins
        // reporting devices.
        deviceListenerService.setNotificationHandler(new DeviceConnectionHandler());
        deviceListenerService.startService();

        // Runs before processLegacy and loadStoredSignatures, which both use the storage.
        signatureService.checkStorageDirectory();
        // The legacy folder is imported once; later starts would replace newer tickets with it.
        if (StringUtil.isEmpty(preferencesService.getString("legacyProcessed"))) {
            signatureService.processLegacy();
        }
        // Loaded on this thread; only the table update goes to the event thread.
        List<TinySignature> stored = signatureService.loadStoredSignatures();
        EventQueue.invokeLater(() -> sigTableController.update(stored));
    }

    /**
     * Device items for the given device infos; infos a DeviceModelItem cannot be built from are
     * logged and left out.
     */
    private List<DeviceModelItem> items(List<PList> deviceInfos) {
        // One bad info does not stop the rest: its exception is logged with the stack trace and
        // the loop moves on.
        List<DeviceModelItem> items = new ArrayList<>();
        for (PList deviceInfo : deviceInfos) {
            try {
                items.add(new DeviceModelItem(deviceInfo));
            } catch (Exception e) {
                log.error("Unable to show known device {} {}", deviceInfo, StringUtil.getStackTrace(e));
            }
        }
        return items;
    }

    // ---------------------------------------------------------------- Devices in the tree

    @EventQueueHandler
    @Handler(DeviceConnectionHandler.ON_DEVICE_CONNECTED)
    private void onDeviceConnected(DeviceModelItem item) {
        // The selection is captured before the move because the model reload drops it; reselect
        // puts it back.
        DeviceModelItem selected = selectedItem();
        deviceTreeModel.addConnectedDevice(item);
        reselect(selected);
    }

    @EventQueueHandler
    @Handler(DeviceConnectionHandler.ON_DEVICE_DISCONNECTED)
    private void onDeviceDisconnected(DeviceModelItem item) {
        // A null item is ignored and the tree stays as it is.
        if (item == null) {
            return;
        }
        DeviceModelItem selected = selectedItem();
        // addHistoryDevice places the disconnected item under History; the earlier selection is
        // then restored.
        deviceTreeModel.addHistoryDevice(item);
        reselect(selected);
    }

    @EventQueueHandler
    @Handler(DeviceTreeModel.EXPAND_TREE)
    private void expandTree() {
        // getRowCount grows as rows open, so rows of groups opened earlier in the same pass are
        // also reached.
        for (int row = 0; row < deviceTree.getRowCount(); row++) {
            deviceTree.expandRow(row);
        }
    }

    @EventQueueHandler
    @Handler(DeviceInfoService.KNOWN_DEVICES_CHANGED)
    private void knownDevicesChanged(List<PList> knownDevices) {
        // Selection is captured first, as each add below reloads part of the tree.
        DeviceModelItem selected = selectedItem();
        // A device shown again after Show hidden devices goes back under its own group.
        for (DeviceModelItem item : items(knownDevices)) {
            // Which group an item joins depends on the native device service's connection state
            // for its ECID, not on the info.
            if (nativeDeviceService.isConnected(item.getEcid())) {
                deviceTreeModel.addConnectedDevice(item);
            } else {
                deviceTreeModel.addHistoryDevice(item);
            }
        }
        reselect(selected);
    }

    /**
     * The tree reloads on every move, which drops the selection; this puts it back on the item's
     * new place. The groups are opened first: opening one reloads it, which would drop it again.
     */
    private void reselect(DeviceModelItem item) {
        // pathFor gives null for an item not in the tree, and then the selection stays empty.
        TreePath path = item == null ? null : deviceTreeModel.pathFor(item);
        if (path != null) {
            expandTree();
            deviceTree.setSelectionPath(path);
        }
    }

    /**
     * Runs at once when already on the event thread, otherwise queues it, so listener work always
     * ends up on that thread.
     */
    private static void onEdt(Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            EventQueue.invokeLater(runnable);
        }
    }

    private DeviceModelItem selectedItem() {
        // Group nodes and anything not holding a DeviceModelItem give null.
        return itemForPath(deviceTree.getSelectionPath());
    }

    private static DeviceModelItem itemForPath(TreePath path) {
        // Only a DefaultMutableTreeNode whose user object is a DeviceModelItem counts.
        if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
            return null;
        }
        Object user = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        return user instanceof DeviceModelItem ? (DeviceModelItem) user : null;
    }

    /**
     * The item the tree shows for this ECID. The model's maps may keep an older item of the same
     * ECID, so the node is asked.
     */
    private DeviceModelItem treeItem(long ecid) {
        DeviceModelItem item = deviceTreeModel.itemForEcid(ecid);
        TreePath path = item == null ? null : deviceTreeModel.pathFor(item);
        DeviceModelItem shown = itemForPath(path);
        // Falls back to the model's item when the tree has no node for it; null only when the
        // model knows no item for the ECID.
        return shown != null ? shown : item;
    }

    /**
     * A device fills the two panels and narrows the table to its ECID; a group or nothing shows
     * every signature.
     */
    private void deviceSelected(DeviceModelItem item) {
        fillPanels(item);
        if (item == null) {
            // clear drops the ECID matcher, so the table lists every signature the search text
            // allows.
            sigTableController.clear();
        } else {
            sigTableController.filter(item.getEcid());
        }
    }

    private void fillPanels(DeviceModelItem item) {
        // With a null item every value is null, so every row is removed.
        PList info = item == null ? null : item.getDeviceInfo();
        setPanelText(productPanel, "Name:", item == null ? null : item.getName());
        setPanelText(productPanel, "Product Type:", item == null ? null : item.getProductType());
        setPanelText(productPanel, "Version:", infoText(info, "ProductVersion"));
        setPanelText(productPanel, "Build:", infoText(info, "BuildVersion"));
        setPanelText(productPanel, "Serial Number:", infoText(info, "SerialNumber"));
        setPanelText(hardwarePanel, "ECID:", item == null ? null : ecidText(item.getEcid()));
        setPanelText(hardwarePanel, "UDID:", item == null ? null : item.getUdid());
        // Items without a Device get no hardware model row.
        setPanelText(hardwarePanel, "Hardware Model:", item == null || item.getDevice() == null ? null : item.getDevice().getHardwareModel());
        // Chip and board IDs are shown as upper-case hex, e.g. 32768 becomes 0x8000.
        setPanelText(hardwarePanel, "Chip ID:", item == null ? null : "0x" + Integer.toHexString(item.getChipId()).toUpperCase());
        setPanelText(hardwarePanel, "Board ID:", item == null ? null : "0x" + Integer.toHexString(item.getBoardId()).toUpperCase());
        productPanel.showFirst();
        hardwarePanel.showFirst();
    }

    private static void setPanelText(ShowNextJPanel panel, String label, String value) {
        // An empty or null value removes the row instead of showing a blank.
        if (StringUtil.isEmpty(value)) {
            panel.removeText(label);
        } else {
            panel.setText(label, value);
        }
    }

    private static String infoText(PList info, String key) {
        // Null when there is no info or the key is missing, so the row is removed rather than
        // failing.
        return info != null && info.contains(key) ? info.get(key).asString() : null;
    }

    // ---------------------------------------------------------------- Copy

    /**
     * Blanks the label that a copy button wrote to, after a pause long enough to read it.
     */
    @Handler(CLEAR_FIELD)
    private void clearField(JLabel label, String text, String toolTip) throws InterruptedException {
        // Sleeps on the thread delivering this notification; only putting back the label goes to
        // the event thread, and an empty tool tip becomes null, which removes it.
        Thread.sleep(2500);
        EventQueue.invokeLater(() -> {
            label.setText(text);
            label.setToolTipText(StringUtil.isEmpty(toolTip) ? null : toolTip);
        });
    }

    // ---------------------------------------------------------------- Create device

    protected void showDeviceDialog(Device device, String name, String ecid, String udid) {
        // The dialog is built once and reused, so each call resets every field from the arguments.
        if (tinyDeviceDialog == null) {
            tinyDeviceDialog = new TinyDeviceDialog(this);
        }
        // A null device, as Create Device... passes, clears the combo's selection.
        tinyDeviceDialog.getDevicesCombo().setSelectedItem(device);
        tinyDeviceDialog.getNameTf().setText(name == null ? "" : name);
        tinyDeviceDialog.getEcidTf().setText(ecid == null ? "" : ecid);
        tinyDeviceDialog.getUdidTf().setText(udid == null ? "" : udid);
        tinyDeviceDialog.getStatusLbl().setText("");
        tinyDeviceDialog.setLocationRelativeTo(this);
        tinyDeviceDialog.setVisible(true);
        tinyDeviceDialog.setFocus();
    }

    /**
     * From the table's Create Device...: the ECID comes as decimal text and is shown in the
     * dialog as hex, the form the dialog reads.
     */
    @EventQueueHandler
    @Handler("createDeviceWithInfo")
    private void createDeviceWithInfo(Device device, String name, String ecid, String udid) {
        // parseLong reads decimal text, and ecidText rewrites it as hex, e.g. 4660 becomes 0x1234;
        // non-decimal text throws.
        showDeviceDialog(device, name, ecidText(Long.parseLong(ecid)), udid);
    }

    /**
     * With false the dialog's input passed validation and becomes a known device in History.
     */
    @EventQueueHandler
    @Handler("tinyDeviceDialogClosed")
    private void tinyDeviceDialogClosed(boolean cancelled) {
        // Cancelled dialogs leave the tree and the registered devices unchanged.
        if (cancelled) {
            return;
        }
        // Fields are read back from the dialog after it closes; parseEcid reads the ECID field as
        // hex.
        Device device = (Device) tinyDeviceDialog.getDevicesCombo().getSelectedItem();
        PList deviceInfo = createDeviceInfo(device, tinyDeviceDialog.getNameTf().getText(),
                parseEcid(tinyDeviceDialog.getEcidTf().getText()), tinyDeviceDialog.getUdidTf().getText());
        // Registered with the service first; then the new item is shown and selected.
        deviceInfoService.register(deviceInfo);
        DeviceModelItem item = new DeviceModelItem(deviceInfo);
        deviceTreeModel.updateDevice(item);
        reselect(item);
    }

    /**
     * The device info of a device made by hand: chip, board, product type and hardware model from
     * the chosen Device, and a placeholder UDID when none is given.
     */
    static PList createDeviceInfo(Device device, String name, long ecid, String udid) {
        PList deviceInfo = new PList();
        // These keys must match what DeviceModelItem reads, since the new item is built straight
        // from this PList.
        deviceInfo.set("UniqueChipID", ecid);
        deviceInfo.set("DeviceName", name);
        deviceInfo.set("ChipID", device.getChipId());
        deviceInfo.set("BoardId", device.getBoardId());
        deviceInfo.set("ProductType", device.getProductType());
        // The hardware model is stored upper-case.
        deviceInfo.set("HardwareModel", device.getHardwareModel().toUpperCase());
        // A generated UDID is FFFFFFFF followed by 32 upper-case hex digits, 40 characters in all.
        deviceInfo.set("UniqueDeviceID", StringUtil.isEmpty(udid)
                ? PLACEHOLDER_UDID + UUID.randomUUID().toString().toUpperCase().replaceAll("-", "") : udid);
        return deviceInfo;
    }

    /**
     * ECID text as the dialog takes it: hex digits with or without 0x.
     */
    static long parseEcid(String text) {
        // Example: " 0x1A2B " is trimmed to 0x1A2B, loses its prefix and parses to 6699.
        String hex = text.trim();
        if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        // The unsigned parse takes up to 16 hex digits, so an ECID with the top bit set comes back
        // as a negative long; non-hex text throws NumberFormatException.
        return Long.parseUnsignedLong(hex, 16);
    }

    static String ecidText(long ecid) {
        // Long.toHexString is unsigned too, so it matches parseEcid, e.g. 6699 gives 0x1A2B.
        return "0x" + Long.toHexString(ecid).toUpperCase();
    }

    // ---------------------------------------------------------------- Save SHSH, fetches

    /**
     * Saves for the selected device, or for every device when a group or nothing is selected.
     */
    protected void saveShsh() {
        DeviceModelItem selected = selectedItem();
        // The OTA choice is read once here and carried through the prefetch to every fetch.
        boolean fetchOTA = includeOtaCheckBox.isSelected();
        if (selected != null) {
            signatureService.prefetchSigned(selected, fetchOTA, PREFETCH_SIGNED);
        } else {
            // Each model item is swapped for the one the tree shows, so fetches use the displayed
            // item rather than an older copy kept in the model's maps.
            List<DeviceModelItem> devices = deviceTreeModel.allDevices().stream()
                    .map(item -> treeItem(item.getEcid())).collect(Collectors.toList());
            // With no devices at all nothing is fetched and the progress bar stays as it is.
            if (!devices.isEmpty()) {
                signatureService.prefetchSigned(devices, fetchOTA, PREFETCH_SIGNED);
            }
        }
    }

    @Handler(PREFETCH_SIGNED)
    private void prefetchSignedComplete(List<DeviceModelItem> devices, boolean fetchOTA, int total) {
        // pending is filled before any fetch starts, so an early answer still finds its ECID;
        // total sets the bar's maximum.
        startFetches(devices, total);
        devices.forEach(item -> signatureService.fetchSigned(item.getEcid(), fetchOTA, item.getDevice()));
    }

    @Handler("performFetch")
    private void performFetch() {
        // Only a selected device is fetched; a group or an empty selection does nothing.
        DeviceModelItem selected = selectedItem();
        if (selected != null) {
            signatureService.prefetchOTA(selected, PREFETCH_OTA);
        }
    }

    @Handler(PREFETCH_OTA)
    private void prefetchOTAComplete(List<DeviceModelItem> devices, int total) {
        startFetches(devices, total);
        devices.forEach(item -> signatureService.fetchOTA(item.getEcid(), item.getDevice()));
    }

    /**
     * Fetches the signatures of the firmware the connected device runs, from its build manifest.
     */
    @Handler("fetchOnboardSignature")
    private void fetchOnboardSignature(TreePath path) {
        // Groups and empty paths give no item and nothing is fetched.
        DeviceModelItem item = itemForPath(path);
        if (item == null) {
            return;
        }
        Device device = item.getDevice();
        // The running build picks the manifest: both format strings get the build, one with the
        // product type and one with the hardware model.
        String build = item.getDeviceInfo().get("BuildVersion").asString();
        PList buildManifest = CacheFileService.getInstance().readCached(
                preferencesService.getFormat("buildManifestIPSWFileFormat", device.getProductType(), build),
                preferencesService.getFormat("tssBuildManifestForDeviceFormat", device.getHardwareModel(), build), true);
        // The item is marked pending before the fetch, so its answer is what ends the progress.
        startFetches(List.of(item), 2);
        signatureService.fetchManifest(item.getEcid(), device, buildManifest);
        // During the cooldown nothing is fetched or posted; the gate has just run, so the flag is
        // current.
        if (signatureService.onCooldown()) {
            // The empty list with the ECID goes through signatureFetched, which clears the busy
            // flag and pending entry so the progress bar does not wait for an answer that never
            // comes.
            tiny.postNotification(SignatureService.SIGNATURE_FETCHED, List.of(), item.getEcid());
        }
    }

    private void startFetches(List<DeviceModelItem> devices, int total) {
        // pending is reached from handler threads and the event thread, so every access holds its
        // lock.
        synchronized (pending) {
            devices.forEach(item -> pending.add(item.getEcid()));
        }
        progressCallback.loadStarted("Fetching SHSHs");
        // At least 1, so a total of 0 still gives the bar a usable maximum.
        progressCallback.setMax(Math.max(total, 1));
        // Busy flags change the tree, so they are set on the event thread.
        EventQueue.invokeLater(() -> devices.forEach(item -> setBusy(item.getEcid(), true)));
    }

    private void setBusy(long ecid, boolean busy) {
        DeviceModelItem item = treeItem(ecid);
        if (item != null) {
            item.setBusy(busy);
            // refresh lets the tree show the changed flag.
            deviceTreeModel.refresh(item);
        }
    }

    @EventQueueHandler
    @Handler(SignatureService.SIGNATURE_FETCHED)
    private void signatureFetched(List<TinySignature> signatures, long ecid) {
        // The table is updated first, even with an empty list.
        sigTableController.update(signatures);
        setBusy(ecid, false);
        boolean done;
        synchronized (pending) {
            // Completes only when this ECID was pending and was the last one; a duplicate or
            // unknown answer leaves the bar running. Example: two ECIDs pending, the first answer
            // leaves one, the second empties the set and ends the bar.
            done = pending.remove(ecid) && pending.isEmpty();
        }
        if (done) {
            progressCallback.loadComplete();
        }
    }

    @EventQueueHandler
    @Handler("banned")
    private void banned() {
        showMessage(this, "The signing server refused further requests for now. Wait a few minutes and try again.",
                "Signing server", JOptionPane.WARNING_MESSAGE);
    }

    // ---------------------------------------------------------------- Import SHSH

    protected void importShsh() {
        // A fresh chooser each time, allowing several files and showing .shsh and .plist.
        importChooser = new JFileChooser();
        importChooser.setMultiSelectionEnabled(true);
        importChooser.setFileFilter(new FileNameExtensionFilter("SHSH files", "shsh", "plist"));
        // The macOS sheet hands back the chooser as well, so it answers under its own name.
        showOpenDialog(importChooser, this, Platform.isMac() ? IMPORT_SHSH_SHEET : IMPORT_SHSH);
    }

    @Handler(IMPORT_SHSH)
    private void importShshChosen(int option) {
        // Uses the chooser kept by importShsh, as this answer carries only the option.
        importFiles(option, importChooser);
    }

    @Handler(IMPORT_SHSH_SHEET)
    private void importShshChosen(int option, JFileChooser chooser) {
        importFiles(option, chooser);
    }

    private void importFiles(int option, JFileChooser chooser) {
        // Anything but approve, such as cancel or closing the dialog, imports nothing.
        if (option != JFileChooser.APPROVE_OPTION) {
            return;
        }
        for (File file : chooser.getSelectedFiles()) {
            // A file may hold tickets of several devices, so they are grouped and each group is
            // stored under its own ECID.
            List<TinySignature> signatures = TinySignature.buildSignatures(file);
            // Stored per ECID, as the storage keeps them.
            signatures.stream().collect(Collectors.groupingBy(TinySignature::getEcid))
                    .forEach((ecid, sigs) -> signatureService.storeSignatures(sigs, ecid));
        }
    }

    // ---------------------------------------------------------------- Recovery

    protected void enterRecovery() {
        DeviceModelItem item = selectedItem();
        // Only a connected device is offered; its ECID is kept for the answer.
        if (item == null || !nativeDeviceService.isConnected(item.getEcid())) {
            return;
        }
        recoveryEcid = item.getEcid();
        // Cancel comes first and is preselected, so Enter Recovery is option index 1.
        Object[] options = {"Cancel", "Enter Recovery"};
        showOptionDialog(this, "Put " + item.getName() + " into recovery mode?", "Enter Recovery",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0], ENTER_RECOVERY);
    }

    @Handler(ENTER_RECOVERY)
    private void enterRecoveryChosen(int option, Object[] options) {
        INativeDevice device = nativeDeviceService.device(recoveryEcid);
        // Any other index, such as Cancel or a closed dialog, does nothing; the device must still
        // be a normal-mode IDevice when the answer comes.
        if (option == 1 && device instanceof IDevice) {
            log.info("Entering recovery {}", ((IDevice) device).enterRecovery());
        }
    }

    protected void exitRecovery() {
        DeviceModelItem item = selectedItem();
        // Offered only when the native device for the ECID is already a recovery device.
        if (item == null || !(nativeDeviceService.device(item.getEcid()) instanceof IRecoveryDevice)) {
            return;
        }
        recoveryEcid = item.getEcid();
        Object[] options = {"Cancel", "Exit Recovery"};
        showOptionDialog(this, "Take " + item.getName() + " out of recovery mode?", "Exit Recovery",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0], EXIT_RECOVERY);
    }

    @Handler(EXIT_RECOVERY)
    private void exitRecoveryChosen(int option, Object[] options) {
        INativeDevice device = nativeDeviceService.device(recoveryEcid);
        // Checked again at answer time, since the device may have changed mode while the dialog
        // was open.
        if (option == 1 && device instanceof IRecoveryDevice) {
            log.info("Exiting recovery {}", ((IRecoveryDevice) device).exitRecovery());
        }
    }

    // ---------------------------------------------------------------- Window

    private void saveBounds() {
        Rectangle b = getBounds();
        // Example: a window at 100,50 sized 800 by 600 is stored as 100,50,800,600.
        preferencesService.set(MAIN_FRAME_BOUNDS, b.x + "," + b.y + "," + b.width + "," + b.height);
    }

    private void initListeners() {
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Bounds are stored only on closing, not on each move or resize.
                saveBounds();
            }
        });

        // The tree also changes from handlers off the event thread (hideItem); the table's lists
        // must be touched on it.
        deviceTree.addTreeSelectionListener(e -> onEdt(() -> deviceSelected(selectedItem())));
        // A name edited or reset in the tree shows in the panels too.
        deviceTreeModel.addTreeModelListener(new TreeModelListener() {
            @Override
            public void treeNodesChanged(TreeModelEvent e) {
                // Only the panels are refilled here; the table filter follows selection changes,
                // not node changes.
                onEdt(() -> fillPanels(selectedItem()));
            }

            // Inserts and removes need no refresh, since the panels follow the selection.
            @Override
            public void treeNodesInserted(TreeModelEvent e) {
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
                // A reload of part of the tree refills the panels from whatever is selected
                // afterwards.
                onEdt(() -> fillPanels(selectedItem()));
            }
        });

        // Each copy button copies from its own panel and reports through statusLabel.
        copyProductButton.addMouseListener(new CopyOnPressMouseAdapter(statusLabel, productPanel));
        copyHardwareButton.addMouseListener(new CopyOnPressMouseAdapter(statusLabel, hardwarePanel));

        // The saved choice is applied before the listener is added, so restoring it does not write
        // the preference back.
        includeOtaCheckBox.setSelected(preferencesService.get(INCLUDE_OTA, false));
        includeOtaCheckBox.addActionListener(e -> preferencesService.set(INCLUDE_OTA, includeOtaCheckBox.isSelected()));
        saveShshButton.addActionListener(e -> saveShsh());

        sigTable.addMouseListener(new SigTableMouseAdapter(sigTable));
        searchEditor = new TextComponentMatcherEditor<>(searchField, new TinySignatureTableFilterator());
        // Must exist before appStartupComplete queues its table update.
        sigTableController = new SearchableSigTableController(sigTable);
        // Any change to the search text refilters the table at once.
        searchEditor.addMatcherEditorListener(e -> sigTableController.search());

        progressCallback = new ProgressBarTinyCallback(progressBar);
        // The service reports progress through the same callback startFetches uses.
        signatureService.setCallback(progressCallback);
    }

    /**
     * The table shows what both the selected device's ECID and the search text let through.
     */
    private class SearchableSigTableController extends SigTableController {
        SearchableSigTableController(TinyJTable table) {
            super(table);
        }

        /** Refused answers and files without tickets are not stored, so they get no row either. */
        @Override
        public synchronized void update(List<TinySignature> signatures) {
            // Invalid signatures are dropped before the base update; search then reapplies both
            // matchers to the new rows.
            super.update(signatures.stream().filter(TinySignature::isValid).collect(Collectors.toList()));
            search();
        }

        @Override
        public void filter(long ecid) {
            // ecidMatcher and filterList are inherited from SigTableController.
            ecidMatcher.setEcid(ecid);
            search();
        }

        @Override
        public void clear() {
            ecidMatcher.clear();
            search();
        }

        void search() {
            // Does nothing while filterList is null.
            if (filterList != null) {
                // Matchers.and lets a row through only when both the ECID matcher and the search
                // matcher accept it.
                filterList.setMatcher(Matchers.and(ecidMatcher, searchEditor.getMatcher()));
            }
        }
    }

    private void initMenu() {
        // Command on macOS and Control elsewhere, so Create Device... is Cmd+N or Ctrl+N.
        int shortcut = Platform.isMac() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK;
        JMenuBar menuBar = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        JMenuItem importItem = new JMenuItem("Import SHSH...");
        importItem.addActionListener(e -> importShsh());
        fileMenu.add(importItem);
        menuBar.add(fileMenu);

        JMenu deviceMenu = new JMenu("Device");
        JMenuItem createItem = new JMenuItem("Create Device...");
        createItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, shortcut));
        // Opens the dialog empty, with no device chosen.
        createItem.addActionListener(e -> showDeviceDialog(null, "", "", ""));
        deviceMenu.add(createItem);
        deviceMenu.addSeparator();
        JMenuItem editNameItem = new JMenuItem("Edit name");
        // Edit, reset, hide and fetch post the current selection path under the same notifications
        // the tree's mouse adapter uses.
        editNameItem.addActionListener(e -> tiny.postNotification(DeviceTreeMouseAdapter.EDIT_NAME_ITEM, deviceTree.getSelectionPath()));
        deviceMenu.add(editNameItem);
        JMenuItem resetItem = new JMenuItem("Reset name");
        resetItem.addActionListener(e -> tiny.postNotification(DeviceTreeMouseAdapter.RESET_ITEM, deviceTree.getSelectionPath()));
        deviceMenu.add(resetItem);
        JMenuItem hideItem = new JMenuItem("Hide");
        hideItem.addActionListener(e -> tiny.postNotification(DeviceTreeMouseAdapter.HIDE_ITEM, deviceTree.getSelectionPath()));
        deviceMenu.add(hideItem);
        JMenuItem showHiddenItem = new JMenuItem("Show hidden devices");
        // showHidden runs on its own thread so the event thread is not held up.
        showHiddenItem.addActionListener(e -> new Thread(deviceInfoService::showHidden).start());
        deviceMenu.add(showHiddenItem);
        deviceMenu.addSeparator();
        JMenuItem fetchItem = new JMenuItem("Fetch OTA");
        fetchItem.addActionListener(e -> tiny.postNotification(DeviceTreeMouseAdapter.FETCH_ITEM, deviceTree.getSelectionPath()));
        deviceMenu.add(fetchItem);
        deviceMenu.addSeparator();
        enterRecoveryItem = new JMenuItem("Enter Recovery");
        enterRecoveryItem.addActionListener(e -> enterRecovery());
        deviceMenu.add(enterRecoveryItem);
        exitRecoveryItem = new JMenuItem("Exit Recovery");
        exitRecoveryItem.addActionListener(e -> exitRecovery());
        deviceMenu.add(exitRecoveryItem);
        deviceMenu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                // Items are enabled afresh each time the menu opens, from the selection and the
                // device's state at that moment.
                DeviceModelItem item = selectedItem();
                boolean hasDevice = item != null;
                editNameItem.setEnabled(hasDevice);
                resetItem.setEnabled(hasDevice);
                hideItem.setEnabled(hasDevice);
                fetchItem.setEnabled(hasDevice);
                // hasDevice is tested first, so item is never dereferenced when nothing is
                // selected.
                enterRecoveryItem.setEnabled(hasDevice && nativeDeviceService.isConnected(item.getEcid()));
                // Exit Recovery is enabled only for a device currently in recovery mode.
                exitRecoveryItem.setEnabled(hasDevice && nativeDeviceService.device(item.getEcid()) instanceof IRecoveryDevice);
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        menuBar.add(deviceMenu);

        setJMenuBar(menuBar);
    }

    private void initComponents() {
        // The model is created before the tree that shows it and before initListeners subscribes
        // to it.
        deviceTreeModel = new DeviceTreeModel();
        deviceTree = new JTree(deviceTreeModel);
        deviceScrollPane = new JScrollPane();
        mainSplitPane = new JSplitPane();
        rightPanel = new JPanel();
        productPanel = new ShowNextJPanel();
        hardwarePanel = new ShowNextJPanel();
        copyProductButton = new JButton();
        copyHardwareButton = new JButton();
        statusLabel = new JLabel();
        searchField = new JTextField();
        sigScrollPane = new JScrollPane();
        sigTable = new TinyJTable();
        progressBar = new JProgressBar();
        includeOtaCheckBox = new JCheckBox();
        saveShshButton = new JButton();
        JPanel buttonBar = new JPanel();
        Spacer hSpacer1 = new Spacer();
        frameIcon = new ImageIcon(TinyApp.class.getResource("/images/umbrellaSplash.png"));

        //======== deviceTree ========
        DeviceTreeCellRenderer renderer = new DeviceTreeCellRenderer();
        // The editor gets the same renderer instance the tree draws with.
        deviceTree.setCellRenderer(renderer);
        deviceTree.setCellEditor(new DeviceTreeCellEditor(deviceTree, renderer));
        // Names can be edited in place, and the resulting node change refills the panels.
        deviceTree.setEditable(true);
        deviceTree.setRootVisible(false);
        // Groups open and close on a single click through the mouse adapter, so the tree's own
        // double-click toggle and root handles stay off.
        deviceTree.setShowsRootHandles(false);
        // A toggle click count of 0 turns off the tree's own click toggling.
        deviceTree.setToggleClickCount(0);
        deviceTree.addMouseListener(new DeviceTreeMouseAdapter(deviceTree));
        // The expansion listener is given the model, so expansion changes reach it.
        deviceTree.addTreeExpansionListener(new DeviceTreeExpansionListener(deviceTreeModel));
        deviceScrollPane.setViewportView(deviceTree);

        //======== mainSplitPane ========
        mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        mainSplitPane.setLeftComponent(deviceScrollPane);
        mainSplitPane.setRightComponent(rightPanel);
        setContentPane(mainSplitPane);

        //======== rightPanel ========
        {
            // Six rows in one column, top to bottom: product panel, hardware panel, status,
            // search, table and button bar.
            rightPanel.setLayout(new GridLayoutManager(6, 1, new Insets(6, 6, 6, 6), -1, -1));

            //---- productPanel ----
            buildValuePanel(productPanel, copyProductButton);
            // Row indexes match the order given to the layout; only the table row has WANT_GROW on
            // both axes, so it takes the spare space.
            rightPanel.add(productPanel, new GridConstraints(0, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));

            //---- hardwarePanel ----
            buildValuePanel(hardwarePanel, copyHardwareButton);
            rightPanel.add(hardwarePanel, new GridConstraints(1, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));

            //---- statusLabel ----
            // A fixed height, so the layout stays put when the copy message comes and goes.
            rightPanel.add(statusLabel, new GridConstraints(2, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                    null, new Dimension(0, 16), null));

            //---- searchField ----
            searchField.setToolTipText("Search by ECID, build, version or type");
            rightPanel.add(searchField, new GridConstraints(3, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));

            //---- sigTable ----
            sigScrollPane.setViewportView(sigTable);
            // The table is the only row that grows in height.
            rightPanel.add(sigScrollPane, new GridConstraints(4, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW,
                    null, null, null));

            //======== buttonBar ========
            {
                // Four columns: progress bar, spacer, checkbox and save button; the grow policies
                // of the first two push the last two to the right.
                buttonBar.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));

                //---- progressBar ----
                // Shown only while the progress callback is loading.
                progressBar.setVisible(false);
                buttonBar.add(progressBar, new GridConstraints(0, 0, 1, 1,
                        GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
                        null, null, null));
                buttonBar.add(hSpacer1, new GridConstraints(0, 1, 1, 1,
                        GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                        null, null, null));

                //---- includeOtaCheckBox ----
                includeOtaCheckBox.setText("Include OTA");
                buttonBar.add(includeOtaCheckBox, new GridConstraints(0, 2, 1, 1,
                        GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                        null, null, null));

                //---- saveShshButton ----
                saveShshButton.setText("Save SHSH");
                buttonBar.add(saveShshButton, new GridConstraints(0, 3, 1, 1,
                        GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                        null, null, null));
            }
            // The button bar is the last row and keeps a fixed height.
            rightPanel.add(buttonBar, new GridConstraints(5, 0, 1, 1,
                    GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                    GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                    null, null, null));
        }
        // Nothing is selected yet, so the panels start hidden.
        fillPanels(null);
    }

    /**
     * Label, value and copy button in one row; ShowNextJPanel takes the first two JLabels added
     * as its label and value.
     */
    private static void buildValuePanel(ShowNextJPanel panel, JButton copyButton) {
        // One row of three columns: label, value and copy button.
        panel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        JLabel label = new JLabel();
        label.setHorizontalAlignment(JLabel.RIGHT);
        // The label column is fixed at 110 pixels, so labels in both panels line up.
        panel.add(label, new GridConstraints(0, 0, 1, 1,
                GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                new Dimension(110, -1), new Dimension(110, -1), null));
        JLabel value = new JLabel();
        // No minimum width: a long value is cut short rather than pushing the button out of view.
        panel.add(value, new GridConstraints(0, 1, 1, 1,
                GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED,
                new Dimension(0, -1), null, null));
        copyButton.setText("Copy");
        // The button keeps its preferred size at the right edge.
        panel.add(copyButton, new GridConstraints(0, 2, 1, 1,
                GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED,
                null, null, null));
    }
}
