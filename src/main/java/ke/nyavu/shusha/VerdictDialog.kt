/*
 * Builds and shows a scrollable, untitled dialog that reports a verdict read from a JSON payload.
 * It shows a headline, the host line, a breakdown of the address from UrlParts, an animated score
 * gauge, a folded explanation, up to four numbered reasons and action buttons. show() reads the
 * payload fields once, derives a tone colour and a whole percentage, and stacks every view into
 * one vertical root inside a ScrollView; reasonRow and button build the repeated pieces. The gauge
 * fill, the staggered reveal of reasons, the entrance and an Examination walk over the part rows
 * all start inside show(), and the walk is cancelled when the dialog is dismissed.
 */
package ke.nyavu.shusha

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * The verdict for a checked link: the headline, the parts of the address,
 * the risk score, the reasons for it and what to do.
 *
 * Everything here is built in code.
 */
class VerdictDialog(
    private val host: Activity,
    private val payload: JSONObject,
    private val onOpenLink: (String) -> Unit
) {

    /**
     * Every size and padding in this class goes through this, with the host activity as context.
     */
    private fun dp(v: Int) = NyavuTheme.dp(host, v)

    @SuppressLint("SetTextI18n")
    fun show(): Dialog {
        // A missing risk gives an empty string, which matches none of the low, medium or high
        // branches below.
        val risk = payload.optString("risk") // high | medium | low
        val score = payload.optDouble("probability", 0.0)
        // Rounds the probability to a whole percent: 0.736 gives 73.6, then 74. A missing
        // probability gives 0.
        val pct = Math.round(score * 100).toInt()
        // Only the exact value established counts. When it does, it overrides risk for the tone,
        // the headline, the part colours, the score sentence and the choice of the Open link
        // button.
        val established = payload.optString("reputation") == "established"
        val link = payload.optString("url", "")

        val tone = if (established) NyavuTheme.SAFE else NyavuTheme.toneFor(risk)

        val dialog = Dialog(host)
        // The no-title feature has to be requested before setContentView is called further down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.apply {
            setBackgroundDrawable(GradientDrawable().apply {
                setColor(NyavuTheme.BG)
                setStroke(dp(1), NyavuTheme.PANEL_EDGE)
                cornerRadius = dp(20).toFloat()
            })
        }

        val scroll = ScrollView(host).apply { setBackgroundColor(NyavuTheme.BG) }
        val root = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(26))
        }
        // A ScrollView takes a single direct child, so everything else is added to root.
        scroll.addView(root)

        // ---- Header: the verdict as a sentence, then the address beneath ----
        val head = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
        }
        head.addView(TextView(host).apply {
            text = if (established) "An established domain"
            else NyavuTheme.headlineFor(risk)
            textSize = 24f
            setTextColor(NyavuTheme.ink)
            typeface = NyavuTheme.serif()
            setLineSpacing(dp(2).toFloat(), 1.1f)
            // Width 0 with weight 1 lets the headline take all the spare width, which keeps Close
            // pinned to the right.
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        })
        // Close is plain text, not a bordered button.
        head.addView(TextView(host).apply {
            text = "Close"
            textSize = 12f
            setTextColor(NyavuTheme.faint)
            setPadding(dp(10), dp(4), dp(4), dp(4))
            setOnClickListener { dialog.dismiss() }
        })
        root.addView(head)

        root.addView(TextView(host).apply {
            // Falls back to the full url when the payload has no host.
            text = payload.optString("host", link)
            textSize = 12.5f
            setTextColor(NyavuTheme.muted)
            typeface = NyavuTheme.mono()
            setPadding(0, dp(8), 0, dp(14))
        })

        // ---- Examine: the parts of the address ----
        val parts = UrlParts.dissect(link)
        // Both cells of each row are kept for the examination.
        val partRows = mutableListOf<Pair<TextView, TextView>>()
        // When dissect returns nothing, the box is skipped and partRows stays empty for the
        // Examination.
        if (parts.isNotEmpty()) {
            val box = LinearLayout(host).apply {
                orientation = LinearLayout.VERTICAL
                background = NyavuTheme.panel(host, radius = 16)
                setPadding(dp(16), dp(12), dp(16), dp(10))
            }
            for (p in parts) {
                val row = LinearLayout(host).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, dp(5), 0, dp(5))
                }
                val part = TextView(host).apply {
                    text = p.text
                    textSize = 15f
                    typeface = NyavuTheme.mono()
                    setTextColor(
                        when {
                            // An established verdict paints every part in ink, even parts flagged
                            // wrong.
                            established -> NyavuTheme.ink
                            p.wrong -> tone
                            else -> NyavuTheme.ink
                        }
                    )
                }
                val note = TextView(host).apply {
                    text = p.note
                    textSize = 11f
                    setTextColor(NyavuTheme.faint)
                    setPadding(0, dp(3), 0, 0)
                }
                row.addView(part)
                row.addView(note)
                box.addView(row)
                // partRows keeps the same order as parts, so each row lines up with its part.
                partRows.add(part to note)
            }
            box.addView(TextView(host).apply {
                text = UrlParts.readingNote(parts)
                textSize = 11.5f
                setTextColor(NyavuTheme.muted)
                typeface = NyavuTheme.serif()
                setPadding(0, dp(10), 0, dp(2))
            })
            root.addView(box)
        }

        // ---- The score, with a line that fills beneath it ----
        val scoreRow = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(0, dp(16), 0, 0)
        }
        scoreRow.addView(TextView(host).apply {
            text = pct.toString()
            textSize = 34f
            setTextColor(tone)
            typeface = NyavuTheme.mono(bold = true)
        })
        scoreRow.addView(TextView(host).apply {
            text = " risk out of 100"
            textSize = 11.5f
            setTextColor(NyavuTheme.faint)
            setPadding(dp(8), 0, 0, dp(7))
        })
        root.addView(scoreRow)

        // Two weighted halves of one bar. The gauge fills by animating the
        // weight of the coloured half.
        val gauge = LinearLayout(host)
        val coloured = View(host).apply { setBackgroundColor(tone) }
        val empty = View(host).apply { setBackgroundColor(0x14FFFFFF) }
        // The coloured half starts at a near-zero weight, so the bar begins almost empty before
        // the animator runs.
        gauge.addView(coloured, LinearLayout.LayoutParams(0, dp(3), 0.001f))
        gauge.addView(empty, LinearLayout.LayoutParams(0, dp(3), 100f))
        root.addView(gauge)

        // The floor of 1 means a score of 0 still animates to a 1:99 sliver. A score of 40 ends
        // with weights 40:60, so the coloured share is pct out of 100.
        ValueAnimator.ofFloat(0f, pct.coerceAtLeast(1).toFloat()).apply {
            duration = 720
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                val v = it.animatedValue as Float
                // The params are assigned back and a layout is requested so that LinearLayout
                // re-measures with the new weights on every frame.
                coloured.layoutParams = (coloured.layoutParams as LinearLayout.LayoutParams)
                    .apply { weight = v }
                empty.layoutParams = (empty.layoutParams as LinearLayout.LayoutParams)
                    .apply { weight = (100f - v).coerceAtLeast(0.001f) }
                gauge.requestLayout()
            }
            start()
        }

        root.addView(TextView(host).apply {
            text = if (established)
                "Held at $pct so a known site is never flagged on the shape of its name."
            else
                "Scored $pct out of 100. That is the estimated chance this address is a phish, read from its name alone."
            textSize = 12.5f
            setTextColor(NyavuTheme.muted)
            setLineSpacing(dp(3).toFloat(), 1.1f)
            setPadding(0, dp(10), 0, 0)
        })

        // ---- How it was worked out: folded away behind a toggle line ----
        val methodBody = TextView(host).apply {
            text = "Anything above 65 is treated as a " +
                "concern, and below 35 as clear. " +
                "The number comes from a logistic-regression model trained on " +
                "17,730 addresses, " +
                "whose hold-out accuracy is " +
                "75.4 per cent."
            textSize = 12f
            setTextColor(NyavuTheme.faint)
            setLineSpacing(dp(3).toFloat(), 1.1f)
            setPadding(0, dp(10), 0, 0)
            // GONE takes no space until the toggle line opens it.
            visibility = View.GONE
        }
        val methodToggle = TextView(host).apply {
            text = "+  How that was worked out"
            textSize = 12f
            setTextColor(NyavuTheme.faint)
            setPadding(0, dp(14), 0, 0)
            setOnClickListener {
                // The new state is read from the current visibility, so each tap flips it.
                val open = methodBody.visibility != View.VISIBLE
                methodBody.visibility =
                    if (open) View.VISIBLE else View.GONE
                // The open state shows a minus sign in place of the plus.
                text = if (open) "\u2212  How that was worked out"
                else "+  How that was worked out"
            }
        }
        root.addView(methodToggle)
        root.addView(methodBody)

        // ---- The reasons as their own cards, numbered ----
        val reasons = payload.optJSONArray("reasons")
        // At most four reasons are shown. A missing array counts as zero.
        val shown = minOf(reasons?.length() ?: 0, 4)
        // The heading follows risk even when the domain is established.
        val heading = NyavuTheme.label(host, NyavuTheme.reasonTitleFor(risk))
        root.addView(heading)

        val reasonCards = mutableListOf<View>()
        // With no reasons, a single fallback card numbered 1 is shown instead.
        if (shown == 0) {
            reasonCards.add(reasonRow("1", "Nothing in the name raised a pattern Nyavu knows."))
        } else {
            for (i in 0 until shown) {
                // Here shown is above zero, which means the array was present.
                reasonCards.add(reasonRow((i + 1).toString(), reasons!!.getString(i)))
            }
        }
        reasonCards.forEach { root.addView(it) }

        // Then they appear, each in turn, after the gauge has filled.
        heading.alpha = 0f
        reasonCards.forEach {
            it.alpha = 0f
            it.translationY = dp(8).toFloat()
        }
        // The gauge runs for 720 ms, so the reveal starts after it. The heading fades in at 900
        // ms, and card i starts 90 ms later per step: the first at 990 ms, the fourth at 1260 ms.
        val afterGauge = 900L
        heading.animate().alpha(1f).setDuration(220).setStartDelay(afterGauge).start()
        reasonCards.forEachIndexed { i, it ->
            it.animate().alpha(1f).translationY(0f)
                .setDuration(280).setStartDelay(afterGauge + 90L * (i + 1))
                .start()
        }

        // ---- Action: what to do, then the means of it ----
        val actions = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(18), 0, 0)
        }
        // Established or low gives a primary Open link button. Medium gives a secondary Open
        // anyway button. High or an unknown risk gives no open button. Close is styled as primary
        // only when risk is high.
        if (established || risk == "low") {
            actions.addView(button("Open link", true) {
                dialog.dismiss()
                // The dialog is dismissed first, which also cancels the walk, before the url is
                // handed on.
                onOpenLink(link)
            })
        } else if (risk == "medium") {
            actions.addView(button("Open anyway", false) {
                dialog.dismiss()
                onOpenLink(link)
            })
        }
        actions.addView(button("Close", risk == "high") { dialog.dismiss() })
        root.addView(actions)

        // Content must be set before show(). The entrance then animates the already attached
        // scroll view.
        dialog.setContentView(scroll)
        dialog.show()

        // A small entrance, so the verdict lands rather than snapping in.
        scroll.alpha = 0f
        scroll.scaleX = 0.97f
        scroll.scaleY = 0.97f
        scroll.animate()
            .alpha(1f).scaleX(1f).scaleY(1f)
            .setDuration(260).setInterpolator(DecelerateInterpolator())
            .start()

        // Examine the address part by part; nothing is waited on when it ends.
        val walk = Examination(host, parts, partRows) { }
        walk.start()
        // Whatever is still walking the parts stops when the sheet closes.
        dialog.setOnDismissListener { walk.cancel() }
        return dialog
    }

    /**
     * Builds one reason card: a small mono number beside text that wraps in the remaining width.
     */
    private fun reasonRow(number: String, text: String): LinearLayout {
        val row = LinearLayout(host).apply {
            orientation = LinearLayout.HORIZONTAL
            background = NyavuTheme.panel(host, radius = 14)
            setPadding(dp(12), dp(12), dp(14), dp(12))
            // The params are set on the row itself, so root.addView keeps the full width and the
            // bottom gap between cards.
            layoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT
            ).apply { bottomMargin = dp(8) }
        }
        row.addView(TextView(host).apply {
            // this.text points to the TextView property, because the parameter of the same name
            // would otherwise shadow it.
            this.text = number
            textSize = 10f
            setTextColor(NyavuTheme.faint)
            typeface = NyavuTheme.mono()
            setPadding(0, dp(2), dp(12), 0)
        })
        row.addView(TextView(host).apply {
            this.text = text
            textSize = 12.5f
            setTextColor(NyavuTheme.muted)
            setLineSpacing(dp(3).toFloat(), 1.1f)
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        })
        return row
    }

    /**
     * Builds a full-width button. Primary buttons get a solid rounded fill and ON_BONE text, and
     * the others get a panel background and ink text.
     */
    private fun button(label: String, primary: Boolean, action: () -> Unit): Button {
        return Button(host).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (primary) NyavuTheme.ON_BONE else NyavuTheme.ink)
            background = if (primary) {
                GradientDrawable().apply {
                    setColor(NyavuTheme.BONE); cornerRadius = dp(26).toFloat()
                }
            } else {
                NyavuTheme.panel(host, 0x0DFFFFFF, radius = 26)
            }
            setOnClickListener { action() }
            // A fixed 46 dp height with an 8 dp bottom margin spaces the stacked action buttons
            // evenly.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(46)).apply {
                bottomMargin = dp(8)
            }
        }
    }
}
