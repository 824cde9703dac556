package com.draritia.pppbase

import adapters.FallbackAdapter
import com.draritia.pppbase.models.Contact
import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.Json
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream

/**
 * We have a few contexts where we need to query contents quickly.
 * the way the data json is currently formatted, we have to run through a list of values
 * till we find the one we're looking for. However some times, we just want the title
 * We only need the 'top level' info here, so we can keep the memory use lower than the
 * entire json
 * As well as other metadata about the set
 *
 */

//TODO - Change this name to be more clear what this data is
// This holds all of the class object, it's user saved data, contacts, and all that
// setMeta holds the metadata, aka the info in the sets table
@JsonClass(generateAdapter = true)
class SetMetaManager(setMeta: SetMeta, manager: SetManager? = null) {

    /**
     * The manager this set was created with
     */
    @Transient
    private var initialManager: SetManager? = manager
    var manager: SetManager? = manager
    /**
     * Metadata about the set, tied to the ID in sets data
     */
    var setMeta: SetMeta = setMeta

    @Json(ignore = true)
    private val directory: File
        get() {
            // Computed on every access, so it follows setMeta.id. Id 42 gives setMetas/42 with no
            // padding, unlike the custom data path.
            return Util.GetFile("setMetas/${this.setMeta.id}", Util.StorageLocation.Internal)
        }

    @Transient
    private val moshi: Moshi = Moshi.Builder()
        .add(FallbackAdapter())
        .build()


    /**
     * Contacts for this set
     */
    @Transient
    var contacts: List<Contact>? = null

    /**
     * Data user adds, such as favorites, and notes
     */
    @Transient
    var userSuppliedData: UserSuppliedData? = null
        private set

    /**
     * The MD5 hash password for restricted files
     */
    var restrictedMD5: String? = null

    /**
     * MD5 of the text the user entered
     */
    var md5Input: String? = null

    /**
     * True if this set is under restricted access
     */
    var isRestricted = false

    /**
     * Does this set have flagged contacts
     */
    var hasFlaggedContacts = false

    /**
     * Does this set have special contacts
     */
    var hasSpecialContacts = false

    /**
     * True when the index has a newer set than the installed one
     */
    var updateAvailable = false

    /**
     * Holds user supplied data, favorites / notes, etc
     */
    @JsonClass(generateAdapter = true)
    data class UserSuppliedData(
        val favorites: MutableList<Int>, // An array of group or node uids
        val contactNotes: MutableMap<Any, Any>, // A map of uid to note
        val notes: MutableMap<Any, Any>, // A map of uid to note
    )

    /**
     * Title for this set
     */
    fun getTitle(): String {
        /**
         * With no display value, county "X" in region "Y" gives "X, Y".
         */
        return setMeta.display ?: "${setMeta.county}, $regionName"
    }

    /**
     * ID of this set
     */
    fun getSetId(): Int {
        return setMeta.id
    }

    /**
     * Get the region name for this set
     */
    val regionName: String
        get() {
            return DataManager.getInstance().getRegion(setMeta.regionID).name
        }

    /**
     * Shows the reset dialog for this set
     */
    public fun showResetDialog(resetIgnored: Boolean) {
        Util.showResetSetDialog(
            R.string.MainActivity_ResetContent_Title,
            Util.GetString(R.string.MainActivity_ResetContent_Body, getTitle()),
            setMeta.id, true, false, true, resetIgnored
        )
    }

    /**
     * Shows the clear dialog for this
     */
    public fun showClearDialog(resetIgnored: Boolean) {
        Util.showResetSetDialog(
            R.string.MainActivity_ClearContent_Title,
            Util.GetString(R.string.MainActivity_ClearContent_Body, getTitle()),
            setMeta.id, false, false, true, resetIgnored
        )

        DataManager.mainActivity().refreshSetList()
    }

    /**
     * A download or install prompt for this app
     */
    public fun showDownloadPrompt(): Boolean {
        // A null URL means no prompt is needed, and true is returned. After a prompt is shown,
        // false is returned.
        val url = downloadUrl ?: return true

        Util.showLinkDialog(
            R.string.MainActivity_Dialog_InstallTitle, Util.GetString(
                if (url == "https://play.google.com/store/apps/details?id=com.example.app.agency") {
                    R.string.MainActivity_Dialog_InstallBody_Agency_Custom
                } else if (url == "https://play.google.com/store/apps/details?id=com.example.app") {
                    R.string.MainActivity_Dialog_InstallBody_Custom
                } else {
                    R.string.MainActivity_Dialog_InstallBody
                }, getTitle()
            ), url
        )

        return false
    }

