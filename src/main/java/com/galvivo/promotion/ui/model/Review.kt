/*
 * Mutable data class of six strings, with generated equality and copy.
 */
package com.galvivo.promotion.ui.model

data class Review(var title: String, var msg: String, var ok: String, var no: String, var next: String, var url: String)
