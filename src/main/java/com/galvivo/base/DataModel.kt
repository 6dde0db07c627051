package com.galvivo.base

import org.json.JSONObject

open class DataModel{
	open fun toJSON() : JSONObject {
		return Android.fieldToJSON( this )
	}

	fun toMap(): Map<String, Any?> {
		return Android.fieldToMap(this)
	}

	/**
	 * Fills the fields from JSON; models that can be read from a request override it.
	 */
	open fun toDataModel(jsonData: JSONObject) {}

	override fun toString(): String {
		val sb = StringBuffer()
		sb.append(this@DataModel.javaClass.simpleName)
		sb.append(" =\n")
		try {
			// Pretty-prints with an indent of 4. If that throws, the compact form is used.
			sb.append(toJSON().toString(4))
		} catch (e: Exception) {
			sb.append(toJSON().toString())
		}
		sb.append("\n")
		return sb.toString()
	}
}