    /**
     * Deletes the local data for this set
     */
    fun deleteLocalData() {
        this.manager?.deleteSetFiles()
        resetState()
        // The user data is read into memory before the directory is deleted, and
        // saveUserSuppliedData writes it back afterwards, so favorites and notes survive a delete
        // of the local set data.
        loadUserSuppliedData()
        directory.deleteRecursively()
        saveUserSuppliedData()
    }

    /**
     * Resets it's downloaded state
     */
    public fun resetState() {
        contacts = null
        hasFlaggedContacts = false
        hasSpecialContacts = false

    }

    /**
     * Clears user supplied data
     */
    public fun clearUserSuppliedData() {
        userSuppliedData = null
    }

    /**
     * Can this set be downloaded by the user
     */
    public fun canDownload(): Boolean {

        // Discontinued wins over every other rule, including passport.
        if (setMeta.discontinued) {
            return false
        }

        //Not downloaded, but are we able to download it?
        //If they can see it, a passport is always able to download it
        if (Util.isPassport()) {
            return true
        }

        //If we are restricted, but they do not have access, it's not downloadable
        if (setMeta.restricted && !Util.hasRestrictedAccess()) {
            return false
        }

        //Downloadable unless we already have it
        val manager = this.manager
        // With no manager the set counts as not downloaded.
        return manager == null || !manager.isDownloaded()
    }

    /**
     * Title function
     */
    override fun toString(): String {
        // The order is the reverse of getTitle: region "Y", county "X" gives "Y: X".
        return this.regionName + ": " + setMeta.county
    }

    /**
     * The download URL they need
     */
    @Json(ignore = true)
    private val downloadUrl: String?
        get() {
            val nonPassport =
                !Util.isPassport() && !Util.isAgencyApp()

            // No prompt when this app already matches the set: a passport with a custom bundle,
            // the agency app with an agency set, or the plain app with a non-agency set without a
            // custom bundle.
            if ((Util.isPassport() && setMeta.customBundleID != null) || (Util.isAgencyApp() && setMeta.agency) || (nonPassport && setMeta.customBundleID == null && !setMeta.agency)) {
                return null
            }

            // Non-passport, non-agency users with restricted access are never prompted.
            if (nonPassport && Util.hasRestrictedAccess()) {
                return null
            }

            return if (setMeta.customBundleID != null) {
                return "https://downloads.example/customAppDownload.php?platform=android&bundleID=" + setMeta.customBundleID
            } else if (setMeta.agency) {
                "https://play.google.com/store/apps/details?id=com.example.app.agency"
            } else {
                "https://play.google.com/store/apps/details?id=com.example.app"
            }
        }

    /**
     * The message to use when the set is offline
     */
    val offlineMessage: String
        get() {

            // Only null uses the default. An empty reason is returned as is.
            setMeta.offlineReason?.let {
                return it
            }

            //Default String
            return "Please try again later."
        }


    /**
     * Returns if the user can access this set
     */
    public fun isAccessible(): Boolean {

        //With restricted access, every set can be accessed
        if (Util.hasRestrictedAccess()) {
            // Restricted access overrides both the discontinued and the offline flags.
            return true
        }

        //If discontinued or offline, they cannot access the set
        if (setMeta.discontinued || setMeta.offline) {
            return false
        }

        return true

    }


    /**
     * Loads in all of the custom data we have for this protocol set
     */
    public fun loadCustomData() {
        // The id is zero-padded to six digits, so id 42 reads custom/000042/custom.dat. Longer ids
        // are kept whole.
        val file = Util.GetFile("custom/${setMeta.id.toString().padStart(6, '0')}/custom.dat", Util.StorageLocation.Internal)
        val stream: InputStream = Util.openStreamOrNull(file) ?: return
        if (!file.exists()) {
            stream.close()
            return
        }

        var objectStream: ObjectInputStream? = null
        try {
            objectStream = ObjectInputStream(stream)
            // Entries of the wrong type fall back to empty collections instead of throwing. A
            // missing restrictedMD5entered sets restrictedMD5 to null.
            val dictionary = objectStream.readObject() as HashMap<*, *>
            userSuppliedData = UserSuppliedData(
                dictionary["favorites"] as? MutableList<Int> ?: mutableListOf(),
                dictionary["contactNotes"] as? MutableMap<Any, Any> ?: mutableMapOf(),
                dictionary["notes"] as? MutableMap<Any, Any> ?: mutableMapOf()
            )
            restrictedMD5 = dictionary["restrictedMD5entered"] as? String
        } finally {
            objectStream?.close()
            stream.close()
            // Runs even when reading fails, such as a non-HashMap object throwing
            // ClassCastException. It writes whatever userSuppliedData holds and writes nothing
            // while it is null.
            saveUserSuppliedData()
        }
    }

