/*
 * Looks up app resources by name, does small file reads and writes, and converts XML to JSON. Name
 * lookups go through Resources.getIdentifier against the context's own package, which returns 0
 * for an unknown name. The string getters turn that 0 into null, while the color and dimension
 * getters pass it on to Resources. readXmlToJSON runs a SAX parse whose handler keeps a stack of
 * JSONObjects and folds each finished element into its parent. The styleable helpers read the
 * generated R$styleable class by reflection, and the string and style helpers use the game
 * language and the configured theme.
 */
package com.galvivo.ui

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.FileStorage
import com.galvivo.core.HiveContext
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveTheme
import java.io.File
import java.io.InputStream
import javax.xml.parsers.SAXParserFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

/**
 * 리소스 읽어 올때 사용
 */
object Resource {

    fun getColorId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "color", context.packageName)
    }

    fun getDrawableId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun getDimenId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "dimen", context.packageName)
    }

    fun getLayoutId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "layout", context.packageName)
    }

    fun getStyleId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "style", context.packageName)
    }

    fun getStringId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "string", context.packageName)
    }

    fun getViewId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "id", context.packageName)
    }

    fun getAnimId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "anim", context.packageName)
    }

    /**
     * An unknown name yields id 0, which Resources.getColor rejects with NotFoundException.
     */
    fun getColor(context: Context, name: String): Int {
        return context.resources.getColor(getColorId(context, name))
    }

    /**
     * Goes through getResourceContext, so the locale update is repeated on every call.
     */
    fun getString(name: String): String? {
        return Resource.getString(Resource.getResourceContext(), name)
    }

    fun getString(context: Context, name: String): String? {
        val stringId = getStringId(context, name)
        if (stringId <= 0) return null
        return context.resources.getString(stringId)
    }

    /**
     * Fills the found string's format placeholders with obj, in order.
     */
    fun getString(context: Context, name: String, vararg obj: Any): String? {
        val stringId = getStringId(context, name)
        if (stringId <= 0) return null
        return context.resources.getString(stringId, *obj)
    }

    fun getDimensionPixelSize(context: Context, name: String): Int {
        return context.resources.getDimensionPixelSize(getDimenId(context, name))
    }

    /**
     * JvmOverloads adds a Java overload without defType, which falls back to "raw".
     */
    @JvmOverloads
    fun openRawResource(context: Context, name: String, defType: String = "raw"): InputStream? {
        val rawId = context.resources.getIdentifier(name, defType, context.packageName)
        return if (rawId <= 0) null else {
            context.resources.openRawResource(rawId)
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it through use. A null stream returns null,
     * and any read failure is logged and also returns null.
     */
    fun readFile(input: InputStream?): String? {
        if (input == null) return null
        return try {
            input.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Logger.w("[Resource] readFile \ne: " + e.message)
            null
        }
    }

    /**
     * The name is resolved against the app's internal filesDir, not the working directory.
     */
    fun isExistFile(context: Context, fileName: String): Boolean {
        return FileStorage.isExistFile(File(context.filesDir, fileName))
    }

    fun readFile(sourceFile: File): ByteArray? {
        if (!sourceFile.exists()) return null
        return FileStorage.read(sourceFile)
    }

    /**
     * toByteArray encodes the text as UTF-8. The result is whatever FileStorage.write reports.
     */
    fun writeFile(targetFile: File, contents: String): Boolean {
        return FileStorage.write(targetFile, contents.toByteArray())
    }

    /**
     * Writes the compact, unindented form of the JSON.
     */
    fun writeFile(targetFile: File, jsonObject: JSONObject): Boolean {
        val contents = jsonObject.toString()
        return writeFile(targetFile, contents)
    }

    /**
     * Any exception, including the fatal parse errors rethrown by the handler, gives null rather
     * than a partial object.
     */
    fun readXmlToJSON(input: InputStream): JSONObject? {
        try {
            // SAX 파서 초기화
            val factory = SAXParserFactory.newInstance()
            // With namespace awareness on, SAX fills in localName, which the handler uses as the
            // JSON key.
            factory.isNamespaceAware = true
            // 외부 엔티티 처리 비활성화
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            } catch (ignored: Exception) { }
            val saxParser = factory.newSAXParser()
            val handler = SAXJsonParser()
            saxParser.parse(input, handler)
            return handler.json
        } catch (error: Exception) {
            return null
        }
    }

    /**
     * Index 0 of the stack is always the open element. startDocument pushes a root object, and
     * each startElement pushes one more. endElement pops it into the new top, and endDocument pops
     * the root into json. For example, <r><b>hi</b><b>yo</b></r> ends as {"r":{"b":["hi","yo"]}}.
     */
    private class SAXJsonParser : DefaultHandler() {

        companion object {
            // 텍스트 안의 문자를 파싱할때 엘레멘트를 찾아로 롤백되는것과 다르게 문자열은 붙여야하기때문에 사용
            internal val TEXTKEY = "_text"
        }

        internal var json = JSONObject()
        internal var stack: ArrayList<JSONObject> = ArrayList()

        /**
         * Attributes get an "@" prefix, so an attribute called b cannot collide with a child
         * element b.
         */
        fun attributeName(name: String): String {
            return "@$name"
        }

        /**
         * SAX may deliver one text run in several pieces, so each piece is appended to the open
         * element's text rather than replacing it.
         */
        override fun characters(ch: CharArray?, start: Int, length: Int) {
            val element = stack[0]
            try {
                // TEXTKEY 에 있는 문자열에 붙이기 하도록 한다
                element.put(TEXTKEY, (if (element.has(TEXTKEY)) element.getString(TEXTKEY) else "")
                        + if (ch != null) String(ch, start, length) else null)
            } catch (error: JSONException) {
                Logger.w("[Resource] SAXJsonParser.characters() \ne: " + error.message)
            }
        }

        override fun endDocument() {
            json = stack.removeAt(0)
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            val element = stack.removeAt(0)
            var value: Any? = element
            try {
                if (element.has(TEXTKEY)) {
                    var str: CharSequence = element.getString(TEXTKEY)
                    // 공백 지우기 코드
                    var sp = 0
                    var elen = str.length - 1
                    var noWhiteSpace = false
                    // Walks forward past leading characters at or below space, then backward past
                    // trailing ones. For "  ab \n", sp ends at 2 and elen at 3, giving "ab". If
                    // the text is all whitespace, sp passes elen and the result is empty.
                    while (sp <= elen) {
                        val v = if (noWhiteSpace) elen else sp
                        val st = str[v] <= ' '

                        if (noWhiteSpace) {
                            if (!st) break
                            elen--
                        } else {
                            if (!st) noWhiteSpace = true
                            else sp++
                        }
                    }
                    str = str.subSequence(sp, elen + 1)

                    val trimmed = str.toString()

                    when {
                        // Text is the sole key, so the element becomes the plain trimmed string;
                        // for <b> hi </b> that is "hi". When attributes or children are also
                        // present, the text is kept untrimmed, or dropped if it trims to empty.
                        element.length() == 1 -> value = trimmed
                        trimmed.isEmpty() -> element.remove(TEXTKEY)
                    }
                }
                val parent = stack[0]

                // The first child with a given name is stored as is. A second one turns the slot
                // into a JSONArray holding both, and later ones are appended to that array.
                if (!parent.has(localName)) {
                    parent.put(localName, value)
                } else {
                    val existing = parent.get(localName)

                    if (existing is JSONArray) {
                        existing.put(value)
                    } else {
                        parent.put(localName, JSONArray())
                        parent.getJSONArray(localName).put(existing)
                        parent.getJSONArray(localName).put(value)
                    }
                }
            } catch (error: JSONException) {
                Logger.w("[Resource] SAXJsonParser.endElement() \ne: " + error.message)
            }
        }

        /**
         * Recoverable errors are only printed, so parsing continues.
         */
        override fun error(e: SAXParseException) {
            System.err.println("error  e=" + e.message)
        }

        override fun fatalError(e: SAXParseException) {
            System.err.println("fatalError  e=" + e.message)
            // Rethrowing stops the parse, and readXmlToJSON then returns null.
            throw e
        }

        override fun startDocument() {
            stack = ArrayList()
            stack.add(0, JSONObject())
        }

        override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
            val element = JSONObject()
            if (atts != null) {
                for (i in 0 until atts.length) {
                    val attrLocalName = atts.getLocalName(i)

                    val attrKey = attributeName(attrLocalName)

                    val attrValue = atts.getValue(i)
                    try {
                        element.put(attrKey, attrValue)
                    } catch (error: JSONException) {
                        Logger.w("[Resource] SAXJsonParser.startElement() \ne: " + error.message)
                    }
                }
            }
            stack.add(0, element)
        }

        override fun warning(e: SAXParseException) {
            println("warning  e=" + e.message)
        }
    }

    /**
     * Returns the static int[] field of the app's R$styleable named exactly name. No match, a
     * missing class or a failed cast all return null.
     */
    fun getResourceDeclareStyleableIntArray(context: Context, name: String): IntArray? {
        try {
            val cls = Class.forName(context.packageName + ".R\$styleable")
            val fields = cls.fields
            for (field in fields) {
                if (field.name == name) {
                    return field.get(null) as IntArray
                }
            }
        } catch (error: Throwable) { }
        return null
    }

    /**
     * Collects every static field whose name starts with name, other than name itself, mapped to
     * its Int value; for "Foo" that gives "Foo_bar" and its index. A field that shares the prefix
     * but is not an Int fails the cast. That ends the loop, and the entries gathered so far are
     * returned.
     */
    fun getResourceDeclareStyleableIntIndexArray(context: Context, name: String): HashMap<String, Int> {
        val hashMap = HashMap<String, Int>()
        try {
            val cls = Class.forName(context.packageName + ".R\$styleable")
            val fields = cls.fields
            for (f in fields) {
                if (f.name != name) {
                    if (f.name.startsWith(name)) {
                        hashMap[f.name] = f.get(null) as Int
                    }
                }
            }
        } catch (error: Throwable) { }
        return hashMap
    }

    /**
     * Sets HiveContext's locale to the configured game language before handing out its
     * resourceContext.
     */
    fun getResourceContext(): Context {
        val context = HiveContext
        context.updateLocale(Configuration.gameLanguage)
        return context.resourceContext
    }

    /**
     * Builds a style name from the theme prefix, adding ".childStyle" when childStyle is not
     * blank; the dark theme with "Button" gives "HiveColorDark.Button". An unknown name returns 0.
     */
    fun getHiveStyleId(context: Context, childStyle: String? = null): Int {
        val prefix = when(Configuration.hiveTheme) {
            HiveTheme.HiveLight -> "HiveColorLight"
            HiveTheme.HiveDark -> "HiveColorDark"
        }
        val styleName = StringBuilder().append(prefix)
                .append(if (childStyle.isNullOrBlank()) "" else ".$childStyle").toString()
        return context.resources.getIdentifier(styleName, "style", context.packageName)
    }
}
