package com.draritia.pppbase.models

import com.squareup.moshi.JsonClass

/** A region that sets belong to. */
@JsonClass(generateAdapter = true)
class Region(val id: Int, val name: String)
