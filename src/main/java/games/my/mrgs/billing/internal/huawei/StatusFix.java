/*
 * Lets a Huawei Status travel inside an Intent as a Parcelable, so another activity can start its
 * resolution flow. The Status is written as a nested Parcelable and read back with the Status
 * class's own class loader. startResolution must run on the activity that should receive the
 * result.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.support.api.client.Status;

/**
 * Carries a Huawei {@link Status} to {@link HuaweiBillingProxyActivity} and starts its resolution
 * there for request code 100.
 */
public final class StatusFix implements Parcelable {

    private final Status status;

    public StatusFix(Status status) {
        this.status = status;
    }

    public void startResolution(Activity activity) throws IntentSender.SendIntentException {
        // The result returns to the given activity's onActivityResult with request code 100.
        status.startResolutionForResult(activity, 100);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Status is stored, so the parcel round-trip rebuilds exactly that one field.
        dest.writeParcelable(status, flags);
    }

    public static final Creator<StatusFix> CREATOR = new Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(Parcel in) {
            // Status's own class loader is used so that the nested Status can be found when the
            // parcel is read.
            return new StatusFix(in.readParcelable(Status.class.getClassLoader()));
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };
}
