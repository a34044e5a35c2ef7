/*
 * Keeps a directory of stored SHSH signature files and fetches new signatures by posting requests
 * built from build manifests to the TSS_BASE endpoint. A single shared instance owns two
 * executors: a one-thread executor for fetches and a two-thread executor for prefetch counting.
 * One ReentrantLock keeps the methods that scan or rewrite the storage directory from running at
 * the same time. checkStorageDirectory must run first because it sets storageChecked, which
 * loadStoredSignatures and every public fetch or prefetch method require. Fetched TinySignature
 * lists are posted as SIGNATURE_FETCHED notifications and merged into per-ECID files by
 * exportSignatures, and a SocketTimeoutException starts a cooldown that turns later fetch calls
 * away.
 */
package com.evmerex.tu.service;

import com.evmerex.notification.TinyNotification;
import com.evmerex.tu.BaseUtil;
import com.evmerex.tu.shsh.TinySignature;
import com.evmerex.tu.ui.model.DeviceModelItem;
import com.evmerex.util.ConsoleTinyCallback;
import com.evmerex.util.FileUtil;
import com.evmerex.util.ManifestUtil;
import com.evmerex.util.StringUtil;
import com.evmerex.util.TinyCallback;
import com.evmerex.util.TinyHttp;
import com.evmerex.util.plist.DictionaryElement;
import com.evmerex.util.plist.PElement;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.SerializationMode;
import com.evmerex.util.plist.SynchronizedPList;

import java.io.File;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

public class SignatureService extends BaseUtil {

  /**
   * Notification name posted with a list of signatures and the ECID they were fetched for; an
   * empty list is posted when every build was skipped.
   */
  public static final String SIGNATURE_FETCHED = "signatureFetched";
  public static final String SIGNATURE_FETCHED_STARTUP = "signatureFetchedStartup";
  /**
   * Eager singleton, so the constructor, and with it the creation of both storage directories,
   * runs when the class is first loaded.
   */
  private static final SignatureService instance = new SignatureService();

  public static SignatureService getInstance() {
    return instance;
  }

  /**
   * A single thread runs queued fetches one after another in submission order, and each one sleeps
   * tssFetchCooldown between its requests to TSS_BASE.
   */
  private ThreadPoolExecutor tssExecutor;
  /**
   * Two threads run the prefetch counting jobs, which read manifests and stored files but post no
   * signature requests.
   */
  private ThreadPoolExecutor prepareExecutor;
  private TinyNotification tinyNotification = TinyNotification.getInstance();

  private PreferencesService prefs = PreferencesService.getInstance();
  private AppleWebService aws = AppleWebService.getInstance();
  private CacheFileService cacheFileService = CacheFileService.getInstance();

  private static final String POST = "POST";

  private static final String TSS_SIGNED_FORMAT = "tssSignedFormat";
  private static final String TSS_BUILD_MANIFEST_FOR_DEVICE_FORMAT = "tssBuildManifestForDeviceFormat";

  private static final String AP_ECID = "ApECID";

  private static final String FIRMWARES = "firmwares";
  private static final String SHSH = ".shsh";

  private static final String COOLDOWN_PERIOD = "cooldownPeriod";
  private static final String TSS_FETCH_COOLDOWN = "tssFetchCooldown";


  private static final String BUILD = "build";

  /**
   * Read once when the singleton is built, so a later change to the "tssBase" preference has no
   * effect until restart.
   */
  private String TSS_BASE = prefs.getString("tssBase");

  private ManifestUtil manifestUtil = ManifestUtil.getInstance();

  private TinyCallback callback = new ConsoleTinyCallback();

  /**
   * Shared by checkStorageDirectory, processLegacy, loadStoredSignatures and exportSignatures, so
   * a directory scan never overlaps a file rewrite.
   */
  private ReentrantLock lock = new ReentrantLock();

  /**
   * Set in the finally block of checkStorageDirectory, so it becomes true even when that method
   * returned early or threw.
   */
  private boolean storageChecked = false;

  /**
   * Milliseconds slept after each signature request that produced a result; defaults to 750.
   */
  private final int tssFetchCooldown = prefs.get(TSS_FETCH_COOLDOWN, 750);
  /**
   * Length of the cooldown in milliseconds, 60000 (one minute) by default.
   */
  private long cooldownPeriod = prefs.get(COOLDOWN_PERIOD, 60000L);
  /**
   * -1 means no cooldown; any other value is the time in milliseconds when a fetch last timed out.
   * It is volatile because the executor thread writes it and caller threads read it.
   */
  private volatile long cooldown = -1;

  private SignatureService() {
    // newFixedThreadPool is cast to ThreadPoolExecutor only so that the keep-alive time can be
    // set.
    tssExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    prepareExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
    tssExecutor.setKeepAliveTime(20, TimeUnit.SECONDS);
    prepareExecutor.setKeepAliveTime(20, TimeUnit.SECONDS);

    // A directory that cannot be created is only logged, and construction carries on.
    File storageDirectory = new File(prefs.getString("shshPathFormat"));
    if (!storageDirectory.exists() && !storageDirectory.mkdirs()) {
      log.error("Unable to create shsh storage directory!");
    }
    File bmStorage = new File(prefs.getString("buildManifestPathFormat"));
    if (!bmStorage.exists() && !bmStorage.mkdirs()) {
      log.error("Unable to create manifest storage directory!");
    }
  }


