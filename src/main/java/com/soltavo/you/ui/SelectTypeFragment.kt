/*
 * Shows one button per suggestion value of the session's secondary media group, in a flow layout,
 * and hands the chosen type to the listener as a PhotoGroup. Tapping a button highlights it and,
 * 200 ms later, either looks up a PhotoGroup by the button's title or, for the last button only,
 * opens a text-entry dialog whose confirmed text is used as the title instead. Either way the
 * group is built from the title plus the parent group's id and help text, and the listener is
 * asked to dismiss this fragment before it receives that group. Set parentPg and listener before
 * the user can tap.
 */
package com.soltavo.you.ui

import android.os.Bundle
import android.os.Handler
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.soltavo.you.R
import com.soltavo.you.interfaces.SelectTypeListener
import com.soltavo.you.models.PhotoGroup
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseFragment

import org.apmem.tools.layouts.FlowLayout

class SelectTypeFragment : BaseFragment() {
    private val TAG = "SELECT_TYPE_FRAGMENT"
    lateinit private var selectTypeWrapper: RelativeLayout
    lateinit private var closeBtn: ImageButton
    lateinit private var typeBtnWrapper: FlowLayout
    /**
     * Optional; when null, the group lookup receives null for both the parent id and the help
     * text.
     */
    var parentPg : PhotoGroup? = null
    /**
     * Every call goes through ?., so with no listener set, taps and dialog confirmations change
     * nothing outside this fragment.
     */
    var listener : SelectTypeListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null root, the layout_ attributes on the inflated root are not applied against
        // the container.
        return inflater.inflate(R.layout.fragment_select_type, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        selectTypeWrapper = view.findViewById<RelativeLayout>(R.id.select_type_wrapper)!!
        closeBtn = view.findViewById<ImageButton>(R.id.close_btn)!!
        typeBtnWrapper = view.findViewById<FlowLayout>(R.id.type_btn_wrapper)!!

        // Consume touches so they don't reach the views underneath
        selectTypeWrapper.setOnTouchListener { _, _ -> true }

        closeBtn.setOnClickListener {
            listener?.dismissSelectType()
        }

        // Must run after the lateinit views above are assigned, since setupTypes adds children to
        // typeBtnWrapper.
        setupTypes()
    }

    /**
     * isOther marks the button that opens the free-text dialog rather than selecting its own
     * title.
     */
    private fun createBtn(title: String, isOther: Boolean) {
        var btn = layoutInflater.inflate(R.layout.view_select_type_btn, null) as FrameLayout

        val innerBtn = btn.findViewById<Button>(R.id.type_btn)

        innerBtn.text = title

        innerBtn.setOnClickListener {
            // The highlight is applied at once, and the action is delayed 200 ms so the pressed
            // state shows before anything changes.
            innerBtn.background = ContextCompat.getDrawable(activity!!, R.drawable.bg_button_accent)
            innerBtn.setTextColor(ContextCompat.getColor(activity!!, R.color.white))

            Handler().postDelayed({
                // Only the free-text button is reset to its unselected look, because this fragment
                // stays on screen behind the dialog. A normal button keeps its highlight, because
                // the fragment is dismissed.
                if (isOther) {
                    showOtherAlert()
                    innerBtn.background = ContextCompat.getDrawable(activity!!, R.drawable.bg_button_select_type)
                    innerBtn.setTextColor(ContextCompat.getColor(activity!!, R.color.colorAccent))

                } else {
                    val pg: PhotoGroup = RealmService.getUniquePhotoGroup(title, parentPg?.id, parentPg?.helpText)
                    listener?.dismissSelectType()
                    listener?.selectedType(pg)
                }
            }, 200)
        }

        typeBtnWrapper.addView(btn)
    }

    /**
     * Clears existing buttons first, so repeated calls don't duplicate them. With three
     * suggestions, indexes 0 and 1 select their titles and index 2 (count == size - 1) opens the
     * dialog. A single suggestion therefore becomes the free-text button, and a null group leaves
     * the wrapper empty.
     */
    fun setupTypes() {
        typeBtnWrapper.removeAllViews()

        val secondaryMediaGroup = session.secondaryMediaGroup
        if (secondaryMediaGroup != null) {
            var count = 0
            for (suggestion in secondaryMediaGroup.suggestions) {
                val title = suggestion.value
                createBtn(title, (count == (secondaryMediaGroup.suggestions.size - 1)))
                count++
            }
        }
    }

    internal fun showOtherAlert() {
        val activity = activity

        val container: FrameLayout? = if (activity != null) FrameLayout(activity) else null

        val px = AppService.dpToPx(10)

        // Adds 10 dp of padding on the left and right only, so the input doesn't touch the dialog
        // edges.
        container?.setPadding(px.toInt(), 0, px.toInt(), 0)

        val input = EditText(activity)
        input.setSingleLine(true)
        // Caps the typed name at 23 characters.
        input.setFilters(arrayOf(InputFilter.LengthFilter(23)))

        container?.addView(input)

        val dialog = AlertDialog.Builder(activity!!)
            .setTitle(resources.getString(R.string.str_area_called))
            .setView(container)
            .setPositiveButton(resources.getString(R.string.str_ok)) { _, _ ->
                val inputText = input.text.toString()

                // Whitespace-only input counts as empty. The error dialog's OK reopens a fresh,
                // empty name dialog, so this repeats until a name is given or Cancel is pressed.
                if (inputText.trim().isEmpty()) {
                    AlertDialog.Builder(activity!!)
                            .setTitle(resources.getString(R.string.str_error))
                            .setMessage(resources.getString(R.string.str_area_name_required))
                            .setPositiveButton(resources.getString(R.string.str_ok)) { _, _ ->
                                showOtherAlert()
                            }
                            .create().show()
                } else {
                    // The keyboard is hidden first, and the group is created 500 ms later. The
                    // untrimmed text is read again, so surrounding spaces stay in the title.
                    AppService.hideKeyboard(activity!!)
                    Handler().postDelayed({
                        val pg: PhotoGroup = RealmService.getUniquePhotoGroup(input.text.toString(), parentPg?.id, parentPg?.helpText)
                        listener?.dismissSelectType()
                        listener?.selectedType(pg)
                    }, 500)
                }
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .create()

        // Asks for the soft keyboard to be visible as soon as the dialog opens.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.show()
    }
}
