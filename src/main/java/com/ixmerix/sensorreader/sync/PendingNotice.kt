/*
 * Immutable record of one stored notification preview, keyed by a hash id.
 */
package com.ixmerix.sensorreader.sync

data class PendingNotice(val id: String, val source: String, val postedAt: Long, val preview: String, val truncated: Boolean)
