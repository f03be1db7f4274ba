/*
 * Supplies ready-made event subclasses. Each passes its fixed event name to the base constructor
 * and then stores its arguments as parameters under the shared PARAM_ keys.
 */
package games.my.mrgs.recsys;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Набор основных событий для работы с Runtime Recsys
 */
public final class MRGSRecSysEvents {

    /**
     * Загрузка экрана с офером/баннером/промоакцией и действия пользователя с ним
     */
    public static class OfferActionEvent extends MRGSRecSysEvent {
        public OfferActionEvent(@NonNull String offerId, @NonNull String eventType) {
            // The base constructor stores this name under eventName before the specific parameters
            // are added.
            super(EVENT_OFFER_ACTION);
            putParam(PARAM_OFFER_ID, offerId);
            putParam(PARAM_EVENT_TYPE, eventType);
        }
    }

    /**
     * Событие в игровом матче: играет, провел, проиграл, закончил
     */
    public static class PlayMatchEvent extends MRGSRecSysEvent {
        public PlayMatchEvent(@NonNull String stage, @Nullable String result) {
            super(EVENT_PLAY_MATCH);
            putParam(PARAM_STAGE, stage);
            // result may be null, and the null is still stored under the result key.
            putParam(PARAM_RESULT, result);
        }
    }

    /**
     * Получение нового уровня
     */
    public static class LevelGainEvent extends MRGSRecSysEvent {
        public LevelGainEvent(int level) {
            super(EVENT_LVL_GAIN);
            // Uses the literal key level rather than one of the PARAM_ constants; the int is
            // stored boxed as an Integer.
            putParam("level", level);
        }
    }

    /**
     * Изменение инвентаря
     */
    public static class InventoryChangeEvent extends MRGSRecSysEvent {
        public InventoryChangeEvent(@NonNull String objectId, int cnt) {
            super(EVENT_INVENTORY_CHANGE);
            putParam(PARAM_OBJECT_ID, objectId);
            putParam(PARAM_COUNT, cnt);
        }
    }

    /**
     * Изменение валюты после проведения транзакции
     */
    public static class CurrencyChangeEvent extends MRGSRecSysEvent {
        /**
         * transactionId carries no annotation, so a null passed here is stored as the value.
         */
        public CurrencyChangeEvent(@NonNull String objectId, String transactionId, float amount, @NonNull String currency) {
            super(EVENT_CURRENCY_CHANGE);
            putParam(PARAM_OBJECT_ID, objectId);
            putParam(PARAM_TRANSACTION_ID, transactionId);
            // amount is boxed to a Float and stored under amt.
            putParam(PARAM_AMOUNT, amount);
            putParam(PARAM_CURRENCY, currency);
        }

        /**
         * Each setter calls putParam with the same key the constructor used, replacing the earlier
         * value because parameters live in a map.
         */
        public void setObjectId(@NonNull String objectId) {
            putParam(PARAM_OBJECT_ID, objectId);
        }

        public void setTransactionId(@NonNull String transactionId) {
            putParam(PARAM_TRANSACTION_ID, transactionId);
        }

        public void setAmount(float amount) {
            putParam(PARAM_AMOUNT, amount);
        }

        public void setCurrency(@NonNull String currency) {
            putParam(PARAM_CURRENCY, currency);
        }
    }
}