  /**
   * Converts loose single-signature files in the SHSH directory into per-ECID files in three
   * passes: parse, key by ECID/build/behavior, then write and merge. The flag is checked before
   * taking the lock, so once a run has finished, later calls return at once.
   */
  public void checkStorageDirectory() {
    if (storageChecked) {
      return;
    }
    lock.lock();
    log.info("Checking storage directory");

    this.callback.loadStarted("Checking storage ");
    try {
      File nstorageDirectory = new File(prefs.getString("shshPathFormat"));
      if (!nstorageDirectory.exists()) {
        return;
      }
      // Only plain files at the top level are read; subdirectories are ignored.
      File[] shshs = nstorageDirectory.listFiles((f) -> f.isDirectory() == false);

      // A null result from listFiles, or an empty directory, ends the scan here, and the finally
      // block still marks storage as checked.
      if (ArrayUtils.isEmpty(shshs)) {
        return;
      }
      this.callback.setMax(shshs.length);
      // Runs on several threads, so the callback must accept concurrent updates. A file recognised
      // as a single signature is kept with its ECID and deleted once that ECID's merged file is
      // written. Any other file maps to null and is kept.
      Map<File, Long> converted = new ConcurrentHashMap<>();
      List<TinySignature> signatures = Arrays.asList(shshs).parallelStream().map((file) -> {
        PList plist = new PList(file);
        this.callback.update(1);

        // A plist holding "@ServerVersion", or a RestoreKernelCache entry with a Blob, is treated
        // as one signature. Anything else, such as an already merged per-ECID file, maps to null.
        if (plist.contains("@ServerVersion")) {
          TinySignature signature = TinySignature.buildSignature(plist);
          converted.put(file, signature.getEcid());
          return signature;
        }
        if (plist.contains("RestoreKernelCache","Blob")) {
          TinySignature signature = TinySignature.buildSignature(plist);
          converted.put(file, signature.getEcid());
          return signature;
        }
        return null;

      }).collect(Collectors.toList());

      this.callback.loadComplete();

      this.callback.loadStarted("Consolidating");
      this.callback.setMax(signatures.size());

      // A synchronized PList is needed because the parallel forEach below sets keys from several
      // threads.
      PList legacy = new SynchronizedPList();
      signatures.parallelStream().forEach((signature) -> {
        this.callback.update(1);

        if (signature == null) {
          return;
        }

        // The slash-separated key nests the hash under ECID, then build, then behavior. For
        // example, "42/B1/Erase" ends up inside top-level entry "42", so each top-level entry of
        // legacy is one ECID and becomes the file 42.shsh.
        String key = signature.getEcid() + "/" + signature.getDeviceFirmware().getBuild() + "/" + signature.getDeviceFirmware().getBehavior();
        // A signature whose build and behavior were not recognised goes under ECID/Unknown[]. For
        // example, "42/Unknown or Beta/Unknown" becomes "42/Unknown[]".
        if (key.endsWith("Unknown or Beta/Unknown")) {
          key = signature.getEcid() + "/Unknown[]";
        }
        // Two signatures with the same key overwrite each other, and because the stream is
        // parallel, which one survives is not fixed.
        legacy.set(key, signature.getHash().get());

      });
      this.callback.loadComplete();

      this.callback.loadStarted("Merging");
      this.callback.setMax(legacy.size());

      // An existing file of the same ECID is merged with the rebuilt hashes rather than replaced,
      // unless it is itself one of the single signatures.
      legacy.entries().forEach((entry) -> {
        // The file is named after the ECID, which is the top-level key.
        File newFile = new File(nstorageDirectory, entry.getKey().asString() + SHSH);
        PList nplist = null;
        if (newFile.exists() && !converted.containsKey(newFile)) {
          nplist = new PList(newFile);
          PList oplist = new PList(entry.getValue());
          nplist.merge(oplist, true);
        } else {
          // There is no existing merged file, or the file of that name is itself one of the single
          // signatures just read, so the rebuilt hashes alone are written.
          nplist = new PList(entry.getValue());
        }
        try {
          FileUtil.writeFile(newFile, nplist.toZXML());
          // Runs only after a successful write. Every single-signature file recorded with this
          // ECID, apart from the file just written, is deleted; for example, writing 42.shsh
          // removes a.shsh and b.shsh if both held ECID 42. If the write fails, the source files
          // stay.
          converted.forEach((file, ecid) -> {
            if (!file.equals(newFile) && newFile.getName().equals(ecid + SHSH)) {
              file.delete();
            }
          });
        } catch (Exception ee) {
          log.error("Error writing legacy SHSHs {}", StringUtil.getStackTrace(ee));
        }
        this.callback.update(1);
      });

      this.callback.loadComplete();
    } finally {
      // Marking the check done even on failure stops the scan from rerunning on every later call.
      storageChecked = true;
      log.info("Finished Checking storage directory");
      lock.unlock();
    }
  }

