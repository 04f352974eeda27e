/*
 * Reads a binary positioning tile from a ByteBuffer and answers cell lookups by MAC address. The
 * constructor reads the header, checks the footer digest, then parses the section list and
 * dictionaries into group tables and IndexTables that later lookups share. find() searches the
 * primary groups and findUser() the secondary groups, both through findMatch. findUser can also
 * resolve venue and floor metadata through findTileMeta, with results kept in per-reader LRU
 * caches.
 */
package positioning;

import app.config2.Beacon;
import app.config2.XpsConfig;
import app.config2.Neighbour;
import app.diagnostics.Logger2;
import app.geo.CollectionUtils;
import app.geo.LruCache;
import app.geo.MathUtils;
import app.geo.Pair;
import app.wifi.MacAddress2;
import build.BuildConfig;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import positioning.SlabSearch.BlockResult;
import positioning.SlabSearch.PositionEntry;
import positioning.SlabSearch.SearchKey;
import positioning.SlabSearch.SlabInfoV1;
import positioning.SlabSearch.SlabInfoV2;

class PositioningTileReader implements CellResolver
{
	private final Logger2 log = Logger2.create("WPS.API.Wps3PositioningFileReaderImpl");

	// Dictionaries
	private final HashMap<DictionaryType, IndexTable> dictionaries = new HashMap<>();

	// Main location tables
	private double resolution;
	/**
	 * Bit width used as the search range for position lookups: 24 plus the bits needed to index
	 * positionDictionary, set only when a tile section exists.
	 */
	private byte positionBits;
	private IndexTable positionDictionary;
	private SlabInfoV1[] primaryGroups, secondaryGroups;

	// Positioning metadata tables
	private IndexTable metaDictionary;
	/**
	 * Each array is filled only when its section id appears in the section list; any that is
	 * absent stays null.
	 */
	private SlabInfoV1[] groupsType5, groupsType6, groupsType7, groupsType16, groupsType9, groupsType10, groupsType11, groupsType17;
	/**
	 * Set in parseBody to a fixed base plus the meta dictionary's index width, and only for
	 * sections that were present.
	 */
	private byte groupBitsType5, groupBitsType6, groupBitsType7, groupBitsType16;
	private SlabInfoV2[] venueMetaTables, floorMetaTables;

	// Global caching variables
	private final LruCache<Integer, BlockResult> venueCache;
	private final LruCache<Integer, BlockResult> floorCache;

	/**
	 * Read once from XpsConfig when the class loads and used by findUser when a match carries too
	 * few fields for its own values.
	 */
	private static final int defaultFloor = XpsConfig.getUserApCfn();
	private static final double defaultAltitude = XpsConfig.getUserApCfc();
	private static final int defaultVenue = XpsConfig.getUserApExtent();
	private static final boolean venueEnabled = XpsConfig.isIndoorDeterminationEnabled();

	/**
	 * The last 20 bytes hold a 4-byte tail followed by the digest. The digest is recomputed over
	 * the 6 header bytes, the tail and the UTF-8 suffix, and a mismatch fails only when
	 * BuildConfig.checkFooter is set.
	 */
	private static void verifyFooter(final ByteBuffer b, final byte[] header, final String checkSuffix) throws FileReadException
	{
		((Buffer) b).position(b.limit() - 20);
		final byte[] tail = new byte[4];
		b.get(tail);
		final byte[] digest = new Md4Digest().update(header).update(tail).update(CollectionUtils.toUtf8Bytes(checkSuffix)).digest();
		final byte[] check = new byte[digest.length];
		b.get(check);

		if (BuildConfig.checkFooter && !Arrays.equals(check, digest)) {
			throw new FileReadException("bad footer");
		}
	}

	/**
	 * Order matters: the header must be read before the footer check uses it, and the body is then
	 * parsed with a fresh BitReader starting at bit 0 of the same buffer.
	 */
	PositioningTileReader(final ByteBuffer b, final String checkSuffix) throws FileReadException
	{
		final byte[] header = readHeader(b);
		verifyFooter(b, header, checkSuffix);
		parseBody(BitReader.wrap(b, 0L));
		venueCache = new LruCache<>(XpsConfig.getVenueCacheMaxSize());
		floorCache = new LruCache<>(XpsConfig.getFloorCacheMaxSize());
	}

