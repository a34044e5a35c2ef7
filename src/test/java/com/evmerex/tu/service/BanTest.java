package com.evmerex.tu.service;

import static com.evmerex.tu.service.StandInServer.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmerex.tu.shsh.TinySignature;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.evmerex.util.TinyCallbackAdapter;
import com.evmerex.util.plist.PList;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/** The signing server's temporary ban: a read timeout posts banned and fetches wait out the cooldown. */
class BanTest {

    @Test
    @SuppressWarnings("unchecked")
    void banThenCooldown() throws Exception {
        // one signing request a window is allowed; the next stalls past the client's read timeout
        StandInServer.start("--tss-limit", "1", "--tss-window", "600", "--stall", "12");
        PreferencesService.getInstance().set("cooldownPeriod", 3000L);
        PreferencesService.getInstance().set("tssFetchCooldown", 10);
        BlockingQueue<Object[]> banned = StandInServer.listen("banned");
        BlockingQueue<Object[]> fetched = StandInServer.listen(SignatureService.SIGNATURE_FETCHED);
        BlockingQueue<Object[]> counted = StandInServer.listen("countedOTA");
        SignatureService service = SignatureService.getInstance();
        AtomicInteger completed = new AtomicInteger();
        service.setCallback(new TinyCallbackAdapter() {
            public void loadComplete() { completed.incrementAndGet(); }
        });
        service.checkStorageDirectory();
        Device device = Device.getDeviceByProductType("iPhone10,6");

        service.fetchSigned(5005L, false, device);
        next(banned);
        // the Erase ticket came before the ban and is kept
        assertEquals(1, ((List<TinySignature>) next(fetched)[0]).size());
        assertTrue(service.onCooldown());

        // The count is taken before the call, so the next assertion shows that a fetch made during
        // the cooldown reports completion before it returns, and the poll shows it posts no
        // tickets.
        int before = completed.get();
        service.fetchSigned(5005L, false, device);
        assertEquals(before + 1, completed.get());
        assertNull(fetched.poll(1, TimeUnit.SECONDS));

        // Waits out the 3000 ms cooldownPeriod set above, after which onCooldown is expected to be
        // false.
        Thread.sleep(3000);
        PList info = new PList();
        info.set("DeviceName", "Test");
        info.set("UniqueChipID", 5005L);
        info.set("ProductType", "iPhone10,6");
        service.prefetchOTA(new DeviceModelItem(info), "countedOTA");
        assertEquals(2, next(counted)[1]);
        assertFalse(service.onCooldown());
    }
}
