/*
 * Keeps, per SKU, the developer payload and the user id that was current when it was stored. They
 * live in a map cached in memory and saved as an encoded JSON file in the pasteboard directory.
 * Whichever method runs first loads the map lazily, and a missing or unreadable file starts an
 * empty map. Each value is itself a JSON string with userId and developerPayload keys, which the
 * getters parse on every lookup. Each put updates the cache and rewrites the whole file.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

public final class DeveloperPayloadStore {

    /**
     * Cache holding the SKU to payload object map
     */
    private Optional<MRGSMap> payloadCache = Optional.empty();

    /**
     * Fetch saved payload if there is some.
     *
     * @param sku sku for operation
     * @return developer payload
     */
    public final Optional<String> getDeveloperPayload(String sku) {
        MRGSLog.function();

        // at first, try to read the cache
        if (!payloadCache.isPresent()) {
            // An empty map is cached when the file is absent or cannot be decoded, so later calls
            // do not read the disk again.
            payloadCache = Optional.of(loadSkuStorageCache().orElse(new MRGSMap()));
        }
        MRGSLog.d("MRGSBilling getDeveloperPayload " + payloadCache.get());

        // fetch the payload from it
        final Optional<String> payloadObjectJson = Optional.ofNullable(sku)
                .map((key) -> payloadCache.get().get(key))
                .map((obj) -> (String) obj);
        if (payloadObjectJson.isPresent()) {
            Optional<MRGSMap> parsedPayloadObject = Optional.ofNullable(MRGSJson.mapWithString(payloadObjectJson.get()));
            if (parsedPayloadObject.isPresent()) {
                MRGSLog.d("MRGSBilling getOriginalDeveloperPayload: " + parsedPayloadObject.get().get("developerPayload"));
                return Optional.ofNullable((String) parsedPayloadObject.get().get("developerPayload"));
            }
        } else {
            MRGSLog.d("MRGSBilling getOriginalDeveloperPayload no payload found for sku: " + sku);
        }

        return payloadObjectJson;
    }

    /**
     * Uses the same lazy load and SKU lookup as getDeveloperPayload but reads the userId field of
     * the stored entry; a null or unknown SKU gives an empty result.
     */
    public final Optional<String> getPayloadUserId(String sku) {
        if (!payloadCache.isPresent()) {
            payloadCache = Optional.of(loadSkuStorageCache().orElse(new MRGSMap()));
        }
        MRGSLog.d("MRGSBilling getDeveloperPayload " + payloadCache.get());

        final Optional<String> payloadObjectJson = Optional.ofNullable(sku)
                .map((key) -> payloadCache.get().get(key))
                .map((obj) -> (String) obj);
        if (payloadObjectJson.isPresent()) {
            Optional<MRGSMap> parsedPayloadObject = Optional.ofNullable(MRGSJson.mapWithString(payloadObjectJson.get()));
            if (parsedPayloadObject.isPresent()) {
                return Optional.ofNullable((String) parsedPayloadObject.get().get("userId"));
            }
        }
        return payloadObjectJson;
    }

    /**
     * Store developer payload for specific SKU to file
     *
     * @param sku              sku for operation
     * @param developerPayload developer payload
     */
    public final void putDeveloperPayload(String sku, @Nullable String developerPayload) {
        // When no user is signed in, the stored userId becomes an empty string.
        final Optional<String> userId = MRGSUsers.getInstance().getCurrentUserIdOptional();

        if (sku == null) {
            MRGSLog.d("MRGSBilling putDeveloperPayload sku is null");
            return;
        }

        MRGSMap payloadObject = new MRGSMap();
        payloadObject.setObject("userId", userId.orElse(""));
        // A null payload is stored as an empty string, so getDeveloperPayload then returns an
        // empty string rather than an empty Optional.
        payloadObject.setObject("developerPayload", developerPayload == null ? "" : developerPayload);
        final String payloadJson = payloadObject.asJsonString();

        if (!payloadCache.isPresent()) {
            payloadCache = Optional.of(loadSkuStorageCache().orElse(new MRGSMap()));
        }

        // A repeated SKU overwrites the earlier entry, so only the latest payload per SKU is kept.
        payloadCache.get().put(sku, payloadJson);
        MRGSLog.d("MRGSBilling putDeveloperPayload: " + developerPayload + " for sku: " + sku);
        // The whole map is encoded and written back on every put, not just the changed entry.
        storeSkuStorageToCache(payloadCache);
    }

    /**
     * Returns empty when the file does not exist, when decoding fails, or when the decoded text
     * does not parse as a JSON map.
     */
    private static Optional<MRGSMap> loadSkuStorageCache() {
        MRGSLog.function();
        byte[] data = MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + "developerPayload.dat");

        if (data == null) {
            return Optional.empty();
        } else {
            Optional<String> result = decode(data);
            if (result.isPresent()) {
                return Optional.ofNullable(MRGSJson.mapWithString(result.get()));
            } else {
                MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
                return Optional.empty();
            }
        }
    }

    private static Optional<String> decode(byte[] bytes) {
        final String secretKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
        // The key comes from MRGSDefine, and the decrypted bytes are read as UTF-8.
        return Optional.ofNullable(MRGS.decode(bytes, secretKey.getBytes())).map(x -> new String(x, Charset.forName("utf-8")));
    }

    private static byte[] encode(String data) {
        final String secretKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
        // Uses the same key and UTF-8 charset as decode, so files written here can be read back by
        // loadSkuStorageCache.
        return MRGS.encode(data.getBytes(Charset.forName("utf-8")), secretKey.getBytes());
    }

    private static void storeSkuStorageToCache(final Optional<MRGSMap> optionalPayloadCache) {
        // Nothing is written for a null or empty Optional, which leaves any existing file
        // unchanged.
        if (optionalPayloadCache != null && optionalPayloadCache.isPresent()) {
            final String json = optionalPayloadCache.get().asJsonString();
            MRGSFileManager.writeFile(encode(json), MRGSFileManager.getPastboardPath() + "developerPayload.dat");
        }
    }
}
