/*
 * Sorts MobilePlan values in ascending order of the day count that
 * BackendAuthManager.normalizedDays reports for each plan.
 */
package com.belvetec.ang.auth

import kotlin.comparisons.compareValues

class DaysComparator : Comparator<MobilePlan> {
    override fun compare(a: MobilePlan, b: MobilePlan): Int {
        return compareValues(BackendAuthManager.normalizedDays(a), BackendAuthManager.normalizedDays(b))
    }
}