	private static byte[] readHeader(final ByteBuffer b) throws FileReadException
	{
		// The first two bytes are an unsigned day count since the epoch, and 0xFFFF means no
		// expiry. For example, an expiry of 100 throws once the current day number exceeds 100.
		final int expiry = b.getShort() & 0xFFFF;
		if (expiry != 0xFFFF && (System.currentTimeMillis() / 86400_000L) > expiry) {
			throw new FileReadException("tile is expired");
		}
		// Rewinds to the buffer's mark and copies 6 bytes, which become the header input to the
		// footer digest.
		final byte[] res = new byte[6];
		((Buffer) b).reset();
		((Buffer) b).position(b.position());
		b.get(res);
		return res;
	}

	/**
	 * Reads a 3-bit count followed by that many 5-bit values, padding with zeros up to minSize.
	 * For example, a count of 1 with minSize 2 gives [w0, 0], which keeps index 1 valid for
	 * computeResolution.
	 */
	private static byte[] readByteArray(final BitReader r, final int minSize)
	{
		final int size5 = r.readBits(3);
		final byte[] values = new byte[Math.max(size5, minSize)];

		for (int i = 0, e = size5; i < e; i++) {
			final byte b5 = r.readByte(5);
			values[i] = b5;
		}

		r.alignToByte();
		return values;
	}

	@SuppressWarnings("SameParameterValue")
	private static SlabInfoV1[] readGroups(
			final BitReader br, final BitReader offSets, final int fields, final int minFields, final int posBits) throws FileReadException
	{
		// Throws when the 2-bit custom field count falls below minFields. Each group header is
		// reached through a 24-bit byte offset that is converted to bits for offSets.seek.
		final int customFields = br.readBits(2);
		if (customFields < minFields) {
			throw new FileReadException("too few custom fields");
		}
		final byte[] widths = readByteArray(br, fields);
		final int ngroups = br.readBits(24);
		final SlabInfoV1[] info = new SlabInfoV1[ngroups];
		for (int i = 0; i < ngroups; i++) {
			info[i] = readGroup(offSets.seek(8L * br.readBits(24)), customFields, widths, posBits);
		}
		return info;
	}

	private static SlabInfoV1 readGroup(
			final BitReader r, final int customFields, final byte[] widths, final int posBits) throws FileReadException
	{
		final SlabInfoV1 group = new SlabInfoV1();
		// The precision is the caller's posBits plus a positive 3-bit extra. Latitude and
		// longitude minima are signed values whose widths grow with that precision.
		final int extraBits = posBits + SlabSearch.requirePositive(r.readByte(3));
		final int minLat = r.readSigned(MathUtils.ceilLog2(180) + extraBits);
		final int minLon = r.readSigned(MathUtils.ceilLog2(360) + extraBits);

		group.minLat = minLat;
		group.minLon = minLon;
		group.latBits = SlabSearch.requirePositive(r.readByte(5));
		group.lonBits = SlabSearch.requirePositive(r.readByte(5));
		r.alignToByte();

		group.count = SlabSearch.toInt(r.readVarint());
		if (customFields > 0) {
			group.offsets = new long[customFields];
			for (int i = 0, e = customFields; i < e; i++) {
				group.offsets[i] = r.readVarint();
			}
		}
		// Once the header has been consumed, the reader's position and remaining bits, rounded up
		// to bytes, mark where the group payload starts and how long it is.
		group.start = BitReader.bitsToBytes(r.position());
		group.size = BitReader.bitsToBytes(r.remaining());

		if (group.minLat == 0 && group.minLon == 0) {
			throw new FileReadException("bad min lat/lon");
		}

		group.widths = widths;
		// For example, extraBits 17 gives a scale of 1/131072 per stored unit.
		group.scale = 1.0 / (1L << extraBits);
		return group;
	}

