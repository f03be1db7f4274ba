/*
 * Remembers transactions per user so hasRecentTransaction can tell whether a transaction ID was
 * already seen for that user within the last six days. The set is stored as an encoded JSON array
 * in transactions.dat under the pastboard path. saveTransaction rewrites the whole file from
 * memory, and hasRecentTransaction reads the file only while the in-memory set is empty. Both
 * methods lock the instance, so loading and saving never interleave.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseStore {
    /**
     * 6 days × 86400 = 518400 seconds, compared with MRGS.timeUnix() minus a stored transaction
     * time.
     */
    private static final long TRANSACTION_TTL_SECONDS = TimeUnit.DAYS.toSeconds(6);
    // Key material, each value is XOR-ed with (index + 39) on use
    private static final int[] xorKeyBytes = {
            0x50, 0x4C, 0x41, 0x43, 0x45, 0x48, 0x4F, 0x4C, 0x44, 0x45, 0x52
    };
    /**
     * Replaced as a whole when loaded from the file; the loaded set holds one record per equal
     * key.
     */
    private HashSet<TransactionRecord> transactions = new HashSet<>();

    public synchronized void saveTransaction(TransactionRecord transaction) {
        // Records without a transaction ID are neither kept nor written.
        if (MRGSStringUtils.isEmpty(transaction.getTransactionId())) {
            return;
        }

        // If an equal record is already present, it is removed and the new one added, so the newer
        // record's fields replace the old ones.
        if (!transactions.add(transaction)) {
            transactions.remove(transaction);
            transactions.add(transaction);
        }
        if (transactions.isEmpty()) {
            return;
        }
        final JSONArray jsonArray = new JSONArray();
        // A record that fails to serialise is logged and left out, and the rest are still written.
        for (TransactionRecord record : transactions) {
            try {
                jsonArray.put(record.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGSBilling couldn't save transaction, cause: " + e);
            }
        }
        final Charset utf8 = Charset.forName("utf-8");
        final byte[] data = jsonArray.toString().getBytes(utf8);
        final StringBuilder xorKey = new StringBuilder();
        // The key is built at run time from the table and must be built the same way in both
        // methods, or decoding fails.
        for (int i = 0; i < xorKeyBytes.length; ++i) {
            xorKey.append((char) (xorKeyBytes[i] ^ (i + 39)));
        }
        final byte[] encode = MRGS.encode(data, xorKey.toString().getBytes());
        final String transactionPath = MRGSFileManager.getPastboardPath() + "transactions.dat";
        MRGSFileManager.writeFile(encode, transactionPath);
    }

    /**
     * Returns false for an empty transaction ID or user ID without touching the file.
     */
    public synchronized boolean hasRecentTransaction(String transactionId, String userId) {
        if (MRGSStringUtils.isEmpty(transactionId) || MRGSStringUtils.isEmpty(userId)) {
            return false;
        }

        // Loads lazily: only an empty in-memory set triggers a read, so saving first means the
        // file is never merged in.
        if (transactions.isEmpty()) {
            String transactionsPath = MRGSFileManager.getPastboardPath() + "transactions.dat";

            byte[] contents = MRGSFileManager.readFile(transactionsPath);
            if (contents != null) {
                final StringBuilder xorKey = new StringBuilder();
                for (int i = 0; i < xorKeyBytes.length; ++i) {
                    xorKey.append((char) (xorKeyBytes[i] ^ (i + 39)));
                }

                byte[] decoded = MRGS.decode(contents, xorKey.toString().getBytes());
                // An unreadable file leaves an empty set, so every lookup returns false.
                if (decoded == null) {
                    MRGSLog.d("MRGSBilling couldn't decode transactions");
                    transactions = new HashSet<>();
                } else {
                    final Map<TransactionRecord, TransactionRecord> map = new HashMap<>();
                    final String json = new String(decoded, Charset.forName("utf-8"));
                    try {
                        final JSONArray jsonArray = new JSONArray(json);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            final JSONObject jsonObject = jsonArray.getJSONObject(i);
                            final TransactionRecord transaction = new TransactionRecord(jsonObject);

                            // Duplicates are settled by keeping the record with the greatest
                            // transaction time.
                            final TransactionRecord alternative = map.get(transaction);
                            if (alternative == null
                                    || alternative.getTransactionTime() < transaction.getTransactionTime()) {
                                map.put(transaction, transaction);
                            }
                        }
                        transactions = new HashSet<>(map.values());
                    } catch (JSONException e) {
                        // Malformed JSON is logged and treated as no stored transactions.
                        MRGSLog.error("MRGSBilling couldn't read transaction, cause: " + e);
                        transactions = new HashSet<>();
                    }
                }
            } else {
                transactions = new HashSet<>();
            }
        }

        TransactionRecord storedTransaction = null;
        for (TransactionRecord transaction : transactions) {
            String storedOrderId = transaction.getTransactionId();
            String storedUserId = transaction.getUserId();

            // Both the transaction ID and the user ID must match; the same ID stored for another
            // user does not count.
            if (storedOrderId.equals(transactionId) && storedUserId.equals(userId)) {
                storedTransaction = transaction;
                break;
            }
        }
        if (storedTransaction != null) {
            // A record stored at time 1000 is recent until 519399 and stops counting at 519400.
            long delta = MRGS.timeUnix() - storedTransaction.getTransactionTime();
            return delta < TRANSACTION_TTL_SECONDS;
        }
        return false;
    }
}
