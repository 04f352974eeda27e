/*
 * Keeps an ordered list of location data files, loads the first maxOpenFiles of them, and looks up
 * scanned access points in that data. search takes a scan through three stages in order: per-type
 * LRU caches, the loaded files at the front of the list, and then, unless tiles are complete, the
 * unloaded files, each loaded only while it is searched. Files that produced hits are moved to the
 * front, and balanceOpenFiles then loads the new front and unloads the rest. Two generation
 * counters stamp file loads and additions. Addresses still missing after a stage are blacklisted
 * at the current generation, so later searches only query files newer than that.
 */
package positioning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import build.BuildConfig;
import app.config2.XpsConfig;
import app.diagnostics.Logger2;
import app.diagnostics.MapHelpers;
import app.diagnostics.TelemetryDispatcher;
import app.geo.ComparablePair;
import app.geo.LruCache;
import app.geo.MathUtils;
import app.geo.Pair;
import app.time.Timestamp;
import app.wifi.MacAddress2;
import app.wifi.NetworkScanResult;
import cell.ApKey;

public class PositioningFileCollection {
  
  /**
   * With this true, every `!ASSERTIONS_OFF && ...` check short-circuits and its AssertionError is
   * never thrown.
   */
  private static final boolean ASSERTIONS_OFF = true;
  
  /**
   * Order is priority: promoted files move to the front, and after balancing the first
   * maxOpenFiles entries are the loaded ones.
   */
  private final LinkedList<FileEntry> files = new LinkedList<FileEntry>() {
    @Override
    public void add(int index, FileEntry fileEntry) {
      // Clamps the index so inserting past the end appends instead of throwing; with size 3,
      // add(7, e) puts e at index 3.
      super.add(Math.min(index, size()), fileEntry);
    }
  };

  private final Logger2 log = Logger2.create("WPS.API.PositioningFileCollection");

  private final String directory;
  private final String tag;

  /**
   * Ceiling on loaded files, checked by balanceOpenFiles and searchClosedFiles.
   */
  private final int maxOpenFiles;
  /**
   * Incremented on every successful load and on addFile; stamped into FileEntry.openGeneration and
   * used for the open-files blacklist.
   */
  private int openGeneration;
  /**
   * Incremented only by addFile; matches FileEntry.createGeneration and the closed-files
   * blacklist.
   */
  private int allGeneration;
  
  /**
   * Per-type cache from a BSSID to the file and location found for it, read before any file is
   * queried.
   */
  private final Map<ApType, LruCache<MacAddress2, FileHit>> apCachesByType;
  /**
   * Per-type map from address to the openGeneration at which it was missing from every loaded
   * file.
   */
  private final Map<ApType, FallbackCountMap<MacAddress2>> openBlacklists;
  /**
   * Per-type map from address to the allGeneration at which it was missing from every file.
   */
  private final Map<ApType, FallbackCountMap<MacAddress2>> closedBlacklists;

  private final Map<MatchType, LruCache<ApKey, FileRef>> apCachesByMatch;
  private final Map<MatchType, FallbackCountMap<ApKey>> blacklistsByMatch;
  
  /**
   * Entries tied to a file are dropped in removeFromCaches when that file is removed.
   */
  private final NmrCache blacklistIndex;
  private final NmrBlacklist fileIndex;

  /**
   * Creates an empty file collection. See {@link XpsConfig} for where to find the settings
   * affecting the cache sizes of the collection.
   *
   * @param directory the file directory for this collection, only used to fill in the actual
   *                  file paths
   * @param tag       used as part of the telemetry
   * @param maxOpenFiles the number of files to keep open at the same time
   */
  public PositioningFileCollection(String directory, String tag, int maxOpenFiles) {
    this.directory = directory;
    this.tag = tag;
    this.maxOpenFiles = maxOpenFiles;
    // Both counters start at -1 so the pre-increments in addFile give the first file generation 0
    // for both.
    openGeneration = -1;
    allGeneration = -1;

    final int apCacheSize = XpsConfig.getApCacheMaxSize();
    final int apBlacklistSize = XpsConfig.getMacBlacklistMaxSize();
    final int cellCacheSize = XpsConfig.getCellCacheMaxSize();
    final int cellblacklistSize = XpsConfig.getCellBlacklistMaxSize();

    this.apCachesByType = new EnumMap<ApType, LruCache<MacAddress2, FileHit>>(ApType.class);
    this.openBlacklists = new EnumMap<ApType, FallbackCountMap<MacAddress2>>(ApType.class);
    this.closedBlacklists = new EnumMap<ApType, FallbackCountMap<MacAddress2>>(ApType.class);
    this.apCachesByMatch = new EnumMap<MatchType, LruCache<ApKey, FileRef>>(MatchType.class);
    this.blacklistsByMatch = new EnumMap<MatchType, FallbackCountMap<ApKey>>(MatchType.class);

    blacklistIndex = new NmrCache(XpsConfig.getNmrCacheMaxSize());
    fileIndex = new NmrBlacklist(XpsConfig.getNmrBlacklistSize());

    // Every type gets its own cache and both blacklists here, so later get(type) calls find a map
    // for any ApType.
    for (ApType type : EnumSet.allOf(ApType.class)) {
      this.apCachesByType.put(type, new LruCache<MacAddress2, FileHit>(apCacheSize));
      this.openBlacklists.put(type, new FallbackCountMap<MacAddress2>(apBlacklistSize));
      this.closedBlacklists.put(type, new FallbackCountMap<MacAddress2>(apBlacklistSize));
    }
    // One cache and blacklist per MatchType, sized from the cell settings rather than the AP ones.
    for (MatchType matchType : EnumSet.allOf(MatchType.class)) {
      this.apCachesByMatch.put(matchType, new LruCache<ApKey, FileRef>(cellCacheSize));
      this.blacklistsByMatch.put(matchType, new FallbackCountMap<ApKey>(cellblacklistSize));
    }
  }


