/*
 * Runs the news badge migration over the given navigation menu list.
 */
package com.galvivo.promotion

fun migrateNavigationBadges(menuList: ArrayList<PromotionNetwork.Menu>) {
    NewsBadgeConverter(menuList).migration()
}
