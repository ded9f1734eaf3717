/*
 * Holds one text layer's settings as Gson fills them from JSON, and exposes getters that turn the
 * raw string-encoded fields into numbers, colors and pairs with fixed fallbacks. The property
 * initializers act as defaults for keys missing from the JSON. centerPoint, color,
 * textBackgroundColor and textSelections parse on first read and keep the outcome, fallbacks
 * included, in private cache fields, so later reads skip parsing; the other derived getters parse
 * on every read. equals, hashCode and toString work on the stored raw fields, never on the caches
 * or parsed values.
 */
package com.bravonex.app.release.model3

import android.graphics.Color
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.bravonex.baselib.resourcemap.TextSelectionColor as TextColorRange

class Text {
    /**
     * The setter is private, so outside this class only Gson's reflective field writes set this
     * value.
     */
    @SerializedName("viewIndex") var viewIndex = 0
        private set
    @SerializedName("isBubble") private val isBubble = 0
    /**
     * Point text such as "{120.5,80}"; centerPoint strips the braces and reads the first two
     * comma-separated numbers.
     */
    @SerializedName("centerStringV2") private val _centerStringV2: String? = null
    @SerializedName("scaleV2") private val _scaleV2: Float? = null
    @SerializedName("scaleV3") private val _scaleV3: Float? = null
    @SerializedName("angle") private val _angle: Float? = null
    @SerializedName("maxWidth") private val maxWidth = 0f
    @SerializedName("fontName") var fontName: String? = null
        private set
    @SerializedName("contentString") var contentString: String? = null
        private set
    /**
     * JSON array text; color reads only its first element as the hex color string, e.g.
     * ["#FF3366"].
     */
    @SerializedName("colorString") private val _colorString: String? = null
    @SerializedName("colorType") private val colorType = 0
    @SerializedName("textSelectionColorStr") private val _textSelectionColorStr: String? = null
    /**
     * Parsed by parseFloatColor in textBackgroundColor, unless the cached value was already filled
     * from JSON.
     */
    @SerializedName("textBackgroundColor") private val _textBackgroundColor: String? = null
    @SerializedName("textBackgroungAlpha") private val textBackgroungAlpha = 0f
    @SerializedName("borderWidth") private val _borderWidth: Float? = null
    @SerializedName("borderColorString") private val _borderColorString: String? = null
    @SerializedName("borderJoinType") private val borderJoinType: Int = 0
    /**
     * Offset text such as "{2,3}", which shadowSize turns into (dx, dy).
     */
    @SerializedName("shadowSize") private val _shadowSize: String? = null
    /**
     * Only its presence decides hasShadow; its value is parsed by shadowColor.
     */
    @SerializedName("shadowColorString") private val _shadowColorString: String? = null
    @SerializedName("shadowBlur") private val _shadowBlur: Float? = null
    @SerializedName("characterSpacing") private val characterSpacing = 0f
    @SerializedName("alignment") var alignment = 0
        private set
    @SerializedName("lineSpacing") private val lineSpacing = 0f

    // special params
    @SerializedName("bubbleIdentifier") private val bubbleIdentifier: String? = null
    @SerializedName("bubbleFontSize") private val bubbleFontSize = 0f
    @SerializedName("canvasWidth") private val canvasWidth = 0
    @SerializedName("canvasHeight") private val canvasHeight = 0
    /**
     * Stays null when the key is absent, unlike the zero-defaulted Int fields.
     */
    @SerializedName("groupAlignment") var groupAlignment: Int? = null
        private set
    @SerializedName("curveTextArcDegree") private val _curveTextArcDegreeIOS: Float? = null
    /**
     * Read through fontSize, which truncates it to an Int.
     */
    @SerializedName("fontSize") private val _fontSizeIOS: Float? = null

    @SerializedName("appVersion") private val appVersion: String? = null

    /**
     * Caches for the parsing getters below; null means not computed yet.
     */
    private var cachedColor: Int? = null
    /**
     * Because it has a serialized name, Gson can fill it from the JSON key; textBackgroundColor
     * then returns it directly and never parses _textBackgroundColor. It is not part of equals or
     * hashCode.
     */
    @SerializedName("textBackgroundColorValue") private var cachedTextBackgroundColor: Int? = null
    private var cachedCenter: Pair<Float, Float>? = null
    private var cachedColorRanges: java.util.ArrayList<TextColorRange>? = null