  /**
   * AP hits go to LocationResultSet.addLocation and are queried with query; USER_AP hits go to
   * addPending and are queried with queryCell; each lookup has its own XpsConfig switch.
   */
  public enum ApType {
    AP,
    USER_AP,
  }

  public enum MatchType {
    EXACT,
    ADJACENT,
    MASKED_UMTS,
  }
  
  /**
   * Groups hits by the file they came from, creating the file's LocationResultSet on its first
   * hit.
   */
  private class ResultMap extends HashMap<LocationProvider, LocationResultSet> {
    void addResult(ApType type, LocationProvider file, CellLocation2 loc) {
      LocationResultSet results = this.get(file);
      if (results == null) {
        results = new LocationResultSet();
        this.put(file, results);
      }
      switch(type) {
      case AP:
        results.addLocation(loc);
        break;
      case USER_AP:
        results.addPending(loc);
        break;
      }
    }
  }

  /**
   * Maps each scanned BSSID to the types still unresolved, each with the blacklist generation to
   * compare files against. A found type is removed, and an address is removed once no types
   * remain.
   */
  private static class ApTracker extends HashMap<MacAddress2, Map<ApType, Integer>> {
    private static final boolean ASSERTIONS_OFF = true;
    
    
    /**
     * Returns an empty tracker when no types are wanted. Duplicate BSSIDs in the scan collapse
     * into one entry.
     */
    static ApTracker create(List<NetworkScanResult> scans, Set<ApType> types) {
      ApTracker results = new ApTracker();
      if (types.isEmpty()) {
        return results;
      }
      final Map<ApType, Integer> wildcardEntry = new EnumMap<ApType, Integer>(ApType.class);
      for (ApType type : types) {
        wildcardEntry.put(type, -1);
      }
      for (NetworkScanResult scan : scans) {
        // Each address gets its own copy of the template, so removing a found type for one address
        // leaves the others intact.
        results.put(scan.getBssid(), new EnumMap<ApType, Integer>(wildcardEntry));
      }
      return results;
    }
    
    
    /**
     * Counts addresses that still hold every requested type, meaning none of their types has been
     * found yet. Entries only shrink, so the count drops when an address gets its first hit. With
     * requested {AP, USER_AP} and entries {AP, USER_AP} and {USER_AP}, the result is 1.
     */
    int countComplete(Set<ApType> requestedTypes) {
      int count = 0;
      for (Map<ApType, Integer> entry : this.values()) {
        if (!ASSERTIONS_OFF && entry.size() > requestedTypes.size()) throw new AssertionError();
        if (entry.size() >= requestedTypes.size()) {
          count +=1;
        }
      }
      return count;
    }
    
  }
  
  /**
   * Points-to-file pairs held with a reversed comparator, so iteration starts at the highest point
   * count; topPoints and firstFile read that first element.
   */
  private static final class RankedFiles 
      extends TreeSet<ComparablePair<Integer, FileEntry>> 
  {
    RankedFiles(){
      super(new Comparator<ComparablePair<Integer, FileEntry>>() {
        @Override
        public int compare(ComparablePair<Integer, FileEntry> a, ComparablePair<Integer, FileEntry> b) {
          return b.compareTo(a);
        }
      });
    }
  
  }

  /** Internal use, associates a cached location with the {@link LocationProvider} it was found in. */
  private static class FileHit {
    final LocationProvider file;
    final CellLocation2 location;
    
    FileHit(LocationProvider file, CellLocation2 loc) {
      this.file = file;
      this.location = loc;
    }
  }

  /**
   * Value type of the per-MatchType caches; removeFromCaches drops entries whose file matches.
   */
  private static class FileRef {
    LocationProvider file;
  }

  /**
   * List element pairing a file with the generation of its latest load and the fixed generation
   * given when it was added.
   */
  private static class FileEntry implements Comparable<FileEntry> {
    private final LocationProvider file;
    private int openGeneration;
    private final int createGeneration;


    FileEntry(LocationProvider file, int openGeneration, int createGeneration) {
      this.file = file;
      this.openGeneration = openGeneration;
      this.createGeneration = createGeneration;
    }
  
    int getCreateGeneration() {
      return createGeneration;
    }
  
    @Override
    public int compareTo(FileEntry other) {
      // Orders by hashCode, which this class inherits from Object.
      return this.hashCode() < other.hashCode() ? -1 : this.hashCode() > other.hashCode() ? 1 : 0;
    }
    
    void setOpenGeneration(int gen) {
      openGeneration = gen;
    }
    
    LocationProvider getFile() {
      return file;
    }
    
