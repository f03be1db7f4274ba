/*
 * Records pairs of transaction id and user id in an in-memory list. The list is loaded at
 * construction from an encoded JSON file in the pasteboard directory and rewritten in full after
 * each save. A missing, undecodable or unparsable file yields an empty list. Saves and lookups are
 * serialized on a private lock, and lookups reload from disk when the list is empty.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.nio.charset.Charset;

/**
 * Represents a file-based storage for transactions and the users they belong to.
 */
@Deprecated
public final class TransactionStorage {

    private MRGSList transactions;

    /**
     * Guards the transactions field in saveTransaction and hasTransaction; the static
     * loadTransactions runs outside it.
     */
    private final Object lock = new Object();

    public TransactionStorage() {
        Optional<MRGSList> loadedTransactions = loadTransactions();
        transactions = loadedTransactions.isPresent() ? loadedTransactions.get() : new MRGSList();
    }

    /**
     * Reads the file on every call without touching any instance's list, returning empty when the
     * file is absent, cannot be decoded or is not a JSON list.
     */
    public static Optional<MRGSList> loadTransactions() {
        MRGSLog.function();
        byte[] data = MRGSFileManager.readFile(MRGSFileManager.getPastboardPath() + "transactions.dat");
        if (data == null) {
            return Optional.empty();
        } else {
            Optional<String> result = decode(data);
            if (result.isPresent()) {
                return Optional.ofNullable(MRGSJson.listWithString(result.get()));
            } else {
                MRGSLog.error("loadSkuDeveloperPayload can not decode payload");
                return Optional.empty();
            }
        }
    }

    private static Optional<String> decode(final byte[] bytes) {
        final String secretKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
        return Optional.ofNullable(MRGS.decode(bytes, secretKey.getBytes())).map(x -> new String(x, Charset.forName("utf-8")));
    }

    private static byte[] encode(final String data) {
        final String secretKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS);
        return MRGS.encode(data.getBytes(Charset.forName("utf-8")), secretKey.getBytes());
    }

    /**
     * An empty transaction is ignored, but userId is stored as given even when empty or null.
     * hasTransaction returns false for such user ids, so those entries never match.
     */
    public final void saveTransaction(String transaction, String userId) {
        MRGSLog.function();
        if (MRGSStringUtils.isEmpty(transaction)) {
            return;
        }

        synchronized (lock) {
            MRGSMap userObject = new MRGSMap();
            userObject.addObject("transaction", transaction);
            userObject.addObject("userId", userId);

            // Entries are appended without a duplicate check, so saving the same pair twice stores
            // it twice.
            transactions.add(userObject);

            // re-write the file prefs
            MRGSList tempTransactions = transactions;

            MRGSLog.function();
            // After the add the list holds at least one entry, so the file is rewritten on every
            // accepted save.
            if (tempTransactions != null && tempTransactions.size() != 0) {
                MRGSFileManager.writeFile(encode(MRGSJson.stringWithList(tempTransactions)), MRGSFileManager.getPastboardPath() + "transactions.dat");
            }


        }
    }

    public final boolean hasTransaction(String transaction, String userId) {
        if (MRGSStringUtils.isEmpty(transaction) || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        synchronized (lock) {
            // An empty in-memory list triggers a fresh read from disk, which picks up entries
            // written by another instance.
            if (transactions == null || transactions.size() == 0) {
                Optional<MRGSList> loadedTransactions = loadTransactions();
                transactions = loadedTransactions.isPresent() ? loadedTransactions.get() : new MRGSList();
            }

            MRGSMap userObject = new MRGSMap();
            userObject.addObject("transaction", transaction);
            userObject.addObject("userId", userId);

            // The lookup builds a new map with the same two entries and tests it with contains
            // against the stored maps.
            return transactions.contains(userObject);
        }
    }
}
