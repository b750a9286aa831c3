/*
 * Builds one dialog from its type. The message is the given text when there is one, else the
 * type's string. Loading also shows the spinner, and Lang shows the language list. Buttons are
 * added afterwards with addButton and laid out in the order of the calls.
 */
package dialogs

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import com.briritra.free.R

/**
 * A small dialog: a message (the given text or one per type), a spinner for Loading, the language
 * list for Lang, and a row of buttons added by the caller.
 */
class AppDialog @JvmOverloads constructor(
    context: Context,
    type: DialogType,
    text: String? = null,
    listener: OnSelectListener? = null
) : AppCompatDialog(context) {

    enum class DialogType { Lang, DC, NotConnected, Loading }

    interface OnSelectListener {
        fun onSelected(key: String, value: String)
    }

    private val buttons: LinearLayout

    init {
        setContentView(R.layout.dialog_app)
        buttons = findViewById(R.id.dialogButtons)!!
        findViewById<TextView>(R.id.dialogText)!!.text = text ?: context.getString(
            when (type) {
                DialogType.Lang -> R.string.dialog_lang_title
                DialogType.DC -> R.string.dialog_dc_msg
                DialogType.NotConnected -> R.string.dialog_not_connected_msg
                DialogType.Loading -> R.string.dialog_loading_msg
            }
        )
        if (type == DialogType.Loading) {
            findViewById<ProgressBar>(R.id.dialogProgress)!!.visibility = View.VISIBLE
        }
        if (type == DialogType.Lang) {
            // The two arrays are matched by index, so an entry's key sits at the same position in
            // lang_keys as its name in lang_names.
            val keys = context.resources.getStringArray(R.array.lang_keys)
            val names = context.resources.getStringArray(R.array.lang_names)
            val list = findViewById<ListView>(R.id.dialogList)!!
            list.visibility = View.VISIBLE
            list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, names)
            list.setOnItemClickListener { _, _, pos, _ ->
                dismiss()
                listener?.onSelected(keys[pos], names[pos])
            }
        }
    }

    fun addButton(label: String, onClick: (View) -> Unit) {
        val button = Button(context, null, android.R.attr.borderlessButtonStyle)
        button.text = label
        // A button does not close the dialog; onClick must call dismiss when the dialog should
        // close.
        button.setOnClickListener { v -> onClick(v) }
        buttons.addView(button)
    }
}