  /**
   * Imports .shsh files from the old storage path, or from .shsh under the home directory, into
   * the current SHSH directory. It does nothing unless the storage check has already run, and it
   * records the imported directory under the "legacyProcessed" preference.
   */
  public void processLegacy() {
    if (!storageChecked) {
      return;
    }
    lock.lock();
    try {
      File storageDirectory = new File(prefs.getString("oldStoragePathFormat"));
      if (!storageDirectory.exists()) {
        storageDirectory = new File(FileUtil.findHome(), ".shsh");
        if (!storageDirectory.exists()) {
          return;
        }
      }
      File[] files = storageDirectory.listFiles((dir, name) -> name.endsWith(SHSH));
      int count = files.length;
      AtomicInteger current = new AtomicInteger(0);
      this.callback.loadStarted("Processing legacy SHSH format...");
      this.callback.setMax(count);
      List<TinySignature> signatures = Arrays.asList(files).parallelStream().map((file) -> {
        // The thread that takes the last counter value completes the progress callback, and it may
        // do so before that file has been parsed.
        int _current = current.incrementAndGet();
        this.callback.set(_current);
        if (_current == count) {
          this.callback.loadComplete();
        }
        return TinySignature.buildSignature(file);
      }).collect(Collectors.toList());

      PList legacy = new SynchronizedPList();
      signatures.parallelStream().forEach((signature) -> {
        // Same nested ECID/build/behavior key as in checkStorageDirectory, but without the rewrite
        // of unknown builds. Unlike that method, nothing is merged with an existing file of the
        // same name.
        String key = signature.getEcid() + "/" + signature.getDeviceFirmware().getBuild() + "/" + signature.getDeviceFirmware().getBehavior();
        legacy.set(key, signature.getHash().get());
      });
      File nstorageDirectory = new File(prefs.getString("shshPathFormat"));
      legacy.entries().forEach((entry) -> {
        File newFile = new File(nstorageDirectory, entry.getKey().asString() + SHSH);
        // Each top-level entry is an ECID dictionary, so the cast holds for keys built as above.
        PList nplist = new PList((DictionaryElement) entry.getValue());
        try {
          FileUtil.writeFile(newFile, nplist.toZXML());
        } catch (Exception ee) {
          log.error("Error writing legacy SHSHs {}", StringUtil.getStackTrace(ee));
        }
      });

      prefs.set("legacyProcessed", storageDirectory.getAbsolutePath());
    } finally {
      lock.unlock();
    }
  }

  /**
   * Jobs already queued read this field when they run, so they report to the new callback.
   */
  public void setCallback(TinyCallback callback) {
    this.callback = callback;
  }


  /**
   * Throws unless the storage check has run. Each .shsh file may yield several signatures through
   * buildSignatures, and these are flattened into one list. Any exception is logged and an empty
   * list is returned.
   */
  public List<TinySignature> loadStoredSignatures() {
    if (!storageChecked) {
      throw new RuntimeException("Check storage first");
    }
    log.info("Loading stored signatures");
    lock.lock();
    try {
      File storageDirectory = new File(prefs.getString("shshPathFormat"));
      File[] files = storageDirectory.listFiles((dir, name) -> name.endsWith(SHSH));
      int count = files.length;
      AtomicInteger current = new AtomicInteger(0);
      this.callback.loadStarted("Loading SHSHs...");
      this.callback.setMax(count);
      // The list is built before the finally block runs, so loadComplete can fire twice: once from
      // the last mapped file and once in finally.
      return Arrays.asList(files).parallelStream().map((file) -> {
        int _current = current.incrementAndGet();
        this.callback.set(_current);
        if (_current == count) {
          this.callback.loadComplete();
        }
        return TinySignature.buildSignatures(file);
      }).flatMap(Collection::stream).collect(Collectors.toList());
    } catch (Exception e) {
      log.error("Unable to load stored signatures {}", StringUtil.getStackTrace(e));
    } finally {
      this.callback.loadComplete();
      lock.unlock();
      log.info("Finished Loading stored signatures");
    }
    return Collections.emptyList();
  }


  /**
   * Listeners receive the signatures before exportSignatures writes them, so a listener that reads
   * the file straight away may not see them yet.
   */
  public void storeSignatures(List<TinySignature> signatures, long ecid) {
    tinyNotification.postNotification(SIGNATURE_FETCHED, signatures, ecid);
    exportSignatures(signatures);

  }

  /**
   * Reports only whether a cooldown was started. Its expiry is cleared only by checkCooldown, so
   * this can stay true after the period has passed until the next fetch call.
   */
  public boolean onCooldown() {
    return cooldown > -1;
  }


  /**
   * When on cooldown, the call only completes the progress callback; no job is queued and no
   * SIGNATURE_FETCHED notification is posted.
   */
  public void fetchSigned(long ecid, boolean fetchOTA, Device device) {
    if (checkCooldown()) {
      tssExecutor.execute(() -> doFetchSigned(ecid, fetchOTA, device));
    } else {
      this.callback.loadComplete();
    }
  }