    val shadowBlur: Float
        get() = _shadowBlur ?: 0f

    val angle: Float
        get() = _angle ?: 0f

    /**
     * -21 is both the fallback handed to parseHexColor and the result when that call throws.
     */
    val borderColor: Int
        get() = try {
            parseHexColor(_borderColorString, -21)
        } catch (ex: Exception) {
            -21
        }

    val borderWidth: Float
        get() = try {
            _borderWidth ?: 0f
        } catch (ex: Exception) {
            0f
        }

    /**
     * Prefers _scaleV3, mapping 0 to 1; only a missing V3 falls back to V2, which maps 0 and null
     * to 1. E.g. V3=0 with V2=2.5 gives 1, V3=null with V2=2.5 gives 2.5, and both null give 1.
     */
    val scale: Float
        get() = _scaleV3?.let { if (it == 0f) 1f else it } ?: scaleV2OrDefault

    private //no v3 than return saved v2 scale or default size
        val scaleV2OrDefault: Float
        get() {
            val v2 = _scaleV2 ?: 1f
            return if (v2 == 0f) 1f else v2
        }

    /**
     * Strips braces, splits on commas and parses floats, e.g. "{120.5,80}" gives (120.5, 80.0);
     * values past the second are ignored. A null source yields null, which is not cached, so the
     * parse runs again on each call; a bad number or fewer than two values lands in the catch and
     * caches (0, 0).
     */
    val centerPoint: Pair<Float, Float>?
        get() {
            cachedCenter?.let { return it }
            try {
                val newCenterStringV2 = _centerStringV2?.replace("}", "")?.replace("{", "")
                val newCenterPointValues = newCenterStringV2?.split(",")?.map(String::toFloat)
                cachedCenter = newCenterPointValues?.let { Pair(it[0], it[1]) }
            } catch (ex: Exception) {
                cachedCenter = Pair(0f, 0f)
            }
            return cachedCenter
        }

    /**
     * Parses _colorString as JSON, takes the first array element as a string and passes it to
     * parseHexColor with fallback 0. Any exception along the way, such as text that is not a JSON
     * array or an empty array, caches and returns opaque black, so later reads do not retry.
     */
    val color: Int?
        get() {
            cachedColor?.let { return it }
            return try {
                val colorHex = JsonParser().parse(_colorString).asJsonArray?.get(0)?.asString
                cachedColor = parseHexColor(colorHex, 0)
                cachedColor
            } catch (e: Exception) {
                cachedColor = Color.parseColor("#FF000000") //black by default
                return cachedColor
            }
        }

    /**
     * Tests only whether the shadow color key was present; shadowSize and shadowBlur have their
     * own zero fallbacks.
     */
    fun hasShadow(): Boolean {
        return _shadowColorString != null
    }

    /**
     * Same brace-and-comma format as centerPoint, e.g. "{2,3}" gives (2.0, 3.0), but it is not
     * cached and never null: a missing string or any parse failure gives (0, 0).
     */
    val shadowSize: Pair<Float, Float>
        get() = try {
            _shadowSize?.replace("{", "")?.replace("}", "")
                ?.split(",")?.let {
                    val dx = it[0].toFloat()
                    val dy = it[1].toFloat()
                    Pair(dx, dy)
                } ?: Pair(0f, 0f)
        } catch (ex: Exception) {
            Pair(0f, 0f)
        }

