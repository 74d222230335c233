/*
 * Binds one category name to its selection callback as a no-argument click handler.
 */
package com.fensavan.tv

internal class PhoneHomeCategoryClick(
    private val onCategorySelected: (String) -> Unit,
    private val category: String,
) : Function0<Unit> {
    override fun invoke() {
        onCategorySelected(category)
    }
}