  public void fetchOTA(long ecid, Device device) {
    if (checkCooldown()) {
      tssExecutor.execute(() -> doFetchOTA(ecid, device));
    } else {
      this.callback.loadComplete();
    }
  }

  /**
   * Fetches Erase, Update and OTA signatures for a caller-supplied build manifest, with no check
   * for hashes already stored.
   */
  public void fetchManifest(long ecid, Device device, PList buildManifest) {
    if (checkCooldown()) {
      tssExecutor.execute(() -> doFetchWithManifest(ecid, device, buildManifest));
    } else {
      this.callback.loadComplete();
    }
  }

  /**
   * Counts the requests a later fetchSigned would make and posts that count, with the device list
   * and fetchOTA, to the notification name passed in tinyCallback.
   */
  public void prefetchSigned(DeviceModelItem device, boolean fetchOTA, String tinyCallback) {
    if (checkCooldown()) {
      prepareExecutor.execute(() -> doPrefetchSigned(device, fetchOTA, tinyCallback));
    } else {
      this.callback.loadComplete();
    }
  }

  public void prefetchSigned(List<DeviceModelItem> devices, boolean fetchOTA, String tinyCallback) {
    if (checkCooldown()) {
      prepareExecutor.execute(() -> doPrefetchSigned(devices, fetchOTA, tinyCallback));
    } else {
      this.callback.loadComplete();
    }
  }

  public void prefetchOTA(DeviceModelItem device, String tinyCallback) {
    if (checkCooldown()) {
      prepareExecutor.execute(() -> doPrefetchOTA(device, tinyCallback));
    } else {
      this.callback.loadComplete();
    }
  }

  public void prefetchOTA(List<DeviceModelItem> devices, String tinyCallback) {
    if (checkCooldown()) {
      prepareExecutor.execute(() -> doPrefetchOTA(devices, tinyCallback));
    } else {
      this.callback.loadComplete();
    }
  }

  /**
   * Throws if the storage check has not run. For example, with cooldown = 1,000,000 and
   * cooldownPeriod = 60,000, calls before 1,060,000 return false; the first call at or after that
   * time clears the cooldown and returns true.
   */
  private boolean checkCooldown() {
    if (!storageChecked) {
      throw new RuntimeException("Check storage first");
    }
    if (cooldown == -1) {
      return true;
    }
    if (System.currentTimeMillis() >= cooldown + cooldownPeriod) {
      cooldown = -1;
      return true;
    }
    return false;
  }

  /**
   * For each firmware build signed for the device's product type, adds the number of every restore
   * behavior in that build's manifest whenever the stored file lacks any one of them. For example,
   * two builds each with Erase and Update, one of them fully stored, give 2; with fetchOTA and
   * three OTA manifests, the result is 5.
   */
  private void doPrefetchSigned(DeviceModelItem device, boolean fetchOTA, String tinyCallback) {
    log.info("Prefetching for {}", device.getEcid());
    this.callback.loadStarted("Preparing...");
    this.callback.setMax(1);

    String model = device.getDevice().getHardwareModel();
    String url = prefs.getFormat(TSS_SIGNED_FORMAT, model);
    PList map = new PList(url);
    int result = 0;

    if (map.contains(device.getProductType(), FIRMWARES)) {

      List<PElement<?>> firmwares = map.get(device.getProductType(), FIRMWARES).get();

      for (PElement<?> firmware : firmwares) {
        String build = firmware.get(BUILD).get();
        url = prefs.getFormat(TSS_BUILD_MANIFEST_FOR_DEVICE_FORMAT, model, build);
        // The build manifest is read through the cache service, keyed by a file name made from
        // product type and build, with url as the source.
        PList requestManifest = cacheFileService.readCached(prefs.getFormat("buildManifestIPSWFileFormat", device.getProductType(), build), url, true);
        List<PElement<?>> availableBehaviors = requestManifest.find("RestoreBehavior").stream().collect(Collectors.toList());

        if (!allHashesExist(device.getEcid(), device.getDevice(), build)) {
          result += availableBehaviors.size();
        }

      }

      if (fetchOTA) {
        List<PList> otaManifests = aws.findDeviceAllOTA(device.getDevice());
        result += otaManifests.size();
      }

    }
    this.callback.update(1);
    this.callback.loadComplete();
    tinyNotification.postNotification(tinyCallback, Collections.singletonList(device), fetchOTA, result);
  }

