package games.my.mrgs.recsys;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Базовый класс, от которого должны наследоваться все классы, передаваемые в {@link MRGSRecommendations#trackEvent(MRGSRecSysEvent)}.
 * <p>
 * Для создания нового типа события имеется защищенные конструкторы {@link #MRGSRecSysEvent(String)} и {@link #MRGSRecSysEvent(String, Map)}.
 * В них необходимо передать тег события (текстовый идентификатор типа события).
 * </p>
 * <p>
 * Наследникам стоит предоставлять для пользователей кода свой набор конструкторов, которые будут заполнять параметры
 * обязательные по правилам Runtime, если в них таковые есть.
 * </p>
 * <p>Пример:</p>
 * <pre><code>
 *     class LevelGainEvent extends MRGSRecSysEvent {
 *          private static final String TAGS = "level_gain";
 *          private static final String PARAM_LEVEL = "level";
 *
 *          public LevelGainEvent(int level) {
 *              super(TAGS);
 *              putParam(PARAM_LEVEL, level);
 *          }
 *      }
 *      ...
 *      MRGSRecSysEvent event = new LevelGainEvent(10);
 * </code></pre>
 *
 * @see MRGSRecSysEvent#PARAM_EVENT_NAME
 */
public class MRGSRecSysEvent {

    public static final String ACTION_TYPE_CLICK = "click";
    public static final String ACTION_TYPE_VIEW = "view";
    public static final String ACTION_TYPE_PURCHASE = "purchase";

    public static final String PARAM_EVENT_NAME = "eventName";
    public static final String PARAM_EVENT_TYPE = "eventType";
    public static final String PARAM_OFFER_ID = "offerId";
    public static final String PARAM_STAGE = "stage";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_AMOUNT = "amt";
    public static final String PARAM_COUNT = "cnt";
    public static final String PARAM_OBJECT_ID = "objectId";
    public static final String PARAM_TRANSACTION_ID = "transactionId";
    public static final String PARAM_CURRENCY = "currency";

    public static final String EVENT_OFFER_ACTION = "recsys_offer";
    public static final String EVENT_LVL_GAIN = "level_gain";
    public static final String EVENT_PLAY_MATCH = "play_match";
    public static final String EVENT_INVENTORY_CHANGE = "inventory_change";
    public static final String EVENT_CURRENCY_CHANGE = "currency_change";

    private Map<String, Object> eventParams;

    /**
     * The event name is always stored under PARAM_EVENT_NAME, so every event carries it.
     */
    protected MRGSRecSysEvent(@NonNull String eventName) {
        this(eventName, null);
    }

    /**
     * Params are copied after the event name is stored, so a map containing "eventName" overrides
     * the name passed here.
     */
    protected MRGSRecSysEvent(@NonNull String eventName, @Nullable Map<String, Object> params) {
        putParam(PARAM_EVENT_NAME, eventName);
        if (params != null) {
            putAllParams(params);
        }
    }

    /**
     * Добавление параметра в событие.
     *
     * @param name  наименование параметра
     * @param value значение параметра
     */
    public void putParam(@NonNull String name, @Nullable Object value) {
        // The map is created lazily, but a constructor always stores the name first, so the map is
        // non-null after construction.
        if (eventParams == null) {
            eventParams = new HashMap<>();
        }
        // An existing key is overwritten, and a null value is stored as a null entry rather than
        // removing the key.
        eventParams.put(name, value);
    }

    /**
     * Returns the live internal map, not a copy, so changes made by callers affect the event.
     */
    @Nullable
    public Map<String, Object> getEventParams() {
        return eventParams;
    }

    /**
     * Later values replace earlier ones under the same key.
     */
    private void putAllParams(Map<String, Object> params) {
        if (eventParams == null) {
            eventParams = new HashMap<>();
        }
        eventParams.putAll(params);
    }
}
