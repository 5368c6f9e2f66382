/*
 * Builds and shows styled modal dialogs entirely in code, with no layout files. Every public entry
 * point gets a card from createContainerDialog, which holds an optional title and an empty
 * vertical body tagged with DIALOG_BODY_ID. The caller looks that body up by id, adds its own
 * content (a message, a text field or option rows) and, for message, confirm and input, a button
 * row. The caller then hands the dialog to showDialog, which sizes, dims and centres the window.
 * Each click handler dismisses the dialog before it runs the caller's callback.
 */
package com.zalralix.taiyuewc

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat

object AppDialog {
    // Id of the inner container that each dialog fills with its content
    private const val DIALOG_BODY_ID = 823132161

    /**
     * One row in an options list; destructive only changes the row's text colour, and onClick runs
     * after the dialog has been dismissed.
     */
    data class Option(
        val title: String,
        val destructive: Boolean = false,
        val onClick: () -> Unit
    )

    /**
     * Passes a null negativeText to showBase, so addButtonRow builds a row with the positive
     * button alone.
     */
    fun message(
        context: Context,
        title: String? = null,
        message: String,
        positiveText: String = context.getString(R.string.confirm),
        cancelable: Boolean = true,
        onPositive: () -> Unit = {}
    ) {
        showBase(
            context = context,
            title = title,
            message = message,
            positiveText = positiveText,
            negativeText = null,
            destructive = false,
            cancelable = cancelable,
            onNegative = {},
            onPositive = onPositive
        )
    }

    /**
     * Same path as message, but with a negative button; destructive recolours only the positive
     * button.
     */
    fun confirm(
        context: Context,
        title: String? = null,
        message: String,
        positiveText: String = context.getString(R.string.confirm),
        negativeText: String = context.getString(R.string.cancel),
        destructive: Boolean = false,
        cancelable: Boolean = true,
        onNegative: () -> Unit = {},
        onConfirm: () -> Unit
    ) {
        showBase(
            context = context,
            title = title,
            message = message,
            positiveText = positiveText,
            negativeText = negativeText,
            destructive = destructive,
            cancelable = cancelable,
            onNegative = onNegative,
            onPositive = onConfirm
        )
    }

    /**
     * The dialog is never made non-cancelable here, so it keeps the Dialog default; closing it
     * without pressing a button calls nothing.
     */
    fun input(
        context: Context,
        title: String,
        hint: String? = null,
        initialText: String = "",
        inputType: Int = android.text.InputType.TYPE_CLASS_TEXT,
        positiveText: String = context.getString(R.string.confirm),
        negativeText: String = context.getString(R.string.cancel),
        onConfirm: (String) -> Unit
    ) {
        val input = EditText(context).apply {
            setText(initialText)
            // Puts the cursor after the initial text, so "abc" leaves the cursor at index 3, ready
            // to append.
            setSelection(text.length)
            setSingleLine(true)
            this.hint = hint
            this.inputType = inputType
            setTextSize(15f)
            setTextColor(ContextCompat.getColor(context, R.color.color_text_primary))
            setHintTextColor(ContextCompat.getColor(context, R.color.color_text_hint))
            background = rounded(context, R.color.color_surface, 10, R.color.color_divider)
            setPadding(context.dp(14), 0, context.dp(14), 0)
            minHeight = context.dp(48)
        }
        val dialog = createContainerDialog(context, title)
        // This lookup cannot miss, because createContainerDialog adds the body with this id before
        // setContentView.
        val body = dialog.findViewById<LinearLayout>(DIALOG_BODY_ID)
        body.addView(input, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(48)))