  /**
   * Unlike the single-device version, each behavior is counted only when its own hash is missing.
   * For the example above, a build that has Erase but lacks Update adds 1 here instead of 2.
   */
  private void doPrefetchSigned(List<DeviceModelItem> devices, boolean fetchOTA, String tinyCallback) {
    log.info("Prefetching {}", devices.size());
    this.callback.loadStarted("Preparing...");
    this.callback.setMax(devices.size());
    // The counter is atomic because devices are counted on parallel threads.
    AtomicInteger result = new AtomicInteger(0);
    // Counted down once per device; the await below waits for all of them before the total is
    // posted.
    CountDownLatch latch = new CountDownLatch(devices.size());

    devices.parallelStream().forEach((device) -> {
      String model = device.getDevice().getHardwareModel();
      String url = prefs.getFormat(TSS_SIGNED_FORMAT, model);
      PList map = new PList(url);
      if (map.contains(device.getProductType(), FIRMWARES)) {

        List<PElement<?>> firmwares = map.get(device.getProductType(), FIRMWARES).get();

        for (PElement<?> firmware : firmwares) {
          String build = firmware.get(BUILD).get();
          url = prefs.getFormat(TSS_BUILD_MANIFEST_FOR_DEVICE_FORMAT, model, build);
          PList requestManifest = cacheFileService.readCached(prefs.getFormat("buildManifestIPSWFileFormat", device.getProductType(), build), url, true);
          List<PElement<?>> availableBehaviors = requestManifest.find("RestoreBehavior").stream()
              .collect(Collectors.toList());

          availableBehaviors.stream().filter((behavior) -> !specificHashExists(device.getEcid(), build, (String) behavior.get()))
              .forEach((behavior) -> {
                result.incrementAndGet();
                log.info("{} adds {} -> {}", device.getEcid(), 1, result);
              });

        }
      }
      if (fetchOTA) {
        List<PList> otaManifests = aws.findDeviceAllOTA(device.getDevice());
        result.getAndAdd(otaManifests.size());
      }
      latch.countDown();
      this.callback.update(1);
    });

    try {
      latch.await();
    } catch (InterruptedException e) {
      log.error("Unable to prefetch {}", StringUtil.getStackTrace(e));
    }

    this.callback.loadComplete();
    tinyNotification.postNotification(tinyCallback, devices, fetchOTA, result.get());
  }

  /**
   * The count is the number of OTA manifests found for the device, posted with a one-element
   * device list.
   */
  private void doPrefetchOTA(DeviceModelItem device, String tinyCallback) {
    int total = 0;
    log.info("Prefetching for {}", device.getEcid());
    this.callback.loadStarted("Preparing...");
    this.callback.setMax(1);
    List<PList> otaManifests = aws.findDeviceAllOTA(device.getDevice());
    this.callback.update(1);
    total += otaManifests.size();
    this.callback.loadComplete();
    tinyNotification.postNotification(tinyCallback, Collections.singletonList(device), total);
  }

  /**
   * Sums the OTA manifest counts of all devices on parallel threads and posts the total once every
   * device has counted down the latch.
   */
  private void doPrefetchOTA(List<DeviceModelItem> devices, String tinyCallback) {
    log.info("Prefetching {}", devices.size());
    this.callback.loadStarted("Preparing...");
    this.callback.setMax(devices.size());
    AtomicInteger total = new AtomicInteger(0);
    CountDownLatch latch = new CountDownLatch(devices.size());
    devices.parallelStream().forEach((device) -> {
      List<PList> otaManifests = aws.findDeviceAllOTA(device.getDevice());
      this.callback.update(1);
      total.getAndAdd(otaManifests.size());
      log.info("Adding {}. Now total is {}", otaManifests.size(), total);
      latch.countDown();
    });

    try {
      latch.await();
    } catch (InterruptedException e) {
      log.error("Unable to prefetch OTA {}", StringUtil.getStackTrace(e));
    }

    this.callback.loadComplete();
    tinyNotification.postNotification(tinyCallback, devices, total.get());
  }

  /**
   * True only when the stored SHSH file of the ECID holds a hash for every restore
   * behavior listed in the build manifest of the given build.
   */
  private boolean allHashesExist(long ecid, Device device, String build) {
    File base = new File(prefs.getString("shshPathFormat"), ecid + SHSH);
    if (base.exists()) {
      PList hash = new PList(base);
      String url = prefs.getFormat(TSS_BUILD_MANIFEST_FOR_DEVICE_FORMAT, device.getHardwareModel(),
          build);
      PList requestManifest = cacheFileService.readCached(prefs.getFormat("buildManifestIPSWFileFormat",
          device.getProductType(), build), url, true);
      List<PElement<?>> availableBehaviors = requestManifest.find("RestoreBehavior").stream()
          .collect(Collectors.toList());
      boolean hashExists = true;
      for (PElement<?> behavior : availableBehaviors) {
        // Stored hashes are laid out as build, then behavior, inside the ECID file. With behaviors
        // [Erase, Update] and only Erase stored, the result is false. An empty behavior list
        // leaves the value true even when the build is absent.
        hashExists &= hash.contains(build) && hash.contains(build, (String) behavior.get());
      }
      return hashExists;
    }
    return false;
  }

  /**
   * Reads the ECID file again on every call, so the prefetch calls this once per behavior.
   */
  private boolean specificHashExists(long ecid, String build, String behavior) {
    File base = new File(prefs.getString("shshPathFormat"), ecid + SHSH);
    if (base.exists()) {
      PList hash = new PList(base);
      return hash.contains(build) && hash.contains(build, behavior);
    }
    return false;
  }

