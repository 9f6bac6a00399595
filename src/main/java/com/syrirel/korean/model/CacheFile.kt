/*
 * Holds one record's mutable, all-nullable fields, which CacheFileDao writes to cache_file.
 */
package com.syrirel.korean.model

/** A stored translation record. */
class CacheFile {
    var name: String? = null
    var result: String? = null
    var filePath: String? = null
    var time: String? = null
}
