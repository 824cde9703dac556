package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

/** Metadata about a set, as listed in the sets table. */
@JsonClass(generateAdapter = true)
class SetMeta(var id: Int, var regionID: Int) {
    var county: String? = null
    var display: String? = null
    /**
     * When a key is absent from the JSON, these keep their defaults: false for the flags and null
     * for the strings.
     */
    var offline = false
    var offlineReason: String? = null
    var discontinued = false
    var invisible = false
    var agency = false
    var customBundleID: String? = null
    var restricted = false
    var restrictedMD5: String? = null
}