  /**
   * Requests signatures for each signed build that is not already complete. OTA signatures are
   * fetched only when at least one build returned a signature. When every build is skipped, an
   * empty list is posted and nothing is exported.
   */
  private void doFetchSigned(long ecid, boolean fetchOTA, Device device) {
    String model = device.getHardwareModel();
    String url = prefs.getFormat(TSS_SIGNED_FORMAT, model);

    PList map = new PList(url);
    List<TinySignature> results = new ArrayList<>();

    if (map.contains(device.getProductType(), FIRMWARES)) {

      List<PElement<?>> firmwares = map.get(device.getProductType(), FIRMWARES).get();

      for (PElement<?> firmware : firmwares) {
        String build = firmware.get(BUILD).get();

        // WHEN ALL HASHES ARE FULLY COMPLETE, SKIP
        if (allHashesExist(ecid, device, build)) {
          log.info("Skipping {}/{}/{} - SHSHs exist", ecid, device.getHardwareModel(), build);
          continue;
        }

        url = prefs.getFormat(TSS_BUILD_MANIFEST_FOR_DEVICE_FORMAT, model, build);
        PList requestManifest = cacheFileService.readCached(prefs.getFormat("buildManifestIPSWFileFormat",
            device.getProductType(), build), url, true);
        // Errors are caught inside _doFetchWithManifest, so one failing build adds only the
        // signatures it got and the loop moves on to the next build.
        results.addAll(_doFetchWithManifest(ecid, device, requestManifest));
      }

    } else {
      log.info("No Firmwares signed for {} {} {}", ecid, model, device.getProductType());
    }
    if (results.size() == 0) {
      log.info("Skipped All");
      tinyNotification.postNotification(SIGNATURE_FETCHED, Collections.emptyList(), ecid);
    } else {
      if (fetchOTA) {
        results.addAll(_doFetchOTA(ecid, device));
      }
      tinyNotification.postNotification(SIGNATURE_FETCHED, results, ecid);
      exportSignatures(results);
    }
  }

  /**
   * Fetches Erase and Update signatures, then all OTA signatures, for the given manifest. On
   * success or on any exception, the results gathered so far are posted and then exported.
   */
  private void doFetchWithManifest(long ecid, Device device, PList buildManifest) {
    // The anchored pattern matches only keys named exactly RestoreBehavior; a manifest without one
    // is logged and nothing is requested.
    List<PElement<?>> behaviors = buildManifest.findRegex("^RestoreBehavior$");

    if (behaviors.isEmpty()) {
      log.info("Cannot fetch SHSH for {} {} {}", ecid, device.getHardwareModel(), buildManifest.toXML());
      return;
    }

    List<TinySignature> tinyresults = new ArrayList<>();
    try {

      // Each request type is sent only when the manifest can be converted to it, so a manifest may
      // yield one, two or no signatures before the OTA step.
      PList request = manifestUtil.convertToRequest(buildManifest, ManifestUtil.Type.ERASE);
      if (request != null) {
        // The ECID is sent as a base-10 string under ApECID.
        request.set(AP_ECID, Long.toString(ecid, 10));
        ByteBuffer results = TinyHttp.getAndRead(TSS_BASE, POST, ByteBuffer.wrap(request.serialize(SerializationMode.XML)));
        TinySignature eraseSig = TinySignature.buildSignature(results);
        log.info("Fetched Erase Sig {} {}", eraseSig.getEcid(), eraseSig.getDeviceFirmware().getBuild());
        tinyresults.add(eraseSig);
        // An interrupted sleep ends up in the general catch below, which keeps the signatures
        // already fetched.
        Thread.sleep(tssFetchCooldown);
        this.callback.update(1);
      }

      request = manifestUtil.convertToRequest(buildManifest, ManifestUtil.Type.UPDATE);
      if (request != null) {
        request.set(AP_ECID, Long.toString(ecid, 10));
        ByteBuffer results = TinyHttp.getAndRead(TSS_BASE, POST, ByteBuffer.wrap(request.serialize(SerializationMode.XML)));
        TinySignature updateSig = TinySignature.buildSignature(results);
        log.info("Fetched Update Sig {} {}", updateSig.getEcid(), updateSig.getDeviceFirmware().getBuild());
        tinyresults.add(updateSig);
        Thread.sleep(tssFetchCooldown);
        this.callback.update(1);

      }

      tinyresults.addAll(_doFetchOTA(ecid, device));

      tinyNotification.postNotification(SIGNATURE_FETCHED, tinyresults, ecid);

    } catch (SocketTimeoutException e) {
      // Starting the cooldown makes checkCooldown turn away new fetches for cooldownPeriod;
      // signatures already fetched are still posted and exported.
      this.cooldown = System.currentTimeMillis();
      tinyNotification.postNotification(SIGNATURE_FETCHED, tinyresults, ecid);
      tinyNotification.postNotification("banned");
      log.error("Looks like Apple has temp-banned us. Wait a few minutes {} {}", ecid, device);
    } catch (Exception e) {
      tinyNotification.postNotification(SIGNATURE_FETCHED, tinyresults, ecid);
      log.error("Error fetching SHSHs with manifest {}", StringUtil.getStackTrace(e));
    }
    exportSignatures(tinyresults);
  }