    @Throws(IOException::class)
    public fun loadContacts(contactJson: String?) {
        // The flags are cleared first, so a failed load leaves both false.
        hasFlaggedContacts = false
        hasSpecialContacts = false
        try {
            // A given contactJson takes precedence over the file. Only FileNotFoundException falls
            // back to an empty list; other IO or parse errors propagate.
            val contactText = contactJson ?: this.directory.let { File(it, "contacts.data").readText() }

            //Read from Json instead
            val type = Types.newParameterizedType(MutableList::class.java, Contact::class.java)
            contacts =
            moshi.adapter<MutableList<Contact>>(type).fromJson(contactText)?.toMutableList()

            // Each flag becomes true if at least one contact has that property.
            contacts?.forEach{ contact ->
                if (contact.isFlagged()) {
                    hasFlaggedContacts = true
                }

                if (contact.isSpecial()) {
                    hasSpecialContacts = true
                }
            }

        } catch (exception: FileNotFoundException) {
            //No contacts file, start with an empty list
            contacts = mutableListOf()
        }
    }

    public fun loadUserSuppliedData() {

        //Read from Json instead
        val adapter = moshi.adapter(UserSuppliedData::class.java)
        try {
            userSuppliedData = adapter.fromJson(File(directory, "user_supplied_data.data").readText())
        } catch (e: Exception) {
            Util.LogError(e.localizedMessage)
            userSuppliedData = UserSuppliedData(ArrayList(), LinkedHashMap(), LinkedHashMap())
            saveUserSuppliedData()
            // Any read or parse failure, including a missing file, is replaced with empty data
            // that is written back, so the next load succeeds. Returning here skips the favorites
            // pruning, and the fresh data has no favorites to prune.
            return
        }
        //Remove favorites that are no longer found in this set's content or group nodes. A set
        // whose nodes are not loaded drops none.
        userSuppliedData?.favorites?.removeAll { item ->
            this.manager?.rootNode != null && this.manager?.findNode(item) == null
        }
    }

    @Throws(IOException::class)
    public fun saveContacts() {
        directory.mkdirs()
        val type = Types.newParameterizedType(MutableList::class.java, Contact::class.java)
        val adapter: JsonAdapter<List<Contact>> = moshi.adapter<List<Contact>>(type)
        //Save it back to the file
        contacts?.let {
            val contactsOutString: String = adapter.toJson(it)
            val contactOutFile = File(directory, "contacts.data")
            contactOutFile.writeText(
                contactsOutString
            )
        }
    }



    public fun saveUserSuppliedData(): Boolean {
        directory.mkdirs()
        val adapter = moshi.adapter(UserSuppliedData::class.java)
        // Returns false when userSuppliedData is null or the write fails. Only IOException is
        // caught; serialization errors propagate.
        userSuppliedData?.let {
            try {
                val userDataOutString: String = adapter.toJson(it)
                val userDataOutFile = File(directory, "user_supplied_data.data")
                userDataOutFile.writeText(
                    userDataOutString
                )
                return true
            } catch (e: IOException) {
                Util.Log(e.localizedMessage)
            }
        }
        return false
    }


    companion object {
        fun fromDictionary(oldDictionary: Map<String, Any>): SetMeta {

            // ID, category and county use hard casts and throw if missing or mistyped. The other
            // fields default to null or false.
            val setId = oldDictionary["ID"] as Int
            val regionId =
                DataManager.getInstance().getRegionID(oldDictionary["category"] as String)

            val setMeta = SetMeta(setId, regionId)

            setMeta.county = oldDictionary["county"] as String
            setMeta.display = oldDictionary["display"] as? String
            setMeta.offline = oldDictionary["offline"] as? Boolean ?: false
            setMeta.offlineReason = oldDictionary["offlineReason"] as? String
            setMeta.discontinued = oldDictionary["discontinued"] as? Boolean ?: false
            setMeta.invisible = oldDictionary["invisible"] as? Boolean ?: false
            setMeta.agency = oldDictionary["agency"] as? Boolean ?: false
            setMeta.customBundleID = oldDictionary["customBundleID"] as? String
            // An empty bundle ID becomes null so that downloadUrl treats the set as having no
            // custom bundle.
            if (setMeta.customBundleID?.isEmpty() == true) {
                setMeta.customBundleID =
                    null
            }

            return setMeta
        }
    }

}