    int getOpenGeneration() {
      return openGeneration;
    }
  }

  /**
   * Total hits across all ranked files, used only in the search summary log.
   */
  private static int sumPoints(RankedFiles rankedFiles) {
    int count = 0;
    for (ComparablePair<Integer, FileEntry> pair : rankedFiles) {
      count += pair.first;
    }
    return count;
  }

  /**
   * Loads the first maxOpenFiles entries and unloads the rest. Entries whose load fails move to
   * the end of the list. Returns false if any load failed. With max 2 and files [A,B,C,D] where B
   * fails: the backward pass unloads D and C, removes B and loads A. The forward pass starts at
   * index 1 of [A,C,D] and loads C, giving [A,C,D,B].
   */
  private boolean balanceOpenFiles() {
    final List<FileEntry> broken = new ArrayList<FileEntry>();
    int idx = files.size();
    final ListIterator<FileEntry> it = files.listIterator(files.size());
    int opened = 0;

    boolean allExisted = true;
    // Walks from the tail so the later entries are unloaded before the front slots are loaded.
    while ((idx > 0) && (it.hasPrevious())) {
      if (!ASSERTIONS_OFF && opened > maxOpenFiles) throw new AssertionError();
      if (!ASSERTIONS_OFF && opened > files.size()) throw new AssertionError();
      --idx;
      final FileEntry fe = it.previous();
      final LocationProvider file = fe.getFile();
      // True for the front maxOpenFiles positions, which are the ones meant to be loaded.
      if (idx <= maxOpenFiles - 1) {
        opened += 1;
        if (!file.isAvailable()) {
          if (log.isDebugEnabled()) {
            log.debug("opening " + file);
          }
          try {
            file.load();
            openGeneration += 1;
            fe.setOpenGeneration(openGeneration);
            if (log.isDebugEnabled()) {
              log.debug("opened %s at generation %d/%d", file, openGeneration, allGeneration);
            }
          } catch (IOException e) {
            if (log.isWarnEnabled()) {
              log.warn("couldn't open file " + file, e);
            }
            allExisted = false;
            // Removing the failed entry lets the following files slide into the front slots, where
            // the forward pass fills them.
            it.remove();
            broken.add(fe);
            // Undoes the count taken for this slot, since it stayed empty.
            opened -= 1;
          }
        }
      } else {
        // close file
        if (file.isAvailable()) {
          if (log.isDebugEnabled()) {
            log.debug("closing " + file);
          }
          file.clear();
        }
      }
    }
    // The surviving loaded entries now sit at indices 0..opened-1, so loading continues from the
    // first entry after them.
    final ListIterator<FileEntry> forwardIt = files.listIterator(opened);
    while ((forwardIt.hasNext()) && (opened < maxOpenFiles)) {
      final FileEntry fe = forwardIt.next();
      final LocationProvider file = fe.getFile();
      if (!ASSERTIONS_OFF && file.isAvailable()) throw new AssertionError();
      try {
        file.load();
        openGeneration += 1;
        fe.setOpenGeneration(openGeneration);
        opened += 1;
      } catch (IOException e) {
        if (log.isWarnEnabled()) {
          log.warn("couldn't open file " + file, e);
        }
        allExisted = false;
        forwardIt.remove();
        broken.add(fe);
      }
    }
    // Failed entries are kept but appended behind every other file, outside the loaded prefix.
    files.addAll(broken);
    final int brokenSize = broken.size();
    if (log.isWarnEnabled() && (brokenSize > 0)) {
      log.warn(brokenSize + " broken files found");
    }
    if (log.isDebugEnabled()) {
      log.debug("now %d of %d opened (%d max)", opened, fileCount(), maxOpenFiles);
    }
    return allExisted;
  }


  /**
   * Linear scan of every cache entry, so a removal costs time proportional to the total cache
   * sizes.
   */
  private void removeFromCaches(LocationProvider file) {
    for (LruCache<MacAddress2, FileHit> cache : this.apCachesByType.values()) {
      for (Iterator<Entry<MacAddress2, FileHit>> it = cache.iterator(); it.hasNext();) {
        final Entry<MacAddress2, FileHit> cacheEntry = it.next();
        final FileHit cacheValue = cacheEntry.getValue();
        if (file.equals(cacheValue.file)) {
          it.remove();
        }
      }
    }
    for (LruCache<ApKey, FileRef> cache : this.apCachesByMatch.values()) {
      for (Iterator<Entry<ApKey, FileRef>> it = cache.iterator(); it.hasNext();) {
        final Entry<ApKey, FileRef> cacheEntry = it.next();
        final FileRef cacheValue = cacheEntry.getValue();
        if (file.equals(cacheValue.file)) {
          it.remove();
        }
      }
    }
    blacklistIndex.removeEntriesForFile(file);
  }


  /**
   * Moves the ranked files to the front of the file list, in ranking order, so that they
   * are searched first in future requests.
   */
  private void promoteFiles(RankedFiles rankedFiles) {
    // Example: ranked [(5,C),(2,A)] on files [A,B,C] gives [C,A,B] after C goes to 0 and A to 1.
    // Only the order changes; loading is left to balanceOpenFiles.
    final boolean isDebug = log.isDebugEnabled();
    int promoteIdx = 0;
    for (Pair<Integer, FileEntry> entry : rankedFiles) {
      final FileEntry fe = entry.second;
      if (isDebug) {
        log.debug("promoting %s (%d points found)", fe.getFile(), entry.first);
      }
      files.remove(fe);
      files.add(promoteIdx, fe);
      promoteIdx += 1;
    }
  }