  /**
   * Returns the signatures it fetched instead of posting them. An empty response is skipped
   * without a sleep, but progress still advances. After a timeout or error, whatever was fetched
   * so far is returned.
   */
  private List<TinySignature> _doFetchWithManifest(long ecid, Device device, PList buildManifest) {
    List<PElement<?>> behaviors = buildManifest.findRegex("^RestoreBehavior$");

    if (behaviors.isEmpty()) {
      log.info("Cannot fetch SHSH for {} {} {}", ecid, device.getHardwareModel(), buildManifest.toXML());
      return Collections.emptyList();
    }

    List<TinySignature> tinyresults = new ArrayList<>();
    try {
      PList request = manifestUtil.convertToRequest(buildManifest, ManifestUtil.Type.ERASE);
      if (request != null) {
        request.set(AP_ECID, Long.toString(ecid, 10));
        ByteBuffer results = TinyHttp.getAndRead(TSS_BASE, POST, ByteBuffer.wrap(request.serialize(SerializationMode.XML)));
        log.info("Fetched [{}] {}", results.capacity(), new String(results.array()));
        if (results.capacity() > 0) {
          TinySignature eraseSig = TinySignature.buildSignature(results);
          log.info("Fetched Erase Sig {} {}", eraseSig.getEcid(), eraseSig.getDeviceFirmware().getBuild());
          tinyresults.add(eraseSig);
          Thread.sleep(tssFetchCooldown);
        }
        this.callback.update(1);

      }

      request = manifestUtil.convertToRequest(buildManifest, ManifestUtil.Type.UPDATE);
      if (request != null) {
        request.set(AP_ECID, Long.toString(ecid, 10));
        ByteBuffer results = TinyHttp.getAndRead(TSS_BASE, POST, ByteBuffer.wrap(request.serialize(SerializationMode.XML)));
        log.info("Fetched {}", new String(results.array()));
        if (results.capacity() > 0) {
          TinySignature updateSig = TinySignature.buildSignature(results);
          log.info("Fetched Update Sig {} {}", updateSig.getEcid(), updateSig.getDeviceFirmware().getBuild());
          tinyresults.add(updateSig);
          Thread.sleep(tssFetchCooldown);
        }
        this.callback.update(1);

      }

    } catch (SocketTimeoutException e) {
      this.cooldown = System.currentTimeMillis();
      tinyNotification.postNotification("banned");
      log.error("Looks like Apple has temp-banned us. Wait a few minutes {} {}", ecid, device);
    } catch (Exception e) {
      log.error("Error fetching SHSHs with manifest {} {} {}", ecid, device, StringUtil.getStackTrace(e));
    }
    return tinyresults;
  }

  /**
   * Fetches an Update signature for each OTA manifest of the device and returns them without
   * posting. A timeout starts the cooldown and skips the remaining manifests, returning what was
   * fetched.
   */
  private List<TinySignature> _doFetchOTA(long ecid, Device device) {
    List<TinySignature> otaSigs = new ArrayList<>();
    try {
      List<PList> otaManifests = aws.findDeviceAllOTA(device);

      log.info("Fetching {} OTA signatures: {}", otaManifests.size(), ecid);

      int current = 1;
      int size = otaManifests.size();

      for (PList otaManifest : otaManifests) {
        if (size <= 0) {
          continue;
        }
        // Progress advances before the request, so a manifest that cannot be converted still
        // counts as done.
        this.callback.update(1);
        log.info("Fetched {} of {} OTA signatures: {}", current++, size, ecid);

        PList request = manifestUtil.convertToRequest(otaManifest, ManifestUtil.Type.UPDATE);
        if (request == null) {
          continue;
        }

        request.set(AP_ECID, Long.toString(ecid, 10));
        ByteBuffer results = TinyHttp.getAndRead(TSS_BASE, POST, ByteBuffer.wrap(request.serialize(SerializationMode.XML)));

        TinySignature otaSig = TinySignature.buildSignature(results);
        otaSigs.add(otaSig);

        Thread.sleep(tssFetchCooldown);
      }

    } catch (SocketTimeoutException e) {
      this.cooldown = System.currentTimeMillis();
      tinyNotification.postNotification("banned");
      log.error("Looks like Apple has temp-banned us. Wait a few minutes {} {}", ecid, device);
    } catch (Exception e) {
      log.error("Error fetching OTA SHSHs {} {} {}", ecid, device, StringUtil.getStackTrace(e));
    }

    return otaSigs;
  }

