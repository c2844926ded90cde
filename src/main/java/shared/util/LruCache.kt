package shared.util

/** A map of at most [maxSize] entries that drops the least recently used one when full. */
fun <K, V> lruCacheOf(maxSize: Int): MutableMap<K, V> =
    object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > maxSize
    }
