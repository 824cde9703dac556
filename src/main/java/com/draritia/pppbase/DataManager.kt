package com.draritia.pppbase

import adapters.FallbackAdapter
import android.app.Activity
import android.content.Context
import app.fileio.readText
import app.fileio.writeText
import com.draritia.pppbase.models.DocumentSet
import com.draritia.pppbase.models.Region
import com.draritia.pppbase.models.SetMeta
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import java.io.File

/**
 * The app's state: the index's regions and sets, the terms of service and the active set. It is
 * saved as JSON in the app's files and loaded by setup.
 */
@JsonClass(generateAdapter = true)
class DataManager {

    var reportedOS = false
    var termsOfService: String? = null
    @JvmField
    var termsOfServiceVersion: String? = null
    @JvmField
    var acceptedTOSVersion: String? = null
    var regions: MutableList<Region> = mutableListOf()
    var setMetaManagers: MutableList<SetMetaManager> = mutableListOf()
    var activeSetMetaId: Int? = null
    /**
     * These are read as untyped values. FallbackAdapter turns whole numbers in them into Int.
     */
    var appMessages: List<Any?> = listOf()

    /**
     * Kept out of the saved JSON, so a loaded state has no activity until one is set.
     */
    @Transient
    var visibleActivity: Activity? = null

    fun saveState() {
        // This is taken from the active set at save time, so setup can restore it. It is null when
        // no set is active.
        activeSetMetaId = activeSetManager?.documentSet?.getSetMetaId()
        // Each save rewrites the whole file.
        stateFile().writeText(moshi.adapter(DataManager::class.java).toJson(this))
    }

    fun loadAppMessages(messages: List<Any?>) {
        appMessages = messages
    }

    /**
     * Adds or updates a SetMetaManager for each set meta of the index. One whose installed set
     * is not the index's newest set for it gets updateAvailable.
     */
    fun updateFromNewIndex(setMetaData: List<Map<String, Any?>>, setData: List<Map<String, Any?>>, regionData: List<Map<String, Any?>>) {
        val regionAdapter = moshi.adapter(Region::class.java)
        // Regions are replaced outright. Entries that read as null are dropped.
        regions = regionData.mapNotNull { regionAdapter.fromJsonValue(it) }.toMutableList()
        val setMetaAdapter = moshi.adapter(SetMeta::class.java)
        for (setMeta in setMetaData.mapNotNull { setMetaAdapter.fromJsonValue(it) }) {
            val existing = setMetaManagers.firstOrNull { it.getSetId() == setMeta.id }
            // Managers are matched by set id. An existing one keeps its installed set and only
            // gets the new meta. Managers missing from the index are kept.
            if (existing == null) setMetaManagers.add(SetMetaManager(setMeta)) else existing.setMeta = setMeta
        }
        for (setMetaManager in setMetaManagers) {
            // Example: the index has sets {id 4, setMeta 2} and {id 7, setMeta 2}. For setMeta 2,
            // newestId is 7, so an installed set 4 gets updateAvailable.
            val newestId = setData.filter { (it["setMeta"] as? Number)?.toInt() == setMetaManager.getSetId() }
                .maxOfOrNull { (it["id"] as Number).toInt() }
            val installedId = setMetaManager.manager?.documentSet?.getId()
            // With no installed set, or no index entry for it, no update is offered.
            setMetaManager.updateAvailable = installedId != null && newestId != null && newestId != installedId
        }
    }

    /**
     * Throws NoSuchElementException when no manager has this id. getRegion and getRegionID do the
     * same.
     */
    fun getSetMetaManager(id: Int): SetMetaManager = setMetaManagers.first { it.getSetId() == id }

    fun getRegion(id: Int): Region = regions.first { it.id == id }

    fun getRegionID(name: String): Int = regions.first { it.name == name }.id

    companion object {
        /**
         * Moshi asks adapters in the order they were added, ahead of its built-in ones.
         */
        private val moshi = Moshi.Builder()
            .add(DocumentSet.PubLevelJsonAdapter())
            .add(FallbackAdapter())
            .build()

        /**
         * setup replaces this object, so a reference kept from before setup points to stale state.
         */
        private var instance = DataManager()

        @JvmStatic
        var context: Context? = null

        @JvmStatic
        var activeSetManager: SetManager? = null
            private set

        private var mainActivity: TabsFragmentActivity? = null
        private var contactsFragment: ContactsFragment? = null

        @JvmStatic
        fun getInstance(): DataManager = instance

        /** A set that becomes the active one gets its user data loaded; its node tree is loaded first. */
        @JvmStatic
        fun setActiveSetManager(manager: SetManager?, save: Boolean) {
            activeSetManager = manager
            // Passing null clears the active set and loads no user data.
            manager?.getSetMetaManager()?.loadUserSuppliedData()
            if (save) instance.saveState()
        }

        /**
         * Keeps the activity and the contacts tab, then loads the saved state, the active set's
         * node tree and its user data.
         */
        @JvmStatic
        fun setup(activity: TabsFragmentActivity, chapters: ChapterFragment, favorites: FavoritesFragment, contacts: ContactsFragment, settings: SettingsFragment) {
            mainActivity = activity
            contactsFragment = contacts
            context = activity
            // Reset before reading, so a missing or unreadable file leaves a fresh state with no
            // active set.
            instance = DataManager()
            activeSetManager = null
            val file = stateFile()
            // First launch: there is nothing saved to load.
            if (!file.exists()) return
            try {
                instance = moshi.adapter(DataManager::class.java).fromJson(file.readText()) ?: DataManager()
                val manager = instance.setMetaManagers.firstOrNull { it.getSetId() == instance.activeSetMetaId }?.manager
                // The node tree must load before setActiveSetManager, as its comment requires.
                manager?.loadNodeTree(null)
                // Pass false so the state just read is not written straight back.
                setActiveSetManager(manager, false)
            } catch (e: Exception) {
                Util.LogError("Could not load the saved state: ${e.message}")
                // If a later step threw, instance may still hold the state that was read.
                activeSetManager = null
            }
        }

        @JvmStatic
        fun mainActivity(): TabsFragmentActivity = mainActivity!!

        @JvmStatic
        fun contactsController(): ContactsFragment = contactsFragment!!

        /**
         * DataManager.context must be set first. setup sets it before reading.
         */
        private fun stateFile(): File = File(context!!.filesDir, "state.json")
    }
}