  /**
   * Posts and exports the OTA signatures itself. The inner finally advances progress once per
   * manifest, even when the manifest is empty, cannot be converted, or its request throws.
   */
  private void doFetchOTA(long ecid, Device device) {
    List<TinySignature> otaSigs = new ArrayList<>();
    try {
      List<PList> otaManifests = aws.findDeviceAllOTA(device);

      log.info("Fetching {} OTA signatures: {}", otaManifests.size(), ecid);

      int current = 1;
      int size = otaManifests.size();

      for (PList otaManifest : otaManifests) {

        try {
          // Empty manifests are skipped without advancing the "current" counter used in the log.
          if (otaManifest.size() <= 0) {
            continue;
          }

          log.info("Fetched {} of {} OTA signatures: {}", current++, size, ecid);

          PList request = manifestUtil.convertToRequest(otaManifest, ManifestUtil.Type.UPDATE);
          if (request == null) {
            continue;
          }

          request.set(AP_ECID, Long.toString(ecid, 10));
          ByteBuffer results = TinyHttp.getAndRead(TSS_BASE, POST, ByteBuffer.wrap(request.serialize(SerializationMode.XML)));

          TinySignature otaSig = TinySignature.buildSignature(results);
          otaSigs.add(otaSig);
          log.info("Fetched OTA Sigs {} {}", otaSig.getEcid(), otaSig.getDeviceFirmware().getBuild());
          Thread.sleep(tssFetchCooldown);
        } finally {
          this.callback.update(1);
        }
      }
      tinyNotification.postNotification(SIGNATURE_FETCHED, otaSigs, ecid);
    } catch (SocketTimeoutException e) {
      this.cooldown = System.currentTimeMillis();
      tinyNotification.postNotification(SIGNATURE_FETCHED, otaSigs, ecid);
      tinyNotification.postNotification("banned");
      log.error("Looks like Apple has temp-banned us. Wait a few minutes {} {}", ecid, device);

    } catch (Exception e) {
      tinyNotification.postNotification(SIGNATURE_FETCHED, otaSigs, ecid);
      log.error("Error fetching OTA SHSHs {} {} {}", ecid, device, StringUtil.getStackTrace(e));
    }
    exportSignatures(otaSigs);
  }

  /**
   * Groups valid signatures into one dictionary per ECID and merges each into that ECID's stored
   * file, keeping old hashes. Only the first valid ECID is kept, and it is used for the log line.
   */
  private void exportSignatures(List<TinySignature> signatures) {
    lock.lock();
    log.info("Exporting to storage directory");
    AtomicLong ecid = new AtomicLong(0);
    try {
      PList savedSignatures = new SynchronizedPList();

      signatures.stream().forEach((signature) -> {
        String key = "";
        // A refused request gives a ticketless signature (ECID -1): nothing to store.
        if (!signature.isValid()) {
          return;
        }
        // Records only the first valid ECID, for the closing log line.
        if (ecid.get() == 0) {
          ecid.set(signature.getEcid());
        }
        // A signature for an unknown device goes under ECID/Unknown[]. An OTA behavior gets a "[]"
        // suffix; for example, "42/B1/OTA" becomes "42/B1/OTA[]".
        if (signature.getDeviceFirmware().getDevice() == Device.UNKNOWN) {
          key = signature.getEcid() + "/Unknown[]";
        } else {
          key = signature.getEcid() + "/" + signature.getDeviceFirmware().getBuild() + "/"
              + signature.getDeviceFirmware().getBehavior();
          if (key.endsWith("OTA")) {
            key += "[]";
          }
        }

        savedSignatures.set(key, signature.getHash().get());
      });
      savedSignatures.entries().forEach((entry) -> {
        // The file path comes from the "shshFileFormat" preference, filled in with the top-level
        // key, which is the ECID.
        File newFile = new File(prefs.getFormat("shshFileFormat", entry.getKey().asString()));
        PList nplist = new PList((DictionaryElement) entry.getValue());
        if (newFile.exists()) {
          PList old = new PList(newFile);
          // Move hashes stored under the old "Unknown or Beta" key to "Unknown[]"
          if (old.contains("Unknown or Beta")) {
            // A hash under "Unknown or Beta/null" is preferred; "Unknown or Beta/Unknown" is tried
            // only when that is absent. If neither exists, the old key is left in place.
            PElement<?> bad = (old.contains("Unknown or Beta", "null"))
                ? old.get("Unknown or Beta/null")
                : null;
            if (bad == null) {
              bad = (old.contains("Unknown or Beta", "Unknown"))
                  ? old.get("Unknown or Beta", "Unknown")
                  : null;
            }
            if (bad != null) {
              old.set("Unknown[]", bad);
              old.remove("Unknown or Beta");
            }
          }
          // The old contents, after the rename above, are merged into the new hashes before the
          // file is rewritten.
          nplist.merge(old, true);
        }
        try {
          FileUtil.writeFile(newFile, nplist.toZXML());
        } catch (Exception ee) {
          log.error("Error writing SHSHs {}", StringUtil.getStackTrace(ee));
        }
      });

    } finally {
      log.info("Finished Exporting {} to storage directory", ecid.get());
      lock.unlock();
    }
  }

  /**
   * Only the fetch executor is shut down. Fetches already queued still run, but new fetch calls
   * are rejected by the executor.
   */
  public void shutdown() {
    tssExecutor.shutdown();
  }

}
