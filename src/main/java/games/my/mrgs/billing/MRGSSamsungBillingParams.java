/*
 * Immutable parameters that carry the Samsung SDK operation mode chosen by the app; init rejects a
 * null mode, and copy returns a new object with the same mode.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSSamsungBillingParams implements MRGSModuleParams {

    /**
     * Each constant keeps a fixed modeName text apart from its enum name, for example TEST_FAILURE
     * has "testFailure".
     */
    public enum OperationMode {
        TEST_FAILURE("testFailure"), PRODUCTION("production"), TEST("test");

        public final String modeName;

        OperationMode(String modeName) {
            this.modeName = modeName;
        }
    }

    private final OperationMode operationMode;

    /**
     * Package-private and unchecked; only init enforces a non-null mode.
     */
    MRGSSamsungBillingParams(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    /**
     * Инициализация параметров Samsung SDK
     *
     * @param operationMode тип режима работы Samsung SDK
     * @return {@link MRGSSamsungBillingParams} с заданным операционным режимом
     */
    public static MRGSSamsungBillingParams init(OperationMode operationMode) {
        Preconditions.checkNotNull(operationMode, "Samsung operationMode cannot be null");
        return new MRGSSamsungBillingParams(operationMode);
    }

    /**
     * Операционный режим Samsung SDK
     *
     * @return рабочий режим Samsung SDK
     */
    public OperationMode getOperationMode() {
        return operationMode;
    }

    @Override
    public String toString() {
        // Uses the enum name, not modeName, for example
        // "MRGSSamsungBillingParams{operationMode=TEST}".
        return String.format("MRGSSamsungBillingParams%s", new StringBuilder("{")
                .append("operationMode=")
                .append(operationMode)
                .append("}")
                .toString());
    }

    /**
     * Copying the reference is enough because enum constants are shared singletons.
     */
    @Override
    public MRGSSamsungBillingParams copy() {
        return new MRGSSamsungBillingParams(this);
    }

    MRGSSamsungBillingParams(MRGSSamsungBillingParams params) {
        this.operationMode = params.operationMode;
    }
}
