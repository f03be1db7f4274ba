package games.my.mrgs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The SDK's list, the array counterpart of {@link MRGSMap}.
 */
public class MRGSList extends ArrayList<Object> implements Serializable {
    /**
     * A fixed serialVersionUID, so serialized lists are not rejected over a computed id mismatch.
     */
    private static final long serialVersionUID = 1L;

    public MRGSList() {
        super();
    }

    public MRGSList(Collection<?> source) {
        super(source);
    }
}
