package com.omadahealth.github.swipyrefreshlayout.library;

/**
 * Stand-in for SwipyRefreshLayout's direction, which no registry here serves.
 */
public enum SwipyRefreshLayoutDirection {
    TOP, BOTTOM, BOTH
}