	private static SlabInfoV2[] readMetaTables(final BitReader r, final BitReader offSets) throws FileReadException
	{
		// The field count and widths are read only to advance the reader and are then discarded.
		r.readBits(2); // metadata field count
		readByteArray(r, 0);
		final SlabInfoV2[] tables = new SlabInfoV2[r.readBits(24)];
		for (int i = 0, e = tables.length; i < e; i++) {
			tables[i] = readMetaTable(offSets.seek(8L * r.readBits(24)));
		}
		return tables;
	}

	private static SlabInfoV2 readMetaTable(final BitReader r) throws FileReadException
	{
		final SlabInfoV2 table = new SlabInfoV2();

		// The layout is three 16-bit counts (offsets, count2, sizes), then 5-bit sizes, then byte
		// alignment, then varints for count, offsetBits and each offset.
		int noOffsets = r.readBits(16);
		table.count2 = r.readBits(16);
		int numSizes = r.readBits(16);

		table.sizes = new byte[numSizes];
		for (int i = 0; i < numSizes; i++) {
			final byte val = r.readByte(5);
			table.sizes[i] = val;
		}

		r.alignToByte();

		table.count = SlabSearch.toInt(r.readVarint());
		table.offsetBits = SlabSearch.toByte(r.readVarint());

		if (noOffsets > 0) {
			table.offsets = new long[noOffsets];
			for (int i = 0, e = noOffsets; i < e; i++) {
				table.offsets[i] = r.readVarint();
			}
		}

		table.start = BitReader.bitsToBytes(r.position());
		table.size = BitReader.bitsToBytes(r.remaining());

		return table;
	}

