package com.evmerex.util;

import com.evmerex.util.plist.PElement;
import com.evmerex.util.plist.PList;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * ManifestUtil.java
 * Turns a build identity of a build manifest into the request a signing server (TSS) answers
 * with a ticket. The caller adds the device's ApECID.
 */
public class ManifestUtil {

	/** The restore behavior of the build identity to sign */
	public enum Type {
		ERASE("Erase"), UPDATE("Update");

		private final String behavior;

		Type(final String behavior) {
			this.behavior = behavior;
		}
	}

	private static final ManifestUtil instance = new ManifestUtil();

	private static final String BUILD_IDENTITIES = "BuildIdentities";
	private static final String INFO = "Info";
	private static final String RESTORE_BEHAVIOR = "RestoreBehavior";
	private static final String MANIFEST = "Manifest";
	private static final String[] IDENTITY_NUMBERS = {"ApChipID", "ApBoardID", "ApSecurityDomain"};
	private static final String UNIQUE_BUILD_ID = "UniqueBuildID";
	private static final String PARTIAL_DIGEST = "PartialDigest";
	/** What a request carries of each component: the rest (its Info) stays in the manifest */
	private static final String[] COMPONENT_KEYS = {"Digest", PARTIAL_DIGEST, "Trusted", "BuildString"};
	/** Signed by the baseband's own request, not the application processor's */
	private static final String BASEBAND_FIRMWARE = "BasebandFirmware";

	public static ManifestUtil getInstance() {
		return instance;
	}

	private ManifestUtil() {}

	/**
	 * @param buildManifest A BuildManifest.plist
	 * @param type The restore behavior to sign
	 * @return The request for the first build identity of that behavior, or null when there is none
	 */
	public PList convertToRequest(final PList buildManifest, final Type type) {
		if (!buildManifest.contains(BUILD_IDENTITIES)) {
			return null;
		}
		for (PElement<?> identity : buildManifest.get(BUILD_IDENTITIES).values()) {
			if (identity.contains(INFO) && identity.get(INFO).contains(RESTORE_BEHAVIOR)
					&& type.behavior.equals(identity.get(INFO).get(RESTORE_BEHAVIOR).asString())) {
				return toRequest(identity);
			}
		}
		return null;
	}

	private PList toRequest(final PElement<?> identity) {
		final PList request = new PList();
		request.set("@HostPlatformInfo", "mac");
		request.set("@UUID", UUID.randomUUID().toString().toUpperCase());
		for (String key : IDENTITY_NUMBERS) {
			if (identity.contains(key)) {
				request.set(key, number(identity.get(key)));
			}
		}
		request.set("ApProductionMode", true);
		if (identity.contains(UNIQUE_BUILD_ID)) {
			request.set(UNIQUE_BUILD_ID, identity.get(UNIQUE_BUILD_ID).asData());
		}
		boolean img3 = false;
		final PElement<?> manifest = identity.get(MANIFEST);
		for (String name : manifest.keys()) {
			final PElement<?> entry = manifest.get(name);
			if (BASEBAND_FIRMWARE.equals(name) || !entry.contains("Digest") && !entry.contains(PARTIAL_DIGEST)) {
				continue;
			}
			final Map<String, Object> component = new LinkedHashMap<>();
			for (String key : COMPONENT_KEYS) {
				if (entry.contains(key)) {
					component.put(key, entry.get(key).get());
				}
			}
			img3 |= component.containsKey(PARTIAL_DIGEST);
			request.set(name, component);
		}
		// Components with partial digests are IMG3 images, signed by an APTicket; the rest by an IMG4 one
		request.set(img3 ? "@APTicket" : "@ApImg4Ticket", true);
		return request;
	}

	/** Manifests write chip, board and domain as hex strings ("0x8960"); requests carry numbers */
	private static long number(final PElement<?> element) {
		final Object value = element.get();
		return value instanceof Number ? ((Number) value).longValue() : Long.decode(value.toString().trim());
	}
}