  /**
   * Keeps an insert position in 0..fileCount(), where fileCount() means append.
   */
  private int clampIndex(int index) {
    return MathUtils.clampInt(index, 0, fileCount());
  }


  /**
   * Resolves tracked addresses from the per-type caches without touching files and returns the
   * number of cache hits. Cache hits don't consult the blacklists. If any address gets its first
   * hit, the files holding the results are promoted and reloaded so the next file stage searches
   * them first.
   */
  private int searchCaches(
      ApTracker toSearch, ResultMap results, Set<ApType> wantedTypes, List<NetworkScanResult> scans) {
    if (toSearch.isEmpty()) {
      log.debug("no APs to search for");
      return 0;
    }
    if (log.isDebugEnabled()) {
      log.debug("searching for %d aps in cache", toSearch.size());
    }

    final int completeCount = toSearch.countComplete(wantedTypes);
    int hits = 0;

    for (Iterator<Entry<MacAddress2, Map<ApType, Integer>>> apIt = toSearch.entrySet().iterator();
         apIt.hasNext();) {
      final Entry<MacAddress2, Map<ApType, Integer>> apEntry = apIt.next();
      final MacAddress2 mac = apEntry.getKey();
      cache: for (Iterator<ApType> typeIt = apEntry.getValue().keySet().iterator();
        typeIt.hasNext();) {
      final ApType type = typeIt.next();
      final FileHit hit = this.apCachesByType.get(type).get(mac);
      if (hit == null) {
        continue cache;
      }
      if (isTracing()) {
        log.trace("found %s in %s cache", mac, type);
      }
      results.addResult(type, hit.file, hit.location);
      // Removing the type from the tracker keeps the file stages from searching for it again.
      typeIt.remove();
      hits += 1;
    }
    // An address with no types left is fully resolved and stops being tracked.
    if (apEntry.getValue().isEmpty()) {
      apIt.remove();
    }
  }
  // A lower count means some address got its first hit in this stage.
  if (toSearch.countComplete(wantedTypes) < completeCount) {
    promoteFilesOf(results);
    balanceOpenFiles();
  }
  logRanked(results, scans);
  return hits;
}


  /**
   * Loads a file only for this search and unloads it afterwards. If the load fails, the file is
   * reported in brokenFiles and removed through fileIt, which must have just returned fileEntry,
   * and the method returns 0.
   */
  private int searchClosedFile(FileEntry fileEntry,
      Iterator<FileEntry> fileIt, ApTracker toSearch,
      ResultMap results, List<LocationProvider> brokenFiles) {
    final LocationProvider dataFile = fileEntry.getFile();
    try {
      dataFile.load();
    } catch (IOException e) {
      if (log.isWarnEnabled()) {
        log.warn("couldn't open " + dataFile, e);
      }
      if (brokenFiles != null) {
        brokenFiles.add(dataFile);
      }
      removeFile(fileEntry, fileIt);
      return 0;
    }
    // Compares against createGeneration because the addresses' generations came from the
    // closed-files blacklist.
    final int hits = searchOpenFile(fileEntry, fileIt, toSearch, results, true, brokenFiles);
    dataFile.clear();
    return hits;
  }