        addButtonRow(
            context = context,
            parent = body,
            negativeText = negativeText,
            positiveText = positiveText,
            onNegative = { dialog.dismiss() },
            onPositive = {
                dialog.dismiss()
                onConfirm(input.text.toString())
            }
        )
        showDialog(dialog)
    }

    /**
     * Each row dismisses the dialog and then calls its own Option.onClick; this dialog shows no
     * button row.
     */
    fun options(
        context: Context,
        title: String? = null,
        options: List<Option>
    ) {
        val dialog = createContainerDialog(context, title)
        val body = dialog.findViewById<LinearLayout>(DIALOG_BODY_ID)
        // Rows sit in a ScrollView so a long list scrolls inside the card; the bounce effect
        // appears only when the content actually overflows.
        val scrollView = ScrollView(context).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
        }
        val optionContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        options.forEach { option ->
            optionContainer.addView(
                optionRow(
                    context = context,
                    title = option.title,
                    destructive = option.destructive
                ) {
                    dialog.dismiss()
                    option.onClick()
                }
            )
        }

        scrollView.addView(optionContainer)
        body.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        showDialog(dialog)
    }

    /**
     * A checkedIndex that matches no row, such as -1, shows every row unchecked, and onSelected
     * receives the clicked row's position.
     */
    fun singleChoice(
        context: Context,
        title: String,
        options: List<String>,
        checkedIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        val dialog = createContainerDialog(context, title)
        val body = dialog.findViewById<LinearLayout>(DIALOG_BODY_ID)

        options.forEachIndexed { index, option ->
            body.addView(
                optionRow(
                    context = context,
                    title = option,
                    destructive = false,
                    checked = index == checkedIndex
                ) {
                    dialog.dismiss()
                    onSelected(index)
                }
            )
        }
        showDialog(dialog)
    }

    /**
     * Shared body of message and confirm: a secondary-coloured message above a button row.
     */
    private fun showBase(
        context: Context,
        title: String?,
        message: String,
        positiveText: String,
        negativeText: String?,
        destructive: Boolean,
        cancelable: Boolean,
        onNegative: () -> Unit,
        onPositive: () -> Unit
    ) {
        val dialog = createContainerDialog(context, title)
        // With cancelable false, the back key cannot close the dialog. When it can, a cancel that
        // way calls neither onNegative nor onPositive, because both run only from the buttons.
        dialog.setCancelable(cancelable)
        val body = dialog.findViewById<LinearLayout>(DIALOG_BODY_ID)
        val messageView = TextView(context).apply {
            text = message
            setTextSize(15f)
            // Adds a fixed extra of 3dp between lines on top of the normal spacing, since the
            // multiplier is 1.
            setLineSpacing(context.dp(3).toFloat(), 1f)
            setTextColor(ContextCompat.getColor(context, R.color.color_text_secondary))
        }
        body.addView(messageView)

        addButtonRow(
            context = context,
            parent = body,
            negativeText = negativeText,
            positiveText = positiveText,
            destructive = destructive,
            onNegative = {
                dialog.dismiss()
                onNegative()
            },
            onPositive = {
                dialog.dismiss()
                onPositive()
            }
        )
        showDialog(dialog)
    }

    /**
     * Returns a dialog whose content is not yet filled; callers must add to the body and then pass
     * it to showDialog.
     */
    private fun createContainerDialog(context: Context, title: String?): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The card width comes from dialogWidth, and configureWindow sets the same value on
            // the window so the two agree.
            layoutParams = ViewGroup.LayoutParams(dialogWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT)
            background = rounded(context, R.color.color_surface_variant, 18, R.color.color_divider)
            setPadding(context.dp(20), context.dp(18), context.dp(20), context.dp(16))
        }

        // A null or blank title adds no title view, so the body sits directly under the card's top
        // padding.
        if (!title.isNullOrBlank()) {
            card.addView(
                TextView(context).apply {
                    text = title
                    setTextSize(18f)
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(ContextCompat.getColor(context, R.color.color_text_primary))
                    includeFontPadding = false
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = context.dp(14)
                }
            )
        }

        card.addView(
            LinearLayout(context).apply {
                id = DIALOG_BODY_ID
                orientation = LinearLayout.VERTICAL
            }
        )
        dialog.setContentView(card)
        return dialog
    }

    /**
     * Builds the row right-aligned; the negative button is added first, so the positive button
     * ends up last, nearest the end edge.
     */
    private fun addButtonRow(
        context: Context,
        parent: LinearLayout,
        negativeText: String?,
        positiveText: String,
        destructive: Boolean = false,
        onNegative: () -> Unit,
        onPositive: () -> Unit
    ) {
        val row = LinearLayout(context).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            orientation = LinearLayout.HORIZONTAL
        }

        if (negativeText != null) {
            row.addView(actionButton(context, negativeText, false, onNegative))
        }
        val positiveButton = actionButton(context, positiveText, destructive, onPositive)
        row.addView(
            positiveButton,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // The 10dp gap is needed only when a negative button sits before the positive one.
                if (negativeText != null) marginStart = context.dp(10)
            }
        )

        parent.addView(
            row,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dp(48)).apply {
                topMargin = context.dp(18)
            }
        )
    }

    /**
     * A checked row gets a check-mark prefix, bold text and a faint primary-tinted fill. In the
     * colour choice, destructive is tested first, so a row that is both destructive and checked
     * uses the destructive colour.
     */
    private fun optionRow(
        context: Context,
        title: String,
        destructive: Boolean,
        checked: Boolean = false,
        onClick: () -> Unit
    ): TextView {
        return TextView(context).apply {
            text = if (checked) "\u2713  $title" else title
            gravity = Gravity.CENTER_VERTICAL
            minHeight = context.dp(46)
            setPadding(context.dp(12), 0, context.dp(12), 0)
            setTextSize(15f)
            setTypeface(if (checked) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            setTextColor(
                when {
                    destructive -> Color.parseColor("#FFFF5555")
                    checked -> ContextCompat.getColor(context, R.color.color_primary)
                    else -> ContextCompat.getColor(context, R.color.color_text_primary)
                }
            )
            background = roundedFill(
                if (checked) colorWithAlpha(context, R.color.color_primary, 0.12f) else Color.TRANSPARENT,
                context.dp(10).toFloat()
            )
            // The row's text can be longer than the minimum height allows, since minHeight only
            // sets a floor and the row grows to fit.
            setOnClickListener { onClick() }
        }
    }

    /**
     * Pill-shaped button with a 10% tint of its text colour family; with destructive set, the tint
     * comes from the platform's holo red resource.
     */
    private fun actionButton(
        context: Context,
        text: String,
        destructive: Boolean,
        onClick: () -> Unit
    ): TextView {
        return TextView(context).apply {
            this.text = text
            gravity = Gravity.CENTER
            setTextSize(14f)
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(if (destructive) Color.parseColor("#FFFF5555") else ContextCompat.getColor(context, R.color.color_primary))
            minHeight = context.dp(40)
            minimumWidth = context.dp(84)
            setPadding(context.dp(18), context.dp(8), context.dp(18), context.dp(8))
            background = roundedFill(
                colorWithAlpha(
                    context,
                    if (destructive) android.R.color.holo_red_light else R.color.color_primary,
                    0.10f
                ),
                context.dp(20).toFloat()
            )
            setOnClickListener { onClick() }
        }
    }

    /**
     * Window settings are applied both before and after show(), so whatever the first show() does
     * to the window, the width, dim and gravity set here are what remain.
     */
    private fun showDialog(dialog: Dialog) {
        configureWindow(dialog)
        dialog.show()
        configureWindow(dialog)
    }

    private fun configureWindow(dialog: Dialog) {
        dialog.window?.apply {
            // A transparent window background lets the card's rounded corners and stroke show
            // instead of the default dialog frame.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setGravity(Gravity.CENTER)
            // An animation resource of 0 means the dialog appears and disappears without a
            // transition.
            setWindowAnimations(0)
            val params = attributes
            val context = dialog.context
            params.width = dialogWidth(context)
            // Together with FLAG_DIM_BEHIND, this darkens the screen behind the dialog to 36%.
            params.dimAmount = 0.36f
            params.gravity = Gravity.CENTER
            params.windowAnimations = 0
            attributes = params
        }
    }

    private fun rounded(context: Context, fillColorRes: Int, radiusDp: Int, strokeColorRes: Int): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = context.dp(radiusDp).toFloat()
            setColor(ContextCompat.getColor(context, fillColorRes))
            setStroke(context.dp(1), ContextCompat.getColor(context, strokeColorRes))
        }
    }

    /**
     * Unlike rounded, this takes a ready colour int and a radius already in pixels, and draws no
     * stroke.
     */
    private fun roundedFill(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = radius
            setColor(color)
        }
    }

    /**
     * Keeps the resource colour's RGB and replaces its alpha, with truncation. For example, 0.12f
     * gives 255 * 0.12 = 30.6, so alpha 30, and 0.10f gives 25.5, so alpha 25.
     */
    private fun colorWithAlpha(context: Context, colorRes: Int, alpha: Float): Int {
        val base = ContextCompat.getColor(context, colorRes)
        val alphaInt = (255 * alpha).toInt()
        return Color.argb(alphaInt, Color.red(base), Color.green(base), Color.blue(base))
    }

    /**
     * This is 86% of the current screen width in pixels, truncated. For example, 1080 px gives
     * 928.8, so 928.
     */
    private fun dialogWidth(context: Context): Int {
        val width = context.resources.displayMetrics.widthPixels
        return (width * 0.86f).toInt()
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel for positive values. At density 2.75,
     * dp(14) gives 38.5 + 0.5 = 39.0, so 39, and dp(3) gives 8.25 + 0.5 = 8.75, so 8.
     */
    private fun Context.dp(value: Int): Int {
        val density = resources.displayMetrics.density
        return (value * density + 0.5f).toInt()
    }
}