	private void parseBody(final BitReader r) throws FileReadException
	{
		final boolean isDebug = log.isDebugEnabled();
		// Before the footer, two 32-bit byte distances from the end: the section list at 160 bits
		// and the dictionaries, which follow the sections, at 192 bits.
		final long end = r.limit();
		// Both distances are byte counts taken back from the end, converted to bit positions.
		final long sections = end - BitReader.bytesToBits(SlabSearch.toInt(r.seek(end - 160).readLong(32)));
		final long dictionaryStart = end - BitReader.bytesToBits(SlabSearch.toInt(r.seek(end - 192).readLong(32)));
		final BitReader offSets = r.slice(0L, end);
		// Narrows r to the section list so hasMore stops where the dictionaries begin.
		r.setRange(sections, dictionaryStart - sections);
		boolean hasTiles = false;
		boolean hasMetaData = false;
		while (r.hasMore()) {
			// Each section starts with a 5-bit id. Ids 0, 1, 3 and 4 mark the tile as needing the
			// position dictionary, and ids 5, 6, 7 and 16 mark it as needing the meta dictionary.
			final int sectionId = r.readBits(5);
			switch (sectionId) {
				case 0:
					assert primaryGroups == null;
					hasTiles = true;
					// Primary groups use two width fields and 15 position bits. Their second width
					// sets the resolution used by find().
					resolution = computeResolution(primaryGroups = readGroups(r, offSets, 2, 0, 15));
					break;
				case 1:
					assert secondaryGroups == null;
					hasTiles = true;
					secondaryGroups = readGroups(r, offSets, 0, 0, 15);
					break;
				case 3:
				case 4: {
					hasTiles = true;
					venueMetaTables = readMetaTables(r, offSets);
				}
				break;
				case 5:
					assert groupsType5 == null;
					groupsType5 = readGroups(r, offSets, 0, 0, 11);
					hasMetaData = true;
					break;
				case 6:
					assert groupsType6 == null;
					groupsType6 = readGroups(r, offSets, 0, 0, 11);
					hasMetaData = true;
					break;
				case 7:
					assert groupsType7 == null;
					groupsType7 = readGroups(r, offSets, 0, 0, 11);
					hasMetaData = true;
					break;
				case 16:
					assert groupsType16 == null;
					groupsType16 = readGroups(r, offSets, 0, 0, 11);
					hasMetaData = true;
					break;
				case 17:
					assert groupsType17 == null;
					groupsType17 = readGroups(r, offSets, 0, 0, 11);
					break;
				case 9:
					assert groupsType9 == null;
					groupsType9 = readGroups(r, offSets, 0, 0, 11);
					break;
				case 10:
					assert groupsType10 == null;
					groupsType10 = readGroups(r, offSets, 0, 0, 11);
					break;
				case 11:
					assert groupsType11 == null;
					groupsType11 = readGroups(r, offSets, 0, 0, 11);
					break;
				case 22: {
					venueMetaTables = readMetaTables(r, offSets);
				}
				break;
				case 23: {
					floorMetaTables = readMetaTables(r, offSets);
				}
				break;
				default: {
					// Skip the unknown section
					r.readBits(2); // metadata field count
					readByteArray(r, 0);
					int noTables = r.readBits(24);
					for (int i = 0, e = noTables; i < e; i++) {
						offSets.seek(8L * r.readBits(24));
					}
				}
				break;
			}
		}

		// The dictionary area stops 192 bits before the end, which excludes the trailing distances
		// and footer.
		r.setRange(dictionaryStart, end - 192 - dictionaryStart);

		// The dictionaries are read in a fixed order: the position dictionary, then the meta
		// dictionary, then the typed dictionaries until the range runs out.
		if (hasTiles) {
			final IndexTable dict = new IndexTable((byte) 24, r);
			positionDictionary = dict;
			// For example, 1000 entries give ceilLog2 of 10, so positionBits is 34. A single entry
			// still adds at least 1 bit.
			positionBits = (byte) (24 + Math.max(1, MathUtils.ceilLog2(dict.getEntryCount())));
		}

		if (hasMetaData) {
			final IndexTable dict = new IndexTable((byte) 20, r);
			metaDictionary = dict;
			final int metaBits = Math.max(1, MathUtils.ceilLog2(dict.getEntryCount()));
			if (groupsType5 != null) groupBitsType5 = (byte) (32 + metaBits);
			if (groupsType6 != null) groupBitsType6 = (byte) (44 + metaBits);
			if (groupsType7 != null) groupBitsType7 = (byte) (28 + metaBits);
			if (groupsType16 != null) groupBitsType16 = (byte) (36 + metaBits);
		}

		while (r.hasMore()) {
			// Ids that DictionaryType does not know are logged and are not stored.
			final int dictId = r.readBits(5);
			final DictionaryType dictType = DictionaryType.fromId(dictId);
			if (dictType != null) {
				if (isDebug) {
					log.debug("parsing dictionary: type=%s, bitsPerEntry=%d", dictType.name(), dictType.bitsPerEntry);
				}
				final IndexTable dict = new IndexTable(dictType.bitsPerEntry, r);
				if (isDebug) {
					log.debug("dictionary parsed: length=%d", dict.getEntryCount());
				}
				dictionaries.put(dictType, dict);
			}
			else {
				log.warn("unknown dictionary type %d", dictId);
			}
		}
	}

	/**
	 * Carries the matched entry together with an offsets array taken from the groups searched in
	 * findMatch.
	 */
	private static class MatchResult extends PositionEntry
	{
		final long[] timestamps;

		MatchResult(final PositionEntry e, final long[] timestamps)
		{
			super(e);
			this.timestamps = timestamps;
		}
	}

	@SuppressWarnings("ConstantConditions")
	private static MatchResult findMatch(
			final SearchKey key, final BitReader r,
			final SlabInfoV1[] groups, final IndexTable dictionary, final byte range, final byte dictShift)
	{
		// Returns null for a tile that lacked the relevant sections, so callers treat it as no
		// match.
		if (dictionary == null || groups == null) return null;

		// Look up the key in the dictionary
		final int index = dictionary.indexOf(SlabSearch.shiftRight(key.key, dictShift), r);
		if (index < 0) {
			return null; // Nothing is found in the dictionary
		}

		final SearchKey searchKey = new SearchKey(key, index, dictShift);

		// Groups are searched in array order and the first hit wins. SlabSearch.rotateRight is
		// applied to the shared array at the hit index before the result is built.
		for (int i = 0, e = groups.length; i < e; i++) {
			final PositionEntry entry = (PositionEntry) SlabSearch.findClosest(searchKey, r, groups[i], range);
			if (entry != null) {
				SlabSearch.rotateRight(groups, i);
				return new MatchResult(entry, groups[i].offsets);
			}
		}

		return null;
	}

