/*
 * Manages one document set on disk and in memory. loadToc parses toc.xml into a Node tree and
 * writes it as nodetree.data JSON, and loadNodeTree later rebuilds the tree from that JSON and
 * indexes it by UID and file name. Both loads derive the set-level restricted and stripped flags
 * from the nodes, and unloadData resets the flags along with the indexes. createFragment looks
 * nodes up in those indexes and picks a PDF or chapter fragment. Contacts and restrictedMD5 go to
 * the SetMetaManager found by the set's meta id, while the set's files live under sets/ and tmp/
 * folders named after it.
 */
package com.draritia.pppbase

import adapters.FallbackAdapter
import android.os.Build
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.fileio.deleteFileTree
import app.fileio.readText
import app.fileio.writeText
import com.draritia.pppbase.models.Contact
import com.draritia.pppbase.models.ContentFile
import com.draritia.pppbase.models.DocumentSet
import com.draritia.pppbase.models.IconFile
import com.draritia.pppbase.models.Node
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

@JsonClass(generateAdapter=true)
class SetManager(var documentSet: DocumentSet) {

    /**
     * Built once per instance; Moshi puts an added adapter ahead of its built-in ones, so
     * FallbackAdapter gets the first chance at each type.
     */
    @Transient
    private val moshi = Moshi.Builder()
        .add(FallbackAdapter())
        .build()

    @Transient
    var rootNode: Node? = null
        private set

    @Transient
    private var pendingUid: Int? = null

    /**
     * Filled only by loadNodeTree with nodes that carry a content file, keyed by UID;
     * LinkedHashMap keeps the breadth-first visiting order.
     */
    @Transient
    val contentNodesByUid = LinkedHashMap<Int, Node>()

    /**
     * Nodes without a content file, which are the groups whose children the walk descends into.
     */
    @Transient
    val groupNodesByUid = LinkedHashMap<Int, Node>()

    /**
     * Keyed by file name, so when several nodes share a file only one entry remains, the last one
     * visited.
     */
    @Transient
    val contentFilesByName = LinkedHashMap<String, ContentFile>()

    @Transient
    val iconFilesByName = LinkedHashMap<String, IconFile>()

    var label: String? = null

    fun unloadData() {
        // The active set's data is in use, so it stays loaded, and the caller gets no signal that
        // nothing was cleared.
        if (DataManager.activeSetManager === this) {
            Util.Log("Attempted to unload data from active SetManager. Ignoring.")
            return
        }
        restricted = false
        stripped = false
        rootNode = null
        pendingUid = null
        contentNodesByUid.clear()
        groupNodesByUid.clear()
        contentFilesByName.clear()
        iconFilesByName.clear()
    }

    fun createFragment(uid: Int, tag: String): Fragment? {
        val node = findNode(uid)
        // A node that is missing from both maps or marked stripped cannot be shown; the set-level
        // stripped flag picks either the removed-set alert or a not-found alert that names the
        // uid.
        if (node == null || node.isStripped()) {
            if (stripped) {
                Util.ShowAlert(R.string.docset_removed_title,
                    R.string.docset_removed_message, null, false, false, false, false)
            } else {
                Util.ShowAlert(R.string.docset_removed_title,
                    Util.GetString(R.string.error_file_not_found_message, uid),
                    null, false, false, false, false)
            }
            return null
        }
        // Restricted nodes need the restricted-docs authorization, and no fragment is made when
        // Util.isUnauthorized reports true.
        if (node.isRestricted() && Util.isUnauthorized(R.string.fn_restricted_docs_key)) return null
        val args = Bundle()
        var frag: Fragment
        // PDF nodes get a PDFViewFragment with the uid under protocol; all others get a
        // ChapterFragment with it under group. Each fragment receives the tab tag after it is
        // created.
        if (node.isPdf()) {
            args.putInt("protocol", uid)
            val ctx = DataManager.context!!.applicationContext
            frag = Fragment.instantiate(ctx, PDFViewFragment::class.java.name, args)
            (frag as PDFViewFragment).setTabTag(tag)
        } else {
            args.putInt("group", uid)
            val ctx = DataManager.context!!.applicationContext
            frag = Fragment.instantiate(ctx, ChapterFragment::class.java.name, args)
            (frag as ChapterFragment).setTabTag(tag)
        }
        return frag
    }

