/*
 * Builds an editable form from the cached session's detail list, lets the user edit and confirm
 * it, then saves the values locally and sends them to the backend. onCreate reads the parent type
 * from the intent, which picks either the asset details or the info details, and creates one row
 * per named detail with createField. The continue button reads the rows with getFieldValues,
 * rejects any empty value, and writes the values back into the same details by position inside a
 * Realm update. It then posts the details through ApiService and chooses the next screen from the
 * result and the parent type. A soft keyboard listener hides the bottom buttons while the keyboard
 * is open.
 */
package com.soltavo.you.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.kaopiz.kprogresshud.KProgressHUD
import com.soltavo.you.R
import com.soltavo.you.enums.FormParentType
import com.soltavo.you.enums.FormType
import com.soltavo.you.enums.IntentName
import com.soltavo.you.extensions.SoftKeyboard
import com.soltavo.you.models.ItemDetail
import com.soltavo.you.services.ApiService
import com.soltavo.you.services.AppService
import com.soltavo.you.services.RealmService
import com.soltavo.you.ui.base.BaseToolbarActivity

import io.realm.RealmList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConfirmActivity : BaseToolbarActivity() {
    private val TAG = "CONFIRM_ACTIVITY"

    private lateinit var continueBtn: Button
    private lateinit var editBtn: ImageButton
    private lateinit var infoText: TextView
    private lateinit var continueInstructions: TextView
    lateinit var btnWrapper: LinearLayout
    private lateinit var formFieldsWrapper: LinearLayout
    private lateinit var parentWrapper: RelativeLayout
    /**
     * Used when the intent carries no parent type extra; the parent type decides which details are
     * shown and where the user goes after saving.
     */
    var parentType = FormParentType.ASSET_CONFIRMATION
    var formType = FormType.REQUEST_LOOKER
    private lateinit var softKeyboard: SoftKeyboard


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_confirm)

        if (intent != null && intent.hasExtra(IntentName.FORM_PARENT_TYPE.toString())) {
            // getStringExtra returns null when the extra is not a String, so the !! throws in that
            // case; valueOf throws if the text is not the name of a FormParentType constant.
            val extra =  intent.getStringExtra(IntentName.FORM_PARENT_TYPE.toString())!!
            parentType = FormParentType.valueOf(extra)
        }

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        parentWrapper = findViewById(R.id.parent_wrapper)
        infoText = findViewById(R.id.info_text)
        editBtn = findViewById(R.id.edit_btn)
        formFieldsWrapper = findViewById(R.id.form_fields_wrapper)
        btnWrapper = findViewById(R.id.btn_wrapper)
        continueInstructions = findViewById(R.id.continue_instructions)
        continueBtn = findViewById(R.id.continue_btn)

        val fields: RealmList<ItemDetail>
        // Only the two WELCOME parent types show the asset details; every other parent type,
        // including ASSET_CONFIRMATION, shows the info details as a REQUEST_LOOKER form.
        if (parentType == FormParentType.WELCOME_ASSET || parentType == FormParentType.WELCOME_LOOKER) {
            formType = FormType.ASSET_INFO
            fields = session.assetDetails
        }
        else { formType = FormType.REQUEST_LOOKER
            fields = session.infoDetails }

        // Add the fields of the form
        for (item in fields) {
            // Details without a name get no row, so the number of rows equals the number of named
            // details; the save step relies on this to match rows to details.
            val label = item.name ?: continue
            createField(label, item.stringValue)
        }

        // Toolbar title
        var toolbarTitle = resources.getString(R.string.confirm_info)

        if (formType == FormType.ASSET_INFO) {
            // For the asset form, session.isProperty chooses between the property and vehicle
            // wording.
            val infoTextRes = if (session.isProperty) R.string.confirm_property_info else R.string.confirm_vehicle_info
            this.infoText.text = resources.getString(infoTextRes)
            continueBtn.text = resources.getString(R.string.str_continue)
            // The extra instructions appear only in the welcome asset flow, the only asset case
            // that goes on to photo capture.
            if (parentType==FormParentType.WELCOME_ASSET) continueInstructions.visibility= View.VISIBLE
        } else {
            // Customize the info text depending on where the user came from
            this.infoText.text =   if (parentType==FormParentType.ASSET_CONFIRMATION) resources.getString(R.string.send_someone_on_behalf)
            else resources.getString(R.string.send_someone_to_verify)
            continueBtn.text = resources.getString(R.string.str_confirm)
        }

        // Setup the toolbar and menu
        setupToolbarAndMenu(toolbarTitle, true)

        // Add listener to enable the user to enable editing on the form
        editBtn.setOnClickListener {
            // Editing starts at the first row only; the cursor is placed after the existing text
            // so the user can append or delete from the end.
            val field = formFieldsWrapper.getChildAt(0)
            val editText = field.findViewById<EditText>(R.id.field_value)
            editText.requestFocus()
            editText.setSelection(editText.text.length)
            // Open keyboard
            imm.showSoftInput(editText, SHOW_IMPLICIT)
        }
       continueBtn.setOnClickListener {
           val values = getFieldValues()
           var fieldsIncomplete = false
           // A value counts as empty only when it has no characters, so a row with just spaces
           // passes. For example, ["Main St", ""] sets the flag and shows the error instead of
           // saving.
           for (value in values) { if (value.isEmpty()) fieldsIncomplete = true} // Check all fields completed
           if (fieldsIncomplete) {
               val errorMsg = resources.getString(R.string.str_complete_all_fields)
               AppService.errorModal(this, errorMsg)
           } else {
               // Show loading
               val loading = KProgressHUD.create(this)
                   .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                   .setLabel(resources.getString(R.string.str_saving))
                   .setAnimationSpeed(2)
                   .setDimAmount(.5f)
                   .show()

               // Save the edited values to the asset details or to the looker's info
               if (formType == FormType.ASSET_INFO) {
                   // Values are written back by position, so the Nth field view belongs to the
                   // Nth detail that has a name.
                   RealmService.updateObject(this.session) {
                       // Values are read again inside the update block, so the saved values are
                       // the ones the rows hold when the update runs.
                       val values = getFieldValues()
                       // Example: details [Make, (no name), Year] give two rows; value 0 goes to
                       // Make and value 1 goes to the third detail, skipping the unnamed one.
                       val named = this.session.assetDetails.filter { it.name != null }
                       for ((index, value) in values.withIndex()) {
                           named[index].setValue(value)
                       }
                   }
               } else {
                   RealmService.updateObject(this.session) {
                       val values = getFieldValues()
                       val named = this.session.infoDetails.filter { it.name != null }
                       for ((index, value) in values.withIndex()) {
                           named[index].setValue(value)
                       }
                   }
               }

               // The session is fetched again after the update. The request map takes every
               // detail, including unnamed ones that had no row, keyed by item.key; a null
               // stringValue becomes the text "null" through toString.
               val session = RealmService.getSession()
               val formObject = mutableMapOf<String, String>()

               // Send the data to backend
               if (formType == FormType.ASSET_INFO) {
                   for (item in session.assetDetails) { formObject[item.key] = item.stringValue.toString() }
                   // await suspends this coroutine on the main dispatcher until the request
                   // finishes, so the UI thread is not blocked while the spinner shows.
                   CoroutineScope(Dispatchers.Main).launch {
                       val saved = ApiService.confirmClientInfo(this@ConfirmActivity, session.lookId!!, formObject).await()

                       if (saved) {
                           runOnUiThread {
                               loading.dismiss()
                               // The asset form is only reached from the two WELCOME parent types.
                               // WELCOME_ASSET marks the info page complete and moves to photo
                               // capture. WELCOME_LOOKER opens this screen again with
                               // ASSET_CONFIRMATION.
                               if (parentType == FormParentType.WELCOME_ASSET) {
                                   // The welcome flow continues with capturing photos
                                   RealmService.updateObject(session){
                                       session.completedInfoPage = true
                                   }
                                   val intent = Intent(this@ConfirmActivity, CapturePhotosActivity::class.java)
                                   startActivity(intent)
                               } else {
                                   // Otherwise go to the confirmation page
                                   val confirmActivityIntent = Intent(this@ConfirmActivity, ConfirmActivity::class.java)
                                   // With ASSET_CONFIRMATION the new instance shows the info
                                   // details and uses the "send someone on behalf" text.
                                   confirmActivityIntent.putExtra(IntentName.FORM_PARENT_TYPE.toString(), FormParentType.ASSET_CONFIRMATION.toString())
                                   startActivity(confirmActivityIntent)
                               }
                           }
                       } else {
                           // Something went wrong with the API request, show error alert and dismiss loading
                           runOnUiThread {
                               loading.dismiss()
                               val errorMsg = resources.getString(R.string.pls_try_again)
                               AppService.errorModal(this@ConfirmActivity, errorMsg)
                           }
                       }
                   }
                   // In other case (looker info needed)
               } else {
                   for (item in session.infoDetails) { formObject[item.key] = item.stringValue.toString() }

                   CoroutineScope(Dispatchers.Main).launch {
                        // The looker flow makes two calls in order: the conversion is confirmed
                        // only after the address call succeeds, and a failure at either step shows
                        // the same retry error.
                        val addressAdded = ApiService.confirmAddress(this@ConfirmActivity, session.lookId!!, formObject).await()
                        if (!addressAdded) {
                           runOnUiThread {
                               loading.dismiss()
                               val errorMsg = resources.getString(R.string.pls_try_again)
                               AppService.errorModal(this@ConfirmActivity, errorMsg)
                           }
                        } else {
                            val conversionConfirmed = ApiService.confirmConversion(this@ConfirmActivity, session.lookId!!).await()
                            if (conversionConfirmed) {
                                runOnUiThread {
                                    // Mark the session as converted
                                    RealmService.updateObject(this@ConfirmActivity.session ){ this@ConfirmActivity.session.hasConverted = true }
                                    loading.dismiss()
                                    AppService.showRequestConfirmAlertDialog(this@ConfirmActivity)
                                }
                            } else {
                                runOnUiThread {
                                    loading.dismiss()
                                    val errorMsg = resources.getString(R.string.pls_try_again)
                                    AppService.errorModal(this@ConfirmActivity, errorMsg)
                                }
                            }
                        }

                    }
                }
           }
       }

        // SoftKeyboard watches parentWrapper and reports keyboard changes through the callback
        // below, using the InputMethodManager created above.
        softKeyboard = SoftKeyboard(parentWrapper, imm)

        softKeyboard.setSoftKeyboardCallback(object : SoftKeyboard.SoftKeyboardChanged {
            //Note that if the soft key board is shown we hide the bottom buttons,
            //and in case if the soft key board is hidden we show the bottom buttons
            override fun onSoftKeyboardHide() {
                // Each visibility change is posted through runOnUiThread, so the views are updated
                // on the main thread whichever thread runs the callback.
                runOnUiThread {
                    btnWrapper.visibility = View.VISIBLE
                }
            }

            override fun onSoftKeyboardShow() {
                runOnUiThread {
                    // The continue area is removed while the keyboard is open, so it does not take
                    // up space above the keyboard.
                    btnWrapper.visibility = View.GONE
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is removed when the activity is destroyed, so SoftKeyboard stops calling
        // into this activity's views.
        softKeyboard.unRegisterSoftKeyboardCallback()
    }


    /**
     * Each call adds one row at the end of formFieldsWrapper, so the rows appear in the order of
     * the detail list.
     */
    private fun createField(labelText: String, value: String? = null) {
        val view = layoutInflater.inflate(R.layout.view_form_field, null) as LinearLayout
        val label = view.findViewById<TextView>(R.id.field_label)
        val field = view.findViewById<EditText>(R.id.field_value)
        // Year fields accept numbers only and drop ".0" from the value
        if (labelText.equals("YEAR", ignoreCase = true)) {
            field.inputType = InputType.TYPE_CLASS_NUMBER
            val processedValue = value?.replace(".0", "", ignoreCase = false)
            processedValue?.let { field.setText(it) }
        } else {  field.setText(value) }
        label.text = labelText
        formFieldsWrapper.addView(view)
    }

    // Returns the values of all fields in display order
    fun getFieldValues(): ArrayList<String> {
        // Reads the field_value EditText of each child of formFieldsWrapper, so every child must
        // be a row created by createField. An empty form gives an empty list.
        val values = ArrayList<String>()
        val count = formFieldsWrapper.childCount

        for (i in 0 until count) {
            val view = formFieldsWrapper.getChildAt(i)
            val fieldValue = view.findViewById<EditText>(R.id.field_value).text.toString()
            values.add(fieldValue)
        }
        return values
    }


}