  /**
   * Queries one loaded file for every tracked address and type whose generation is below the
   * file's, caching and recording each hit. On a FileReadException the remaining addresses are
   * skipped and the file is removed. Hits recorded before the failure stay in results and in the
   * returned count.
   */
  private int searchOpenFile(
      FileEntry fileEntry, Iterator<FileEntry> fileIt, ApTracker trackedWifis, ResultMap results, boolean inWholeDataSet, List<LocationProvider> brokenFiles) {
    int hits = 0;
    final LocationProvider file = fileEntry.getFile();
    // Open searches pair openGeneration with the open-files blacklist, and closed searches pair
    // createGeneration with allGeneration. Example: an address blacklisted at open generation 7 is
    // skipped in a file loaded at 5 but queried in one loaded at 8.
    final int fileGen = inWholeDataSet ? fileEntry.getCreateGeneration() : fileEntry.getOpenGeneration();
    Map<ApType, Integer> tracedHits = null;
    if (log.isDebugEnabled()) {
      tracedHits = new EnumMap<PositioningFileCollection.ApType, Integer>(ApType.class);
    }
    try {
      for (Iterator<Entry<MacAddress2, Map<ApType, Integer>>> it = trackedWifis.entrySet().iterator(); it.hasNext();) {
        final Entry<MacAddress2, Map<ApType, Integer>> req = it.next();
        final MacAddress2 mac = req.getKey();
        iterTypes: for (Iterator<Entry<ApType, Integer>> tit = req.getValue().entrySet().iterator();
            tit.hasNext();) {
          final Entry<ApType, Integer> entry = tit.next();
          final ApType type = entry.getKey();
          // skip addresses already blacklisted at this file's generation
          if (entry.getValue().intValue() >= fileGen) {
            continue iterTypes;
          }
          final CellLocation2 responseLocation;
          // A disabled lookup yields null, so that type stays pending for later files and is
          // blacklisted as missing.
          switch (type) {
          case AP:
            if (XpsConfig.isCentralApLookupEnabled()) {
              responseLocation = file.query(mac);
            } else {
              responseLocation = null;
            }
            break;
          case USER_AP:
            if (XpsConfig.isUserApLookupEnabled()) {
              responseLocation = file.queryCell(mac);
            } else {
              responseLocation = null;
            }
            break;
          default:
            responseLocation = null;
            break;
          }
          if (responseLocation != null) {
            if (isTracing()) {
              log.trace("found %s in %s file", mac, type);
            }
            // Cached so the next search can answer this address in searchCaches without a file
            // read.
            addToCache(type, file, responseLocation);
            results.addResult(type, file, responseLocation);
            // The iterator removes the type from the tracker's own entry map, so later files skip
            // it.
            tit.remove();
            hits += 1;
            if (log.isDebugEnabled()) {
              Integer typedHits = tracedHits.get(type);
              tracedHits.put(type, (typedHits == null ? 0 : typedHits.intValue()) + 1);
            }
          }
        }
        if (req.getValue().isEmpty()) {
          it.remove();
        }
      }
    } catch (FileReadException e) {
      log.error("couldn't read from file " + file, e);
      if (brokenFiles != null) {
        brokenFiles.add(file);
      }
      removeFile(fileEntry, fileIt);
    }
    // tracedHits was created only when debug was on at the start, so both checks rely on the log
    // level not changing mid-call.
    if (log.isDebugEnabled()) {
      for (Entry<ApType, Integer> typedHits : tracedHits.entrySet()) {
        log.trace("found %d %s in %s", typedHits.getValue(), typedHits.getKey(), file);
      }
    }
    return hits;
  }


  /**
   * true selects the all-files counter, false the open-files one.
   */
  private int generationOf(boolean all) {
    return all ? allGeneration : openGeneration;
  }


  private FallbackCountMap<MacAddress2> blacklistFor(boolean all, ApType type) {
    return (all ? this.closedBlacklists : this.openBlacklists).get(type);
  }


  private static LocationProvider firstFile(RankedFiles rankedFiles) {
    return rankedFiles.isEmpty() ? null : rankedFiles.iterator().next().second.getFile();
  }


  /**
   * Points for each file are the size of its result set. Result files no longer in the list are
   * logged and skipped. Each lookup is a linear findEntry.
   */
  private RankedFiles rankFiles(Map<LocationProvider, ? extends Countable> results) {
    final RankedFiles rankedFiles = new RankedFiles();
    for (Entry<LocationProvider, ? extends Countable> entry : results.entrySet()) {
      final Pair<FileEntry, Iterator<FileEntry>> fileResult = findEntry(entry.getKey());
      if (!ASSERTIONS_OFF && fileResult == null) throw new AssertionError();
      if (fileResult == null) {
        log.warn("unable to find file: " + entry.getKey());
        continue;
      }
      rankedFiles.add(ComparablePair.of(entry.getValue().size(), fileResult.first));
    }
    return rankedFiles;
  }


  /**
   * Returns the entry with an iterator positioned just past it, so removeFile's fileIt.remove()
   * deletes exactly that entry; null when no entry's file equals the argument.
   */
  private Pair<FileEntry, Iterator<FileEntry>> findEntry(LocationProvider file) {
    for (Iterator<FileEntry> fileEntryIt = files.iterator(); fileEntryIt.hasNext();) {
      final FileEntry ent = fileEntryIt.next();
      if (file.equals(ent.getFile())) {
        return Pair.of(ent, fileEntryIt);
      }
    }
    return null;
  }

