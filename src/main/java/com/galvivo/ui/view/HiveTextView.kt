package com.galvivo.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.annotation.IntRange
import androidx.annotation.Px
import androidx.appcompat.widget.AppCompatTextView
import com.galvivo.core.Logger
import com.galvivo.ui.R

class HiveTextView : AppCompatTextView {
    /**
     * Runs only when the width or the text changes. setText from onDraw redraws the view, and this
     * check stops it from reflowing again and again.
     */
    private var lastMeasuredWidth = 0
    private var lastReflowedText: String? = null

    var forceLineBreak = false
    private var syncLineHeight = 0

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        onCreateView(attrs, 0)
    }

    constructor(context: Context) : super(context) {
        onCreateView(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        onCreateView(attrs, defStyleAttr)
    }

    // 공백 단위로 나눈 단어를 뷰의 너비에 맞춰 직접 줄바꿈한다.
    // 측정 너비나 텍스트가 바뀐 경우에만 텍스트를 다시 세팅한다.
    private fun forceLineBreak() {
        val width = this.measuredWidth - compoundPaddingLeft - compoundPaddingRight
        if (lastMeasuredWidth != width || text.toString() != lastReflowedText) {
            lastMeasuredWidth = width
            val newText = StringBuilder()
            val curLine = StringBuilder()

            // 이전 행에서 넘쳐 현재 행에 이어서 그려진 너비
            var nextLineSpace = 0

            // Splits on single spaces, so two spaces in a row give an empty word.
            text.split(" ").forEach { singleText ->

                // 현재 행이 비어 있고 이어서 그려진 너비가 없으면 삽입 가능 여부와 상관없이 삽입한다.
                // 삽입 후 행의 너비를 넘는 경우 넘친 너비를 기록한다.
                if (curLine.isEmpty() && nextLineSpace == 0) {
                    curLine.append(singleText)
                    val lineWidth = paint.measureText(curLine.toString()).toInt()
                    if (lineWidth > width) {
                        newText.append(curLine.toString())
                        curLine.clear()

                        // Width of the overflow drawn on the next line. For example, with a width
                        // of 100 and a word 250 wide, 50 is already used.
                        nextLineSpace = lineWidth % width
                    }

                } else {
                    val currentLine = curLine.toString()
                    // The room left on this line is the width minus that overflow.
                    val lineSpace = (width - nextLineSpace) // 다음에 그려야할 최대 너비 값
                    val measureWord = " $singleText" // 공백을 포함한 단어

                    // 다음 라인에 그려야하는 너비보다 추가하려는 단어 길이가 짧은 경우 들어갈 수 있으므로 그려준다.
                    if (lineSpace - paint.measureText(currentLine) > paint.measureText(measureWord).toInt()) {
                        curLine.append(" $singleText")

                        // 다음 행에 써야 하는 너비보다 추가하려는 단어 길이가 긴 경우 들어갈 수 없으므로 다음행에 그려준다.
                    } else {
                        // 들어갈 수 없는 경우 현재 행을 개행하고 다음 행에 이어서 쓴다.
                        curLine.append("\n")
                        newText.append(curLine.toString())
                        curLine.clear()

                        // 한 줄의 너비를 넘는 단어는 그대로 기록하고 넘친 너비를 기록한다.
                        val wordLength = paint.measureText(singleText).toInt()
                        if (width < wordLength) {
                            newText.append(singleText)

                            nextLineSpace = wordLength % width
                            // 단어가 줄 길이 내로 들어가는 형태이므로 새로운 행에 단어를 추가한다.
                        } else {
                            curLine.append(singleText)
                            // 새로운 행을 시작하는 지점이므로 이어서 그려진 너비를 0으로 바꾼다.
                            nextLineSpace = 0
                        }
                    }
                }
            }

            if (curLine.isNotEmpty())
                newText.append(curLine.toString())

            // Replaces the text with the reflowed version, which now contains the inserted line
            // breaks.
            lastReflowedText = newText.toString()
            setText(newText.toString())
        }
    }

    private fun onCreateView(attrs: AttributeSet?, defStyleAttr: Int) {
        try {
            context.obtainStyledAttributes(attrs, R.styleable.HiveTextView, defStyleAttr, 0).apply {
                forceLineBreak = getBoolean(R.styleable.HiveTextView_forceLineBreak, false)
                syncLineHeight = getDimension(R.styleable.HiveTextView_syncLineHeight, 0f).toInt()
                recycle()
            }
        } catch (e: Exception) {
            Logger.w("[HiveTextView] onCreateView() \ne: ${e.message}")
        }

        // Zero means the attribute was not set.
        if (syncLineHeight != 0)
            setSyncLineHeight(syncLineHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Reflow runs after drawing, so the first frame shows the normal wrapping.
        if (forceLineBreak)
            forceLineBreak()
    }

    fun setSyncLineHeight(@IntRange(from = 0) @Px lineHeight: Int) {
        if (lineHeight < 0) return

        // The font's recommended line height in pixels. With a target of 60 and a metrics height
        // of 50, 10 px of extra spacing is added; a smaller target gives negative spacing.
        val fontMetricsHeight: Int = paint.getFontMetricsInt(null)

        if (lineHeight != fontMetricsHeight) {
            setLineSpacing((lineHeight - fontMetricsHeight).toFloat(), 1f)
        }
    }
}