    fun deleteSetFiles() {
        // The temp folder is removed even for a set that was never downloaded; the remaining steps
        // run only when the sets folder exists.
        getTmpFile().deleteFileTree()
        if (!isDownloaded()) return
        unloadData()
        val setFile = getSetFile()
        setFile.deleteFileTree()
        val currentManager = DataManager.activeSetManager
        // If this manager is the active one, it is deactivated before DataManager saves its state.
        if (currentManager === this) DataManager.setActiveSetManager(null, false)
        DataManager.getInstance().saveState()
    }

    fun getDisplayName(): String {
        // Uses the short name when present, else the long name, cut to 10 characters: a null short
        // name and the long name Cardiology Protocols give Cardiology.
        return (documentSet.getShortName() ?: documentSet.getLongName()).take(10)
    }

    fun getSetFile(): File {
        return Util.GetFile("sets/" + documentSet.getFolderName(),
            Util.StorageLocation.Internal)
    }

    /**
     * Downloaded means only that the sets folder exists; its contents are not checked.
     */
    fun isDownloaded(): Boolean {
        return this.getSetFile().exists()
    }

    fun findNode(uid: Int): Node? {
        // Content nodes are checked first, so a UID found in both maps resolves to the content
        // node.
        return contentNodesByUid[uid] ?: groupNodesByUid[uid]
    }

    /**
     * Set to true by loadToc or loadNodeTree when any visited node is restricted; reset by
     * unloadData and at the start of loadNodeTree.
     */
    @Transient
    private var restricted = false

    fun isRestricted(): Boolean = restricted

    fun setRestricted(value: Boolean) {
        restricted = value
    }

    /**
     * Follows the same rules as restricted, driven by the nodes' isStripped values.
     */
    @Transient
    private var stripped = false

    fun isStripped(): Boolean = stripped

    fun setStripped(value: Boolean) {
        stripped = value
    }

    /**
     * Looked up from DataManager on every call by the set's meta id; loadToc calls it repeatedly
     * instead of keeping a reference.
     */
    fun getSetMetaManager(): SetMetaManager {
        return DataManager.getInstance().getSetMetaManager(documentSet.getSetMetaId())
    }

    fun getTmpFile(): File {
        return Util.GetFile("tmp/" + documentSet.getFolderName(),
            Util.StorageLocation.Internal)
    }