  /**
   * Searches the unloaded files in list order, one at a time, and stops once the best file's hit
   * count reaches the number of addresses with no hit yet. Returns the number of files searched
   * and the hits found. It promotes and rebalances at the end whether or not it stopped early.
   */
  private Pair<Integer, Integer> searchClosedFiles(
      ApTracker toSearch, ResultMap results, List<LocationProvider> brokenFiles,
      Set<ApType> wantedTypes, List<NetworkScanResult> scans) {
    if (toSearch.isEmpty()) {
      log.debug("no aps left to search for in closed files");
      return Pair.of(0, 0);
    }
    // If the list holds no more than maxOpenFiles entries, every file was already loaded and
    // searched in the open stage.
    if (fileCount() <= maxOpenFiles) {
      log.debug("no closed files to search");
      return Pair.of(0, 0);
    }

    if (log.isDebugEnabled()) {
      log.debug("searching for %d/%d/%d aps in closed files", 
          toSearch.countComplete(wantedTypes), toSearch.size(), scans.size());
    }

    // set generation of all addresses from the all-files blacklist
    refreshGenerations(toSearch, true);

    // count the open files at the front of the list
    final ListIterator<FileEntry> it = files.listIterator();
    int openFileCount = 0;
    // Loaded files form a prefix after balancing. This loop stops one step past the first unloaded
    // file, or at the end of the list.
    while (it.hasNext() && it.next().getFile().isAvailable()) {
      openFileCount += 1;
    }
    final boolean isDebugEnabled = log.isDebugEnabled();
    if (openFileCount > 0 && openFileCount < files.size()) {
      final LocationProvider lruOpenFile = files.get(openFileCount-1).getFile();
      if (isDebugEnabled) {
        log.debug("closing the LRU open file %s before the deep search", lruOpenFile);
      }
      // Freeing one slot keeps the number of loaded files within maxOpenFiles while each closed
      // file is loaded. The unloaded file keeps its place and is reloaded by the final
      // balanceOpenFiles.
      lruOpenFile.clear();
      // step back so that the first closed file is searched next
      it.previous();
    } else if (openFileCount < files.size()) {
      // With no loaded files, the loop has already consumed the first entry, so this steps back to
      // it.
      it.previous();
    }

    int processed = 0;
    int totalHits = 0;
    boolean stoppedEarly = false;

    while (it.hasNext()) {
      final FileEntry entry = it.next();
      final LocationProvider file = entry.getFile();
  
      if (!ASSERTIONS_OFF && file.isAvailable()) throw new AssertionError();
  
      // Re-ranked on each pass because every searched file may add results.
      final RankedFiles rankedFiles = rankFiles(results);
  
      final int maxPoints = topPoints(rankedFiles);
      final int missingPoints = toSearch.countComplete(wantedTypes);
      // Example: 3 addresses with no hit and a top file with 6 points stops the search. With 4
      // unhit addresses and a top of 2, the next file is searched.
      if (missingPoints > maxPoints) {
        totalHits += searchClosedFile(entry, it, toSearch, results, brokenFiles);
        processed += 1;
      } else {
        if (isDebugEnabled) {
          log.debug("majority of aps (%d, %d left) was already found in %s, stopping",
              maxPoints, missingPoints, firstFile(rankedFiles));
        }
        stoppedEarly = true;
        break;
      }
    }
    // Blacklisting at the all-files generation only fits when every closed file was visited, since
    // an unvisited file might hold the address.
    final boolean allChecked = !stoppedEarly && !it.hasNext();
    if (allChecked) {      
      blacklistMissing(toSearch, true);
    }
    promoteFilesOf(results);
    balanceOpenFiles();
    logRanked(results, scans);
    return Pair.of(processed, totalHits);
  }




  private void logSearchSummary(int scanSize, RankedFiles rankFiles) {
    if (rankFiles.isEmpty()) {
      log.debug("no points of %d found", scanSize);
    } else {
      final int countedPoints = sumPoints(rankFiles);
      final int maxPoints = topPoints(rankFiles);
      log.debug("found %d points of total %d, most points (%d) found in %s", 
          countedPoints, scanSize, maxPoints, firstFile(rankFiles));
    }
  }


  /**
   * Keyed by the BSSID of the returned location, not the address that was queried.
   */
  private void addToCache(ApType type, LocationProvider file, CellLocation2 cellLocation) {
    if (!ASSERTIONS_OFF && file == null) throw new AssertionError();
    final MacAddress2 mac = cellLocation.getBssid();
    final LruCache<MacAddress2, FileHit> cache = apCachesByType.get(type);
    cache.put(mac, new FileHit(file, cellLocation));
    if (isTracing()) {
      log.trace("added %s to %s cache, remaining cache size is %d",
          mac, type, cache.getCapacity() - cache.size());
    }
  }


  /**
   * Records each still-tracked address and type at the current open or all-files generation.
   * refreshGenerations reads these back, so only files with a higher generation are queried again
   * for them. Example: after an open search at openGeneration 7, each unfound AP address maps to
   * 7.
   */
  private void blacklistMissing(ApTracker toSearch, boolean inClosedFiles) {
    int g = generationOf(inClosedFiles);

    String level = null;
    if (isTracing()) {
      level = inClosedFiles ? "all" : "opened";
    }
    for (Entry<MacAddress2, Map<ApType, Integer>> entry : toSearch.entrySet()) {
      final MacAddress2 address = entry.getKey();
      for (Entry<ApType, Integer> state : entry.getValue().entrySet()) {
        final ApType type = state.getKey();
        final FallbackCountMap<MacAddress2> blacklist = blacklistFor(inClosedFiles, type);
        // The previous value is used only to trace changes.
        Integer cv = blacklist.put(address, g);
        if (isTracing() && (cv == null || (cv.intValue() != g))) {
          log.trace("blacklisting %s at %s %s generation %d", address, level, type, g);
        }
      }
    }
  }

  /**
   * fileIt must have just returned fileEntry. Cached hits are purged before the file is cleared
   * and unlinked, so no cache refers to it afterwards. The loaded prefix isn't refilled here;
   * removeFileEntry and addFile rebalance.
   */
  private void removeFile(FileEntry fileEntry, Iterator<FileEntry> fileIt) {
    if (log.isDebugEnabled()) {
      log.debug("removing " + fileEntry.getFile());
    }
    final LocationProvider file = fileEntry.getFile();
    removeFromCaches(file);
    file.clear();
    fileIt.remove();
  }
  

