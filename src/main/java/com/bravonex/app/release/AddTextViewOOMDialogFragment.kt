package com.bravonex.app.release

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.bravonex.app.R

/** Tells the user a text could not be laid out for lack of memory. */
class AddTextViewOOMDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.text_out_of_memory)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
