/*
 * Keeps profiles in memory, keyed by uid. A second map links each vid to its uid, so a lookup by
 * vid resolves through the uid map. Both maps are concurrent, so profiles can be added while
 * others are read.
 */
package com.galvivo.social

import com.galvivo.SocialHive
import java.util.concurrent.ConcurrentHashMap

internal object HiveUserCache {
   private val uidToProfile: ConcurrentHashMap<String, SocialHive.ProfileHive> by lazy {
      ConcurrentHashMap<String, SocialHive.ProfileHive>()
   }
   private val vidToUid: ConcurrentHashMap<String, String> by lazy {
      ConcurrentHashMap<String, String>()
   }

   fun addProfiles(profileList: List<SocialHive.ProfileHive>) {
      profileList.forEach {
         this.addProfile(it)
      }
   }

   fun addProfile(profile: SocialHive.ProfileHive?) {
      profile?.let {
         // A profile with a null or blank uid is skipped. A later profile with the same uid
         // replaces the earlier one.
         it.uid?.takeIf { it.isNotBlank() }?.also { uid ->
            uidToProfile[uid] = profile
            // The vid link is stored only when the vid is not blank.
            profile.vid?.takeIf { it.isNotBlank() }?.also { vid ->
               vidToUid[vid] = uid
            }
         }
      }
   }

   fun getAllUsers(): Array<SocialHive.ProfileHive> {
      return uidToProfile.values.toTypedArray()
   }

   /**
    * Returns null when the vid is unknown or when its uid has no profile.
    */
   fun getProfileByVID(vid: String): SocialHive.ProfileHive? {
      vidToUid[vid]?.also { uid ->
         return uidToProfile[uid]
      }
      return null
   }
}