  /**
   * Sends one timed section per search when telemetry is enabled; elapsed is measured from ts.
   */
  private void logLookup(String type, int requestSize, int hitsFromCaches, int hitsFromFiles,
      int openTiles, int absentTiles, Timestamp ts) {
    if (TelemetryDispatcher.isEnabled()) {
      TelemetryDispatcher.dispatch(MapHelpers.timedSection("beaconLookup",
          MapHelpers.entry("tag", tag),
          MapHelpers.entry("type", type),
          MapHelpers.entry("total", requestSize),
          MapHelpers.entry("cached", hitsFromCaches),
          MapHelpers.entry("located", hitsFromFiles),
          MapHelpers.entry("activeTiles", openTiles),
          MapHelpers.entry("passiveTiles", absentTiles),
          MapHelpers.entry("elapsed", ts.elapsedMillis())));
    }
  }


  /**
   * Returns 0 for no results, so in the closed search any address with no hit starts the file
   * loop.
   */
  private static int topPoints(RankedFiles rankedFiles) {
    return rankedFiles.isEmpty() ? 0
        : rankedFiles.iterator().next().first.intValue();
  }


  /**
   * The ranking is built only when debug logging is on.
   */
  private void logRanked(Map<LocationProvider, ? extends Countable> locs, Collection<?> scans) {
    if (log.isDebugEnabled()) {
      final RankedFiles rankedFiles = rankFiles(locs);
      logSearchSummary(scans.size(), rankedFiles);
    }
  }



  /**
   * Searches the open files at the front of the file list for the remaining addresses.
   *
   * @param toSearch    the APs to search for, return immediately if this is empty
   * @param results     the results-per-file map, extended with every hit
   * @param brokenFiles if non-null, filled with the files that couldn't be read
   * @param wantedTypes the AP types to search for
   * @param scans       for logging purposes
   * @return a pair of the number of searched files and the number of hits
   */
  private Pair<Integer, Integer> searchOpenFiles(
      ApTracker toSearch, ResultMap results, List<LocationProvider> brokenFiles,
      Set<ApType> wantedTypes, List<NetworkScanResult> scans) {
    if (toSearch.isEmpty()) {
      log.debug("no aps left to search for in open files");
      return Pair.of(0, 0);
    }

    if (log.isDebugEnabled()) {
      log.debug("searching for %d/%d/%d aps in open files", 
          toSearch.countComplete(wantedTypes), toSearch.size(), scans.size());
    }

    // set generation of all addresses from open blacklist
    refreshGenerations(toSearch, false);

    final int completeCount = toSearch.countComplete(wantedTypes);
    int totalHits = 0;
    int processed = 0;
    // search open files, one by one
    for (Iterator<FileEntry> fileEntryIt = files.iterator(); fileEntryIt.hasNext();) {
      final FileEntry entry = fileEntryIt.next();
      final LocationProvider file = entry.getFile();
      // After balancing the loaded files form a prefix, so the first unloaded entry ends the open
      // search.
      if (!file.isAvailable()) {
        break;
      }
      totalHits += searchOpenFile(entry, fileEntryIt, toSearch, results, false, brokenFiles);
      processed += 1;
    }
    // Promotion only reorders here. searchClosedFiles or the next searchCaches rebalance runs
    // balanceOpenFiles.
    if (toSearch.countComplete(wantedTypes) < completeCount) {
      promoteFilesOf(results);
    }
    // All loaded files were visited, so the remaining addresses are blacklisted at openGeneration.
    blacklistMissing(toSearch, false);
    logRanked(results, scans);
    return Pair.of(processed, totalHits);
  }



  /**
   * Updates all generation numbers from the blacklist, either from open files or closed.
   *
   * @param toSearch      the addresses to search for; the generation number of each type
   *                      is replaced by the one found in the blacklist, or -1
   * @param inClosedFiles whether to use the all-files blacklist instead of the open-files one
   */
  private void refreshGenerations(ApTracker toSearch, boolean inClosedFiles) {
    int g = generationOf(inClosedFiles);
    String level = null;
    if (isTracing()) {
      level = inClosedFiles ? "all" : "opened";
      log.trace("newest %s file generation is %d", level, g);
    }
    for (Entry<MacAddress2, Map<ApType, Integer>> entry : toSearch.entrySet()) {
      MacAddress2 mac = entry.getKey();
      for (Entry<ApType, Integer> state : entry.getValue().entrySet()) {
        final ApType type = state.getKey();
        final FallbackCountMap<MacAddress2> blacklist = blacklistFor(inClosedFiles, type);
        // A missing address reads as -1, which is below every file generation, so all files are
        // searched for it.
        final int blacklistGeneration = blacklist.get(mac);
        if (!ASSERTIONS_OFF && blacklistGeneration < -1) throw new AssertionError();
        if (!ASSERTIONS_OFF && blacklistGeneration > g) throw new AssertionError();
        state.setValue(blacklistGeneration);
        if (isTracing()) {
          if (blacklistGeneration == -1) {
            log.trace("%s not found in %s blacklist", mac, level, type);
          } else {
            log.trace("found %s in %s %s blacklist with generation %d",
                mac, level, type, blacklistGeneration);
          }
        }
      }
    }
  }


  /**
   * Ranks the result files by hit count and moves them to the front, without loading or unloading
   * anything.
   */
  private void promoteFilesOf(Map<LocationProvider, ? extends Countable> locmap) {
    promoteFiles(rankFiles(locmap));
  }