    /**
     * A missing toc.xml, a parse failure, a root that is not a map, or missing protocols or groups
     * each return false before any state changes.
     */
    fun loadToc(): Boolean {
        val setFile = getSetFile()
        val tocFile = File(setFile, "toc.xml")
        if (!tocFile.exists()) return false
        val parser = PropertyListHandler(null)
        if (!parser.parse(tocFile)) return false
        val parseDict = parser.rootDictionary as? HashMap<String, Any> ?: return false
        val protocols = parseDict["protocols"] as? Map<String, Map<String, Any>> ?: return false
        val groups = parseDict["groups"] as? Map<String, Map<String, Any>> ?: return false
        // Here the flags only ever become true, so one restricted group among many marks the whole
        // set, and values that were already true are never cleared.
        for (protocol in protocols.values) {
            if (protocol["restricted"] as? Boolean == true) restricted = true
            if (protocol["isStripped"] as? Boolean == true) stripped = true
        }
        for (group in groups.values) {
            if (group["restricted"] as? Boolean == true) restricted = true
            if (group["isStripped"] as? Boolean == true) stripped = true
        }

        val unorderedContacts = ArrayList<Contact>()
        val contactsList = parseDict["contacts"] as? Map<String, Map<String, Any>>
        if (contactsList != null) {
            for (contactParams in contactsList.values) {
                // A contact whose constructor throws is logged and skipped, so one bad entry does
                // not stop the rest.
                try {
                    val contact = Contact(contactParams, documentSet.getSetMetaId())
                    unorderedContacts.add(contact)
                    if (contact.isFlagged()) getSetMetaManager().hasFlaggedContacts = true
                    if (contact.isSpecial()) getSetMetaManager().hasSpecialContacts = true
                } catch (ex: Exception) {
                    Util.LogError(ex.localizedMessage)
                }
            }
        }
        // The meta manager's contacts are replaced as a whole and saved even when the toc lists
        // none, which leaves an empty list.
        val contacts = unorderedContacts.sortedWith(ContactComparator())
        getSetMetaManager().contacts = contacts.toMutableList()
        getSetMetaManager().saveContacts()

        documentSet.setReceiptAckText(parseDict["receiptAckText"] as? String)

        val restrictedMD5 = parseDict["restrictedMD5"] as? String
        getSetMetaManager().setMeta.restrictedMD5 = restrictedMD5

        /* Extracted text is stored separately */
        val stream = Util.openStreamOrNull(File(setFile, "extracted_text.dat"))
        // The extracted-text file is optional: with no stream, extractedText stays null and nodes
        // get no text. When the file exists, it must hold a HashMap from uid to text, read through
        // the allowlisted stream.
        @Suppress("UNCHECKED_CAST")
        val extractedText = stream?.let {
            val ois = extractedTextInputStream(it)
            ois.use { ois.readObject() as HashMap<Int, String> }
        }
        // The tree is stored on this instance, but the lookup maps are not filled here; only
        // loadNodeTree fills them. The result is whether nodetree.data could be written.
        val rootNode = parseNodeTree(parseDict, extractedText)
        if (rootNode == null) return false
        this.rootNode = rootNode
        return this.saveNodeTree(setFile)
    }

    /**
     * Takes the verbose data's other keys the way loadToc takes them from toc.xml. Returns false
     * when the set has no root node.
     */
    fun loadVerboseData(dict: Map<String, Any>): Boolean {
        documentSet.setReceiptAckText(dict["receiptAckText"] as? String)
        getSetMetaManager().setMeta.restrictedMD5 = dict["restrictedMD5"] as? String
        // Nothing is parsed into the tree here; the result only reports whether a tree was already
        // loaded.
        return rootNode != null
    }