	private Pair<CellLocation2, long[]> locateByCells(
			final MacAddress2 address, final BitReader r,
			final SlabInfoV1[] groups, final double resolution,
			final Location2.Source source)
	{
		final MatchResult match = findMatch(new SearchKey(address.getValue()), r, groups, positionDictionary, positionBits, (byte) 24);
		if (match == null) {
			return null;
		}

		// Derived from the entry's first two fields. For example, with a resolution of 1/45 and
		// offsets[1] = 9, distance = 0.2 + 0.1667 ≈ 0.367. An infinite resolution is passed
		// through unchanged.
		final int radius = match.offsets[0] + 18;
		final double distance = Double.isInfinite(resolution)
				? resolution
				: (resolution * match.offsets[1] + (20.0 / 120.0));
		// The timestamp exists only when the entry has a third field and the group supplies at
		// least one offset. It is their product.
		final Integer timestamp = (match.offsets.length >= 3 && match.timestamps.length >= 1)
				? (match.offsets[2] * (int) match.timestamps[0])
				: null;

		return Pair.of(new CellLocation2(
				address, match.location, radius, distance, timestamp, source), match.timestamps);
	}

	private static String decodeUtf8(final byte[] value) throws FileReadException
	{
		try {
			return new String(value, "UTF-8");
		}
		catch (final UnsupportedEncodingException e) {
			throw new FileReadException("Invalid blob data" + e.getMessage());
		}
	}

	private Neighbour readVenue(final int[] stats, final BitReader offsets) throws FileReadException
	{
		// The venue is skipped when indoor determination is off, when there are fewer than four
		// fields, or when the id is zero.
		if (!venueEnabled) return null; // Venue data isn't enabled
		if (stats.length < 4) return null; // Didn't have venue
		// The high bits hold the id and the low 7 bits the accuracy. For example, 1000 gives venue
		// id 7 and accuracy 104/100 = 1.04.
		final int venueId = stats[3] >> 7;
		if (venueId == 0) return null;

		BlockResult results = venueCache.get(venueId);
		if (results == null) {
			results = findTileMeta(venueId, offsets, venueMetaTables);
			venueCache.put(venueId, results);
		}

		// A cached or freshly found block with no id or no name block is rejected.
		if (results.ids.length < 1 || results.blocks.length < 1) {
			throw new FileReadException("Invalid venue data found");
		}

		final long venueLong = results.ids[0];

		final String displayName = decodeUtf8(results.blocks[0]);
		final float venueAccuracy = readAccuracy(stats, 3);
		final Beacon b = readFloor(stats, offsets);

		return new Neighbour(venueLong, displayName, venueAccuracy, b);
	}

	private static float readAccuracy(int[] stats, int offset)
	{
		return (float) ((stats[offset] & 127) / 100.0);
	}

	private Beacon readFloor(final int[] stats, final BitReader offsets) throws FileReadException
	{
		if (stats.length < 5) return null;
		final int floorId = stats[4] >> 7;
		if (floorId == 0) return null;

		BlockResult results = floorCache.get(floorId);
		if (results == null) {
			results = findTileMeta(floorId, offsets, floorMetaTables);
			floorCache.put(floorId, results);
		}

		// A floor needs two ids: the floor id and an altitude code. For example, a code of 125
		// gives 125/10 − 10 = 2.5.
		if (results.ids.length < 2 || results.blocks.length < 1) {
			throw new FileReadException("Invalid floor data found");
		}

		final long longFloorId = results.ids[0];
		final float cartesianAltitude = (float) (results.ids[1] / 10.0) - 10f;
		final float accuracy = readAccuracy(stats, 4);

		final String name = decodeUtf8(results.blocks[0]);

		return new Beacon(longFloorId, name, cartesianAltitude, accuracy);
	}