  /**
   * Trace output needs both a debug build and debug logging.
   */
  private boolean isTracing() {
    return (BuildConfig.DEBUG && log.isDebugEnabled());
  }


  private boolean validateFile(LocationProvider file) {
    // A failed load during rebalancing that leaves the new file unloaded is taken as the new file
    // being broken. That file is removed from the list and the caches, and addFile returns null.
    if (!balanceOpenFiles() && !file.isAvailable()) {
      if (log.isErrorEnabled()) {
        log.error(file + " appears to be broken, removing...");
      }
      final Pair<FileEntry, Iterator<FileEntry>> entry = findEntry(file);
      if (!ASSERTIONS_OFF && entry == null) throw new AssertionError();
      removeFile(entry.first, entry.second);
      return false;
    } else {
      // A new file placed beyond the first maxOpenFiles stays unloaded after a successful balance
      // and counts as valid.
      if (log.isDebugEnabled() && !file.isAvailable()) {
        log.debug(file + " kept closed");
      }
      return true;
    }
  }


  /**
   * Throws on null, logs and returns when the file isn't in the list, and otherwise removes it and
   * rebalances so the next file takes the freed slot.
   */
  public void removeFileEntry(LocationProvider fileEntry) {
    if (fileEntry == null) throw new IllegalArgumentException("Can't remove a null file");
    final Pair<FileEntry, Iterator<FileEntry>> entry = findEntry(fileEntry);
    if (entry == null) {
      if (log.isWarnEnabled()) {
        log.warn("couldn't remove %s (not found)", fileEntry);
      }
      return;
    }
    removeFile(entry.first, entry.second);
    balanceOpenFiles();
  }


  public int fileCount() {
    return files.size();
  }


  public LocationProvider addFile(int index, String fileName) {
    if (log.isDebugEnabled()) {
      log.debug("adding file %s at index %d", fileName, index);
    }
    // Both counters are bumped before insertion, so the new file's generations exceed every
    // existing blacklist entry. Example: an address blacklisted at allGeneration 4 is searched
    // again in a file created at 5.
    final LocationProvider dataFile = LocationProvider.create(directory, fileName);
    final FileEntry fileEntry = new FileEntry(dataFile, ++openGeneration, ++allGeneration);
    files.add(clampIndex(index), fileEntry);
    // On failure the entry has already been removed from the list and the caches.
    if (!validateFile(dataFile)) {
      return null;
    } else {
      if (log.isDebugEnabled()) {
        log.debug("added file %s at generation %d/%d", dataFile, openGeneration, allGeneration);
      }
      return dataFile;
    }
  }


  /**
   * Requests the position of the beacons passed as parameters from the database.
   * This function is only guaranteed to return information about the AP types it is
   * told to look for. It may or may not return information for other types.
   *
   * @param scans the scanned beacons to locate
   * @param brokenFiles if this is non-null, it will be filled with broken file entries
   * @param tilesAreComplete if true, only the caches and the open files are searched
   * @param wantedTypes the AP types to search for
   * @return a result map containing all found positions, including ones in the
   *     cache. No defensive copying is done within this method.
   */
  public Map<LocationProvider, LocationResultSet> search(List<NetworkScanResult> scans,
      List<LocationProvider> brokenFiles, boolean tilesAreComplete, Set<ApType> wantedTypes) {
    // Returned empty when there are no files or no wanted types.
    ResultMap results = new ResultMap();
    if (isEmpty2()) {
      log.debug("no files to search in");
      return results;
    }
    if (wantedTypes.isEmpty()) {
      log.warn("no AP types specified to search for");
      return results;
    }

    final Timestamp ts = Timestamp.now();
    ApTracker toSearch = ApTracker.create(scans, wantedTypes);

    // Cache hits are taken first, and each file stage only searches what the previous stages left
    // unresolved.
    final int cacheHitsExact = searchCaches(toSearch, results, wantedTypes, scans);

    final Pair<Integer, Integer> setExact = searchOpenFiles(toSearch, results, brokenFiles, wantedTypes, scans);
    final Pair<Integer, Integer> setAdjacent;
    // Complete tiles mean the closed files are skipped, and the open-files blacklist is the only
    // one updated.
    if (tilesAreComplete) {
      setAdjacent = Pair.of(0, 0);
    } else {
      setAdjacent = searchClosedFiles(toSearch, results, brokenFiles, wantedTypes, scans);
    }

    // located adds the open and closed file hits; the tile counts are the files searched in each
    // stage.
    logLookup("ap_exact", scans.size(), cacheHitsExact,
        setExact.second + setAdjacent.second, 
        setExact.first, setAdjacent.first, ts);

    return results;
  }


  /**
   * idx advances only on success, so the added files keep their given order ahead of existing
   * files. Names [a,b,c] land at 0, 1 and 2; if b fails, c goes to 1. failedFiles is written only
   * when an add fails.
   */
  public void addFiles(List<String> fileNames, List<String> failedFiles) {
    int idx = 0;
    for (String nextName : fileNames) {
      if (addFile(idx, nextName) == null) {
        failedFiles.add(nextName);
      } else {
        idx++;
      }
    }
  }


  public boolean isEmpty2() {
    return files.isEmpty();
  }
}
