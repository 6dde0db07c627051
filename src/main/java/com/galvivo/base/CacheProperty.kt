/*
 * Loads a cached property set, optionally prefixing the file name with the current zone, and
 * records the application context for core initialization before asking PropertyManager for the
 * cached instance.
 */
package com.galvivo.base

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.PropertyManager

class CacheProperty(propertiesFileName: String) : Property(propertiesFileName) {

	override fun loadProperties(context: Context?): com.galvivo.core.Property {
		// With a prefix, a zone value "Z" and a file name "f" give "Z_f"; without one, the name is
		// used as is.
		val loadFileName: String = if (isPrefixFileName) {
			"${Configuration.zone.value}_${this.propertiesFileName}"
		} else {
			this.propertiesFileName
		}
	
		// A null context leaves initContext as it was.
		context?.let { context -> HiveCoreInitializer.initContext = context.applicationContext }
		
		return PropertyManager.getCacheInstance(loadFileName)
	}
}
