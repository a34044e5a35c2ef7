package com.evmerex.tu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmerex.jna.idevice.IDevice;
import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.service.Device;
import com.evmerex.tu.service.DeviceConnectionHandler;
import com.evmerex.tu.service.DeviceInfoService;
import com.evmerex.tu.service.PreferencesService;
import com.evmerex.tu.service.SignatureService;
import com.evmerex.tu.service.StandInServer;
import com.evmerex.tu.service.TestTickets;
import com.evmerex.tu.shsh.TinySignature;
import com.evmerex.tu.ui.DeviceFormat;
import com.evmerex.tu.ui.DeviceTreeMouseAdapter;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.evmerex.util.FileUtil;
import com.evmerex.util.ManifestUtil;
import com.evmerex.util.plist.PList;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main window as TinyAppBuilder builds it on Linux, against the stand-in server. Needs a JVM
 * of its own (the services are singletons that read user.home and serverBase once) and a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TinyAppTest {
    private static final String PRODUCT_TYPE = "iPhone8,1";
    private static final long KNOWN_ECID = 0x1234ABCDL;
    private static final long CONNECTED_ECID = 0x5ABCDEF01L;
    private static final long CREATED_ECID = 1234567890123L;
    private static TinyApp app;

    @BeforeAll
    static void start() throws Exception {
        // Preferences, known devices and signatures all go under a fresh home.
        Path home = StandInServer.start();
        // A legacy ticket, imported at the first start only.
        FileUtil.writeFile(home.resolve("legacy/shsh/old.shsh").toFile(),
                ByteBuffer.wrap(TestTickets.ticketFile("n71ap", "16C50", ManifestUtil.Type.ERASE, CREATED_ECID)));
        // A file without a ticket beside it, which no start may list as a row.
        FileUtil.writeFile(home.resolve("legacy/shsh/junk.shsh").toFile(), ByteBuffer.wrap("not a ticket".getBytes()));
        // One device known from an earlier run: it must come up under History.
        DeviceInfoService.getInstance().register(TinyApp.createDeviceInfo(device(), "Known", KNOWN_ECID, ""));
        app = TinyAppBuilder.getInstance().buildTinyApp(com.evmerex.util.Platform.LINUX);
    }

    private static Device device() {
        return Device.getDeviceByProductType(PRODUCT_TYPE);
    }

    @Test
    @Order(1)
    void deviceEventMovesItemsBetweenConnectedAndHistory() throws Exception {
        assertEquals(List.of(KNOWN_ECID), await(() -> group("History").isEmpty() ? null : group("History")));

        PList info = TinyApp.createDeviceInfo(device(), "Plugged", CONNECTED_ECID, "");
        info.set("HostAttached", true);
        IDevice device = (IDevice) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IDevice.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getECID" -> CONNECTED_ECID;
                    case "getName" -> "Plugged";
                    case "getUDID" -> info.get("UniqueDeviceID").asString();
                    case "isWireless" -> false;
                    default -> null;
                });
        DeviceConnectionHandler handler = new DeviceConnectionHandler();
        handler.onDeviceConnected(device, info);
        await(() -> group("Connected").contains(CONNECTED_ECID));

        // Selecting it fills the hardware panel and narrows the table to its ECID.
        onEdt(() -> {
            app.deviceTree.setSelectionPath(app.deviceTreeModel.pathFor(app.deviceTreeModel.itemForEcid(CONNECTED_ECID)));
            return null;
        });
        assertTrue(app.hardwarePanel.isVisible());
        assertEquals("ECID 0x5ABCDEF01", onEdt(() -> app.hardwarePanel.currentLabel() + " " + app.hardwarePanel.currentText()));

        // Hidden, it leaves the tree; Show hidden devices puts it back under Connected.
        TinyNotification.getInstance().postNotification(DeviceTreeMouseAdapter.HIDE_ITEM, onEdt(app.deviceTree::getSelectionPath));
        await(() -> !group("Connected").contains(CONNECTED_ECID));
        DeviceInfoService.getInstance().showHidden();
        await(() -> group("Connected").contains(CONNECTED_ECID));

        handler.onDeviceDisconnected(device, info);
        await(() -> group("History").contains(CONNECTED_ECID) && !group("Connected").contains(CONNECTED_ECID));
    }

    @Test
    @Order(2)
    void dialogCloseCreatesDevice() throws Exception {
        // The table's Create Device... sends the ECID as decimal text.
        TinyNotification.getInstance().postNotification("createDeviceWithInfo", device(), "Made", String.valueOf(CREATED_ECID), null);
        await(() -> app.tinyDeviceDialog != null && app.tinyDeviceDialog.isVisible());
        TinyDeviceDialog dialog = app.tinyDeviceDialog;
        // The combo's format reads back what it writes, and text without a space is no device.
        DeviceFormat format = new DeviceFormat();
        assertEquals(device(), format.parseObject(format.format(device())));
        assertNull(format.parseObject("iPhone", new ParsePosition(0)));
        // Enter in an emptied name field validates: the dialog stays with its message, which is
        // blanked later on the event thread.
        List<Boolean> blankedOnEdt = new CopyOnWriteArrayList<>();
        onEdt(() -> {
            dialog.getStatusLbl().addPropertyChangeListener("text", e -> blankedOnEdt.add("".equals(e.getNewValue()) && EventQueue.isDispatchThread()));
            dialog.getNameTf().setText("");
            dialog.getNameTf().dispatchEvent(new KeyEvent(dialog.getNameTf(), KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            return null;
        });
        assertEquals("Enter a valid name", onEdt(() -> dialog.isVisible() ? dialog.getStatusLbl().getText() : null));
        assertEquals(List.of(false, true), await(() -> blankedOnEdt.size() < 2 ? null : blankedOnEdt));
        onEdt(() -> {
            dialog.getNameTf().setText("Made");
            dialog.getLeftButton().doClick();
            return null;
        });
        await(() -> group("History").contains(CREATED_ECID));

        PList made = DeviceInfoService.getInstance().lookup(CREATED_ECID);
        assertEquals(PRODUCT_TYPE, made.get("ProductType").asString());
        assertEquals(device().getChipId(), made.get("ChipID").asInt());
        assertTrue(made.get("UniqueDeviceID").asString().startsWith("FFFFFFFF"));
        File stored = new File(PreferencesService.getInstance().getString("knownDevicesPathFormat"), CREATED_ECID + ".plist");
        assertEquals("Made", new PList(stored).get("DeviceName").asString());
    }

    @Test
    @Order(3)
    void fetchResultFillsTable() throws Exception {
        onEdt(() -> {
            app.deviceTree.setSelectionPath(app.deviceTreeModel.pathFor(app.deviceTreeModel.itemForEcid(CREATED_ECID)));
            app.saveShshButton.doClick();
            return null;
        });
        // The legacy Erase ticket is the one row before the fetch.
        assertTrue(await(() -> app.sigTable.getRowCount() > 1));
        assertTrue(await(() -> !app.deviceTreeModel.itemForEcid(CREATED_ECID).isBusy()));
    }

    @Test
    @Order(4)
    void tableFiltersByEcidAndText() throws Exception {
        int shown = onEdt(() -> app.sigTable.getRowCount());
        // Another device shows none of these; a group shows every one again, and no row of a file without a ticket.
        assertEquals(0, (int) onEdt(() -> {
            app.deviceTree.setSelectionPath(app.deviceTreeModel.pathFor(app.deviceTreeModel.itemForEcid(KNOWN_ECID)));
            return app.sigTable.getRowCount();
        }));
        assertEquals(shown, (int) onEdt(() -> {
            app.deviceTree.setSelectionPath(app.deviceTree.getPathForRow(0));
            return app.sigTable.getRowCount();
        }));
        // A file without tickets, here a device's info, imports no rows.
        File info = new File(PreferencesService.getInstance().getString("knownDevicesPathFormat"), CREATED_ECID + ".plist");
        SignatureService.getInstance().storeSignatures(TinySignature.buildSignatures(info), CREATED_ECID);
        assertEquals(shown, (int) onEdt(() -> app.sigTable.getRowCount()));
        // The search text narrows further: the ECID in decimal matches, other text does not.
        assertEquals(shown, (int) onEdt(() -> {
            app.searchField.setText(String.valueOf(CREATED_ECID));
            return app.sigTable.getRowCount();
        }));
        assertEquals(0, (int) onEdt(() -> {
            app.searchField.setText("no such build");
            return app.sigTable.getRowCount();
        }));
        onEdt(() -> {
            app.searchField.setText("");
            return null;
        });
    }

    @Test
    @Order(5)
    void knownDeviceKeptUntilConverted() throws Exception {
        // A file named by UDID whose ECID-named copy cannot be written (a folder is in its place) stays.
        File known = new File(PreferencesService.getInstance().getString("knownDevicesPathFormat"));
        String udid = "0123456789ABCDEF0123456789ABCDEF01234567";
        File byUdid = new File(known, udid + ".plist");
        FileUtil.writeFile(byUdid, TinyApp.createDeviceInfo(device(), "Old", 77, udid).toZXML());
        File byEcid = new File(known, "77.plist");
        assertTrue(byEcid.mkdir());
        DeviceInfoService.getInstance().loadLegacyDirectory();
        assertTrue(byUdid.isFile());
        assertTrue(byEcid.delete() && byUdid.delete());
    }

    @Test
    @Order(6)
    void boundsSavedAndRestored() throws Exception {
        onEdt(() -> {
            app.setBounds(new Rectangle(40, 50, 700, 400));
            WindowEvent closing = new WindowEvent(app, WindowEvent.WINDOW_CLOSING);
            // The listeners only: the frame's own close would end the test run.
            for (WindowListener listener : app.getWindowListeners()) {
                listener.windowClosing(closing);
            }
            return null;
        });
        assertEquals("40,50,700,400", PreferencesService.getInstance().getString(TinyApp.MAIN_FRAME_BOUNDS));
        // A restart: only the new window's start runs.
        TinyNotification.getInstance().removeNotification("com.evmerex.tu.TinyApp.appStartupComplete([])", "appStartupComplete");
        TinyApp again = TinyAppBuilder.getInstance().buildTinyApp(com.evmerex.util.Platform.LINUX);
        assertEquals(new Rectangle(40, 50, 700, 400), onEdt(again::getBounds));
        // The restart lists the stored tickets without importing the legacy folder over them.
        await(() -> onEdtQuiet(() -> again.sigTable.getRowCount() > 0));
        File stored = new File(PreferencesService.getInstance().getFormat("shshFileFormat", String.valueOf(CREATED_ECID)));
        assertTrue(new PList(stored).contains("16C50", "Update"));
        onEdt(() -> {
            again.dispose();
            return null;
        });
    }

    /** The ECIDs under the group whose name starts with the given text. */
    private static List<Long> group(String name) {
        return onEdtQuiet(() -> {
            List<Long> ecids = new ArrayList<>();
            DefaultMutableTreeNode root = app.deviceTreeModel.getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                DefaultMutableTreeNode group = (DefaultMutableTreeNode) root.getChildAt(i);
                if (String.valueOf(group.getUserObject()).startsWith(name)) {
                    for (int j = 0; j < group.getChildCount(); j++) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode) group.getChildAt(j);
                        ecids.add(((DeviceModelItem) node.getUserObject()).getEcid());
                    }
                }
            }
            return ecids;
        });
    }

    private static <T> T onEdt(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    private static <T> T onEdtQuiet(Callable<T> callable) {
        try {
            return onEdt(callable);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Polls until the value is neither null nor false, for at most 30 seconds. */
    private static <T> T await(Supplier<T> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        T value = condition.get();
        while ((value == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            value = condition.get();
        }
        assertTrue(value != null && !Boolean.FALSE.equals(value), "timed out");
        return value;
    }
}