	/**
	 * Searches the given meta tables for the block with the given key.
	 */
	BlockResult findTileMeta(final int id, final BitReader r, final SlabInfoV2[] tables) throws FileReadException
	{
		final SearchKey venueSearch = new SearchKey(id);
		for (SlabInfoV2 table : tables) {
			final BlockResult result = (BlockResult) SlabSearch.findClosest(venueSearch, r, table, table.offsetBits);
			if (result != null) return result;
		}

		throw new FileReadException("Meta information couldn't be found");
	}

	private static double computeResolution(final SlabInfoV1[] groups)
	{
		// Uses the second width w as 1/(3·(2^w − 1)). For example, w = 4 gives 1/45. With no
		// groups the result is infinity, which locateByCells passes through.
		if (groups.length > 0 && groups[0].widths.length > 0) {
			return 1 / (3.0 * (((1L << groups[0].widths[1]) - 1)));
		}
		return Double.POSITIVE_INFINITY;
	}

	@Override
	public CellLocation2 findUser(final MacAddress2 address, final BitReader r) throws FileReadException
	{
		final MatchResult match = findMatch(new SearchKey(address.getValue()), r, secondaryGroups, positionDictionary, positionBits, (byte) 24);
		if (match == null) {
			return null;
		}

		// Entries lacking the third field, or with fewer than two group offsets, get the
		// configured default floor, altitude and venue.
		if (match.offsets.length < 3 || match.timestamps.length < 2) {
			return new CellLocation2(
					address, match.location, defaultFloor, defaultAltitude, defaultVenue, Location2.Source.USER);
		}

		// For example, offsets[1] = 30000 and timestamps[1] = 5000 give 35000/10 − 2000 = 1500.
		final double distanceMeters = (match.offsets[1] + match.timestamps[1]) / 10.0 - 2000.0;
		// The low 3 bits select the altitude quality and the remaining bits equal to 1 set the
		// boolean flag. For example, 9 gives HQ and true.
		final int qq = match.offsets[2];
		final Location2.AltitudeType altitudeType = toQuality(qq & 7);

		// The match's fields are passed to readVenue as its stats, so fields 3 and 4 carry the
		// venue and floor ids.
		return new CellLocation2(
				address, match.location.getLatitude(), match.location.getLongitude(), null, null, defaultFloor, defaultAltitude, defaultVenue, (
						qq >> 3) == 1, distanceMeters, readVenue(match.offsets, r), Location2.Source.USER, altitudeType);
	}

	private static Location2.AltitudeType toQuality(final int int7)
	{
		// Values other than 1, 2 and 3 map to UNKNOWN.
		switch (int7) {
			case 1:
				return Location2.AltitudeType.HQ;
			case 2:
				return Location2.AltitudeType.MQ;
			case 3:
				return Location2.AltitudeType.LQ;
		}

		return Location2.AltitudeType.UNKNOWN;
	}

	@Override
	public CellLocation2 find(final MacAddress2 address, final BitReader r)
	{
		// Searches only the primary groups and discards the offsets paired with the location.
		final Pair<CellLocation2, long[]> match = locateByCells(address, r, primaryGroups, resolution, Location2.Source.HQ);
		if (match == null) {
			return null;
		}
		return match.first;
	}

	private static enum DictionaryType
	{
		/**
		 * Each constant pairs the 5-bit id found in the tile with the entry bit width passed to
		 * IndexTable.
		 */
		GSM_CHANNEL(10, (byte) 10), UMTS_CHANNEL(11, (byte) 14), LTE_CHANNEL(12, (byte) 18), NR_CHANNEL(13, (byte) 22);

		public static DictionaryType fromId(final int id)
		{
			// A linear scan that returns null for unknown ids, which parseBody logs as a warning.
			for (final DictionaryType type : EnumSet.allOf(DictionaryType.class)) {
				if (type.typeId == id) return type;
			}
			return null;
		}

		private final int typeId;
		private final byte bitsPerEntry;

		private DictionaryType(final int typeId, final byte bitsPerEntry)
		{
			this.typeId = typeId;
			this.bitsPerEntry = bitsPerEntry;
		}
	}
}
