package server

import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for a telecom's phone identity check, which cannot be reached here: the owner of a mobile
 * phone is who the person says they are where what they enter is well formed (a name, a past birth
 * date yyyyMMdd, a country calling code and a mobile number). The DI it answers (the person's
 * duplicate-check id) follows from the name and birth date, so one person has one DI on any phone.
 * A refused entry throws with the reason.
 */
object Telecom {
    fun identify(name: String, birth: String, phoneCode: String, phoneNumber: String): String {
        require(name.isNotBlank()) { "the name is missing" }
        require(pastDate(birth)) { "the birth date is not a past date (yyyyMMdd)" }
        require(phoneCode.matches(Regex("\\d{1,3}"))) { "the country calling code is not 1 to 3 digits" }
        require(phoneNumber.matches(Regex("\\d{7,12}"))) { "the phone number is not 7 to 12 digits" }
        return sha256Hex("${name.trim()}|$birth")
    }
}

/**
 * Stand-in for the register of resident ID numbers that a real-name check asks: a name and an ID
 * number pass where the number is well formed: 17 digits (area, birth date yyyyMMdd, sequence) and a
 * check character by ISO 7064 MOD 11-2. A refused entry throws with the reason.
 */
object IdRegistry {
    private val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)

    fun check(name: String, idNo: String) {
        require(name.isNotBlank()) { "the real name is missing" }
        require(idNo.matches(Regex("\\d{17}[\\dX]"))) { "the ID number is not 17 digits and a check character" }
        require(pastDate(idNo.substring(6, 14))) { "the ID number's birth date is not a past date" }
        val sum = (0 until 17).sumOf { (idNo[it] - '0') * weights[it] }
        require("10X98765432"[sum % 11] == idNo[17]) { "the ID number's check character does not match" }
    }
}

/**
 * Stand-in for the SMS gateway: a text sent to a phone number lands in that phone's inbox, which the
 * host (playing the person's phone) reads.
 */
class Sms {
    /** The last text each phone number was sent. */
    val inbox = ConcurrentHashMap<String, String>()

    fun send(phoneNumber: String, text: String) {
        require(phoneNumber.matches(Regex("\\d{7,15}"))) { "the phone number is not 7 to 15 digits" }
        inbox[phoneNumber] = text
    }
}

private fun pastDate(yyyyMMdd: String) =
    runCatching { LocalDate.parse(yyyyMMdd, DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()?.isBefore(LocalDate.now()) == true

internal fun sha256Hex(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
