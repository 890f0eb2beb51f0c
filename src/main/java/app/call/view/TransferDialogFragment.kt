/*
 * Shows the transfer pages in a full-screen dialog. The given fragments become the pages of a
 * ViewPager through TransferPagerAdapter, and the cancel button closes the dialog. When the dialog
 * starts, its window is stretched to fill the screen.
 */
package app.call.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import se.diggi.unified.R

class TransferDialogFragment(private val fragments: List<Fragment> = emptyList()): DialogFragment() {

    private fun onCancelClick(view: View){
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the back key and taps outside the dialog close it.
        isCancelable = true
        // Re-created by the system (a rotation, a process restore), the dialog has no pages, so it
        // closes.
        if (fragments.isEmpty()) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.transfer_dialog_view, container, false)
        val viewPager = view.findViewById<ViewPager>(R.id.transfer_view_pager)
        // The child fragment manager makes the dialog the owner of the page fragments.
        viewPager.adapter = TransferPagerAdapter(requireContext(), childFragmentManager, fragments)

        val cancelButton: Button = view.findViewById(R.id.transfer_view_cancel_button)
        cancelButton.setOnClickListener { view -> onCancelClick(view) }
        return view
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Resizes on every start. Does nothing if there is no dialog or the dialog has no window.
     */
    override fun onStart() {
        super.onStart()
        formatFullScreenDialog()
    }

    private fun formatFullScreenDialog(){
        val fullScreenDialog: Dialog? = dialog
        if(fullScreenDialog != null){
            // MATCH_PARENT in both directions makes the window fill the screen's width and height.
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            val window = fullScreenDialog.window
            if (window != null) {
                window.setLayout(width, height)
            }
        }
    }
}