    /**
     * parseHexColor falls back to opaque black, then the alpha byte is replaced by 255, so
     * 0x80112233 becomes 0xFF112233 with the RGB bytes kept.
     */
    val shadowColor: Int
        get() {
            val initialColor = parseHexColor(_shadowColorString, 0xFF000000.toInt())
            //ignore color alpha
            return Color.argb(255, Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor))
        }

    /**
     * Uses parseFloatColor with fully transparent as the fallback, and caches transparent as well
     * if that call throws.
     */
    val textBackgroundColor: Int?
        get() {
            cachedTextBackgroundColor?.let { return it }
            return try {
                cachedTextBackgroundColor = parseFloatColor(_textBackgroundColor, Color.argb(0, 0, 0, 0))
                cachedTextBackgroundColor
            } catch (e: Exception) {
                cachedTextBackgroundColor = Color.argb(0, 0, 0, 0) //alpha 0
                cachedTextBackgroundColor
            }

        }

    //stored as a JSON array of JSON strings, each an object with "colorString" and "colorRange"
    val textSelections: ArrayList<TextColorRange>?
        get() {
            // An earlier result is returned as is, so a list that came out empty is not rebuilt.
            cachedColorRanges?.let { return it }

            val jsonData = _textSelectionColorStr
            // With no selection string nothing is cached and null is returned.
            if (jsonData != null) {
                // This outer parse sits outside the try, so malformed outer text throws to the
                // caller and nothing is cached.
                val json = Gson().fromJson(jsonData, JsonElement::class.java)

                // The list is cached before its entries are read, so if asJsonArray below throws
                // on a non-array value, later calls return this empty list instead.
                cachedColorRanges = ArrayList()

                json?.asJsonArray
                        ?.forEach {
                            // Each entry is parsed on its own; one that throws is skipped and the
                            // rest are still added.
                            try {
                                // Entries are JSON strings, so each one's text is parsed a second
                                // time into an object.
                                val nestedJson = Gson().fromJson(it.asString, JsonElement::class.java)
                                val nestedColor = parseFloatColor(nestedJson.asJsonObject["colorString"].asString, 0)
                                // A color of 0 drops the entry, whether parseFloatColor returned
                                // its 0 fallback or the stored color really was 0.
                                if (nestedColor != 0) {
                                    val value = nestedJson.asJsonObject["colorRange"].asString
                                    // parseTypedPair gets the Int class name as the element type;
                                    // a null result drops the entry too.
                                    parseTypedPair<Int>(value, Int::class.java.name)?.let { range ->
                                        cachedColorRanges?.add(TextColorRange(nestedColor, range, true))
                                    }
                                }
                            } catch (ex: Exception) {
                            }
                        }
            }
            return cachedColorRanges
        }

    //arc degrees as thousandths of a full circle
    val curveArcPermille: Int
        get() = _curveTextArcDegreeIOS?.let { (it / 360 * 1000).toInt() } ?: 0

    /**
     * Truncates toward zero, so 24.9 gives 24; 37 when the fontSize key is missing.
     */
    val fontSize: Int
        get() = _fontSizeIOS?.toInt() ?: 37

    /**
     * Compares every serialized field except cachedTextBackgroundColor. Non-null Float fields use
     * compareTo, which, like Float.hashCode, treats NaN as equal to itself and 0.0 and -0.0 as
     * different, so equals stays consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Text) return false

        if (viewIndex != other.viewIndex) return false
        if (isBubble != other.isBubble) return false
        if (_centerStringV2 != other._centerStringV2) return false
        if (_scaleV2 != other._scaleV2) return false
        if (_scaleV3 != other._scaleV3) return false
        if (_angle != other._angle) return false
        if (maxWidth.compareTo(other.maxWidth) != 0) return false
        if (fontName != other.fontName) return false
        if (contentString != other.contentString) return false
        if (_colorString != other._colorString) return false
        if (colorType != other.colorType) return false
        if (_textSelectionColorStr != other._textSelectionColorStr) return false
        if (_textBackgroundColor != other._textBackgroundColor) return false
        if (textBackgroungAlpha.compareTo(other.textBackgroungAlpha) != 0) return false
        if (_borderWidth != other._borderWidth) return false
        if (_borderColorString != other._borderColorString) return false
        if (borderJoinType != other.borderJoinType) return false
        if (_shadowSize != other._shadowSize) return false
        if (_shadowColorString != other._shadowColorString) return false
        if (_shadowBlur != other._shadowBlur) return false
        if (characterSpacing.compareTo(other.characterSpacing) != 0) return false
        if (alignment != other.alignment) return false
        if (lineSpacing.compareTo(other.lineSpacing) != 0) return false
        if (bubbleIdentifier != other.bubbleIdentifier) return false
        if (bubbleFontSize.compareTo(other.bubbleFontSize) != 0) return false
        if (canvasWidth != other.canvasWidth) return false
        if (canvasHeight != other.canvasHeight) return false
        if (groupAlignment != other.groupAlignment) return false
        if (_curveTextArcDegreeIOS != other._curveTextArcDegreeIOS) return false
        if (_fontSizeIOS != other._fontSizeIOS) return false
        if (appVersion != other.appVersion) return false

        return true
    }

    /**
     * Folds the same fields in the same order as equals with multiplier 31, with nulls counting as
     * 0, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = viewIndex
        result = 31 * result + isBubble
        result = 31 * result + (_centerStringV2?.hashCode() ?: 0)
        result = 31 * result + (_scaleV2?.hashCode() ?: 0)
        result = 31 * result + (_scaleV3?.hashCode() ?: 0)
        result = 31 * result + (_angle?.hashCode() ?: 0)
        result = 31 * result + maxWidth.hashCode()
        result = 31 * result + (fontName?.hashCode() ?: 0)
        result = 31 * result + (contentString?.hashCode() ?: 0)
        result = 31 * result + (_colorString?.hashCode() ?: 0)
        result = 31 * result + colorType
        result = 31 * result + (_textSelectionColorStr?.hashCode() ?: 0)
        result = 31 * result + (_textBackgroundColor?.hashCode() ?: 0)
        result = 31 * result + textBackgroungAlpha.hashCode()
        result = 31 * result + (_borderWidth?.hashCode() ?: 0)
        result = 31 * result + (_borderColorString?.hashCode() ?: 0)
        result = 31 * result + borderJoinType
        result = 31 * result + (_shadowSize?.hashCode() ?: 0)
        result = 31 * result + (_shadowColorString?.hashCode() ?: 0)
        result = 31 * result + (_shadowBlur?.hashCode() ?: 0)
        result = 31 * result + characterSpacing.hashCode()
        result = 31 * result + alignment
        result = 31 * result + lineSpacing.hashCode()
        result = 31 * result + (bubbleIdentifier?.hashCode() ?: 0)
        result = 31 * result + bubbleFontSize.hashCode()
        result = 31 * result + canvasWidth
        result = 31 * result + canvasHeight
        result = 31 * result + (groupAlignment?.hashCode() ?: 0)
        result = 31 * result + (_curveTextArcDegreeIOS?.hashCode() ?: 0)
        result = 31 * result + (_fontSizeIOS?.hashCode() ?: 0)
        result = 31 * result + (appVersion?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints the raw stored values, not the parsed getter results or the caches.
     */
    override fun toString(): String {
        return "Text(viewIndex=$viewIndex, " +
                "isBubble=$isBubble, " +
                "_centerStringV2=$_centerStringV2, " +
                "_scaleV2=$_scaleV2, " +
                "_scaleV3=$_scaleV3, " +
                "_angle=$_angle, " +
                "maxWidth=$maxWidth, " +
                "fontName=$fontName, " +
                "contentString=$contentString, " +
                "_colorString=$_colorString, " +
                "colorType=$colorType, " +
                "_textSelectionColorStr=$_textSelectionColorStr, " +
                "_textBackgroundColor=$_textBackgroundColor, " +
                "textBackgroungAlpha=$textBackgroungAlpha, " +
                "_borderWidth=$_borderWidth, " +
                "_borderColorString=$_borderColorString, " +
                "borderJoinType=$borderJoinType, " +
                "_shadowSize=$_shadowSize, " +
                "_shadowColorString=$_shadowColorString, " +
                "_shadowBlur=$_shadowBlur, " +
                "characterSpacing=$characterSpacing, " +
                "alignment=$alignment, " +
                "lineSpacing=$lineSpacing, " +
                "bubbleIdentifier=$bubbleIdentifier, " +
                "bubbleFontSize=$bubbleFontSize, " +
                "canvasWidth=$canvasWidth, " +
                "canvasHeight=$canvasHeight, " +
                "groupAlignment=$groupAlignment, " +
                "_curveTextArcDegreeIOS=$_curveTextArcDegreeIOS, " +
                "_fontSizeIOS=$_fontSizeIOS, " +
                "appVersion=$appVersion)"
    }
}
