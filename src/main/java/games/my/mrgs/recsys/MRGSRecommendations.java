package games.my.mrgs.recsys;

import androidx.annotation.NonNull;

import games.my.mrgs.recsys.internal.RecSysImpl;

public abstract class MRGSRecommendations {

    protected static final String TAG = "MRGSRecommendations";

    private static volatile MRGSRecommendations instance;

    /**
     * Lazy double-checked singleton that creates a RecSysImpl. The volatile field makes sure other
     * threads see the fully built instance.
     */
    @NonNull
    public static MRGSRecommendations getInstance() {
        // Reading into a local variable keeps the volatile field to a single read when the
        // instance already exists.
        MRGSRecommendations instance = MRGSRecommendations.instance;
        if (instance == null) {
            synchronized (MRGSRecommendations.class) {
                instance = MRGSRecommendations.instance;
                if (instance == null) {
                    instance = MRGSRecommendations.instance = new RecSysImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Отслеживание событий для работы с Runtime RecSys. Эта информация используется при формировании персонализированного
     * предложения для пользователя.
     *
     * @param event событие. Событие, помимо основных параметров, всегда должно иметь в обязательном списке
     *              параметр `eventName` со строковым значением.
     */
    public abstract void trackEvent(@NonNull MRGSRecSysEvent event);
}
