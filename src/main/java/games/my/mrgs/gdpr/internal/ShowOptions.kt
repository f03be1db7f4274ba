/*
 * Carries the agreement dialog's inputs through a Parcel. ShowOptions writes its fields in a fixed
 * order and CREATOR reads them back in that same order, with the nullable Localization nested as
 * its own Parcelable. Localization keeps one language's JSON object, sends it as a single JSON
 * string and rebuilds it on the other side. texts gives every key except "language" for
 * HtmlPageBuilder to substitute.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * What the agreement dialog needs to build its page; travels in the fragment's arguments.
 */
internal data class ShowOptions(
    val projectId: String,
    val fileName: String,
    val publisher: String,
    val backgroundColor: Int,
    val isExternalLinksInWebViewAllowed: Boolean,
    val host: String?,
    val localization: Localization?,
) : Parcelable {

    /**
     * The write order must match the reads in createFromParcel exactly, so a new field goes at the
     * same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectId)
        parcel.writeString(fileName)
        parcel.writeString(publisher)
        parcel.writeInt(backgroundColor)
        // The boolean is sent as int 1 or 0 and read back as == 1.
        parcel.writeInt(if (isExternalLinksInWebViewAllowed) 1 else 0)
        parcel.writeString(host)
        // May be null, in which case readParcelable returns null on the other side.
        parcel.writeParcelable(localization, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShowOptions> {
            // The first three strings are always written non-null, so the !! holds for parcels
            // produced by writeToParcel.
            override fun createFromParcel(parcel: Parcel) = ShowOptions(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() == 1,
                parcel.readString(),
                parcel.readParcelable(Localization::class.java.classLoader),
            )

            override fun newArray(size: Int) = arrayOfNulls<ShowOptions>(size)
        }
    }
}

/**
 * The texts of the agreement page in one language, keyed as in mrgsgdpr_langs.json.
 */
internal class Localization(private val json: JSONObject) : Parcelable {

    val language: String get() = json.optString("language")

    /**
     * Every text of this language by its key, the language code left out.
     */
    fun texts(): Map<String, String> {
        val result = mutableMapOf<String, String>()
        // For example, {"language":"en","title":"Hi"} gives {title=Hi}, and nested values come
        // back as their JSON text.
        json.keys().forEach { key -> if (key != "language") result[key] = json.optString(key) }
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The whole object goes as one string, so nested values survive without a field-by-field
        // layout.
        parcel.writeString(json.toString())
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "Localization($language)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Localization> {
            override fun createFromParcel(parcel: Parcel) = Localization(JSONObject(parcel.readString()!!))

            override fun newArray(size: Int) = arrayOfNulls<Localization>(size)
        }
    }
}
