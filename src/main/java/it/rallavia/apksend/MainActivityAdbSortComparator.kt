package it.rallavia.apksend

// Orders addresses numerically by the part after their last dot.
class MainActivityAdbSortComparator : Comparator<String> {
    /**
     * A non-numeric last part counts as 0, so "x.10" sorts after "x.9".
     */
    override fun compare(a: String, b: String): Int =
        compareValues(a.substringAfterLast('.').toIntOrNull() ?: 0, b.substringAfterLast('.').toIntOrNull() ?: 0)
}