    private fun extractedTextInputStream(input: InputStream): ObjectInputStream {
        // Java deserialization resolves every class descriptor in the stream, including superclass
        // descriptors, so Number is listed because an Integer's descriptor chain includes it. Any
        // other class name throws InvalidClassException before super.resolveClass loads it.
        val allowed = setOf(
            java.util.HashMap::class.java.name,
            java.lang.Integer::class.java.name,
            java.lang.Number::class.java.name,
            java.lang.String::class.java.name
        )
        return object : ObjectInputStream(input) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                if (desc.name !in allowed) {
                    throw InvalidClassException(desc.name, "Unexpected class in extracted text")
                }
                return super.resolveClass(desc)
            }
        }
    }

    fun isCompatible(setDict: Map<String, Any>): Boolean {
        // A missing or non-Int limit becomes 0, so a set without these keys passes the OS and
        // build checks.
        val minAppCode = setDict["minAppVersionCodeAndroid"] as? Int ?: 0
        val minOS = setDict["minOSAndroid"] as? Int ?: 0
        val os = Build.VERSION.SDK_INT
        // The checks run in a fixed order and stop at the first failure: set not accessible,
        // showDownloadPrompt returning false, OS too old, app build too old. For example,
        // minOSAndroid 26 on SDK 24 shows the OS alert with 26 and returns false.
        if (!this.getSetMetaManager().isAccessible()) {
            Util.ShowAlert(R.string.set_offline_title,
                Util.GetString(R.string.set_offline_format, getSetMetaManager().offlineMessage),
                null, false, false, false, false)
            return false
        }
        if (!this.getSetMetaManager().showDownloadPrompt()) return false
        if (minOS > os) {
            Util.ShowAlert(R.string.incompatible_os_title,
                Util.GetString(R.string.incompatible_os_format, minOS),
                documentSet.getSetMetaId(), false, false, false, false)
            return false
        }
        if (minAppCode > Util.packageInfo.versionCode) {
            Util.showLinkDialog(R.string.incompatible_build_title, Util.GetString(R.string.incompatible_build_format),
                "https://downloads.example/customAppDownload.php?platform=android&bundleID=" + Util.getBundleId())
            return false
        }
        return true
    }

    /**
     * A null json means reading the tree that saveNodeTree wrote to nodetree.data in the set
     * folder.
     */
    fun loadNodeTree(json: String?) {
        val json = json ?: getSetFile().resolve("nodetree.data").readText()
        val jsonAdapter = moshi.adapter(Node::class.java)
        rootNode = jsonAdapter.fromJson(json)
        // The flags and pendingUid are reset here, but the four maps are only added to; unloadData
        // is what empties them.
        restricted = false
        stripped = false
        pendingUid = null
        // Breadth-first walk; hidden nodes and their subtrees are skipped
        val queue = ArrayList<Node>()
        // The !! throws if the JSON decodes to null.
        queue.add(rootNode!!)
        while (queue.isNotEmpty()) {
            // removeAt(0) makes the queue first-in first-out, so nodes are indexed level by level.
            val node = queue.removeAt(0)
            // A hidden node is neither indexed nor counted toward the flags, and because its
            // children are never enqueued, its whole subtree is dropped.
            if (node.isHidden()) continue
            if (node.isRestricted()) restricted = true
            if (node.isStripped()) stripped = true
            node.getIcon()?.let { iconFilesByName[it.fileName()] = it }
            val contentFile = node.getContent()
            // A node with a content file is treated as a leaf, and any children it has are not
            // walked.
            if (contentFile != null) {
                contentNodesByUid[node.getUid()] = node
                contentFilesByName[contentFile.fileName()] = contentFile
            }
            else {
                groupNodesByUid[node.getUid()] = node
                node.getChildren()?.let { queue.addAll(it) }
            }
        }
    }

    /**
     * Round-trips the map through JSON, so the same Node adapter that reads nodetree.data also
     * builds the tree from in-memory data.
     */
    fun loadNodeTreeFromMap(dict: Map<String, Any>) {
        val type = Types.newParameterizedType(
            MutableMap::class.java,
            String::class.java,
            Any::class.java
        )
        val adapter = moshi.adapter<Map<String, Any?>>(type)
        val json = adapter.toJson(dict)
        loadNodeTree(json)
    }

    /**
     * Writes the current rootNode as JSON to nodetree.data inside the given folder; any exception
     * is logged and reported as false.
     */
    fun saveNodeTree(to: File): Boolean {
        val jsonAdapter = moshi.adapter(Node::class.java)
        try {
            val json = jsonAdapter.toJson(rootNode)
            val file = File(to, "nodetree.data")
            file.writeText(json)
            return true
        } catch (ex: Exception) {
            Util.LogError(ex.localizedMessage)
            return false
        }
    }

    companion object {
        /* Factory methods */
        fun parseDocumentSet(oldDictionary: Map<String, Any>): DocumentSet? {
            // Required keys use hard casts, so a missing or mistyped pk, ID, version string,
            // pubLevel or date throws instead of returning null; only a pk of 0 returns null.
            val setMetaID = oldDictionary["pk"] as Int
            if (setMetaID == 0) return null
            val dateVersion = oldDictionary["ID"] as Int
            val set = DocumentSet(setMetaID, dateVersion)
            Util.Log("setMetaID = $dateVersion")
            set.setMajorVersion(oldDictionary["majorVersion"] as String)
            set.setMinorVersion(oldDictionary["minorVersion"] as String)
            set.setRevisionVersion(oldDictionary["revisionVersion"] as String)
            set.setAcknowledgmentSetId(oldDictionary["acknowledgmentSetID"] as? Int)
            // fromValue returning null for an unknown level makes the !! throw.
            val pubLevel = DocumentSet.PubLevel.fromValue(oldDictionary["pubLevel"] as Int)
            set.setPubLevel(pubLevel!!)
            val dates = oldDictionary["date"] as List<Map<String, Any>>
            // Only the first date entry is used, and an empty list throws.
            set.setDate(dates[0]["date"] as String)
            // A published set takes its date as its published date.
            if (set.getPubLevel() == DocumentSet.PubLevel.PUBLISHED) set.setPublishedDate(set.getDate())
            set.setTotalSize(oldDictionary["totalSize"] as? Int ?: 0)
            return set
        }

        /**
         * Builds one Node for each protocol and group entry, then links the group children in a
         * second pass. It returns the node marked isMain: if several are marked, the last one
         * parsed wins, and if none is marked, the result is null.
         */
        fun parseNodeTree(fromDict: Map<String, Any>, extractedText: Map<Int, String>?): Node? {
            // File and icon entries are indexed by their own file names, so nodes can refer to
            // them through the names under file and icon.
            val contentFiles = LinkedHashMap<String, ContentFile>()
            val files  = fromDict["files"] as? Map<String, Map<String, Any>>
            if (files != null) {
                for (file in files.values) {
                    val contentFile = ContentFile(file)
                    contentFiles[contentFile.fileName()] = contentFile
                }
            }
            val iconFiles = LinkedHashMap<String, IconFile>()
            val icons = fromDict["icons"] as? Map<String, Map<String, Any>>
            if (icons != null) {
                for (icon in icons.values) {
                    val iconFile = IconFile(icon)
                    iconFiles[iconFile.fileName()] = iconFile
                }
            }
            val contentNodes = LinkedHashMap<Int, Node>()
            val unorderedProtocolNodes = ArrayList<Map<String, Any?>>()
            val protocols  = fromDict["protocols"] as? Map<String, Map<String, Any?>>
            if (protocols != null) unorderedProtocolNodes.addAll(protocols.values)
            val groups  = fromDict["groups"] as? Map<String, Map<String, Any?>>
            if (groups != null) unorderedProtocolNodes.addAll(groups.values)
            var rootNode: Node? = null
            for (nodeMap in unorderedProtocolNodes) {
                // A single node without an Int UID aborts the whole parse with null.
                val uid = nodeMap["UID"] as? Int ?: return null
                val node = Node(uid)
                // long is required, and a node without a long name throws.
                node.setLongName(nodeMap["long"] as String)
                node.setShortName(nodeMap["short"] as? String)
                node.setMain(nodeMap["isMain"] as? Boolean ?: false)
                if (node.isMain()) rootNode = node
                val contentFileName = nodeMap["file"] as? String
                // A file name that is not found in files leaves content null but still marks the
                // node as having content.
                if (contentFileName != null) {
                    node.setContent(contentFiles[contentFileName])
                    node.getContent()?.setExtractedText(extractedText?.get(uid))
                    node.setHasContent(true)
                } else {
                    node.setNoContent(true)
                }
                val iconFileName = nodeMap["icon"] as? String
                if (iconFileName != null) node.setIcon(iconFiles[iconFileName])
                node.setRestricted(nodeMap["restricted"] as? Boolean ?: false)
                node.setStripped(nodeMap["isStripped"] as? Boolean ?: false)
                // Groups are added after protocols, so a group that reuses a protocol's UID
                // replaces it.
                contentNodes[uid] = node
            }
            // Second pass: attach child nodes to each group
            if (groups != null) {
                for (nodeMap in groups.values) {
                    val uid = nodeMap["UID"] as? Int ?: continue
                    val node = contentNodes[uid] ?: continue
                    val children = nodeMap["list"] as? List<*>
                    // Child UIDs are read as Numbers in list order, and UIDs with no parsed node
                    // are dropped; a non-numeric entry throws.
                    node.setChildren(children?.mapNotNull { contentNodes[(it as Number).toInt()] }
                            as? ArrayList<Node>)
                }
            }
            return rootNode
        }
    }
}
