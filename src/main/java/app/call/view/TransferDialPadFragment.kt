/*
 * Collects a phone number digit by digit and hands it to a CallActionListener as the target of a
 * direct or attended transfer. All ten digit buttons and the backspace share one click listener,
 * which routes by view id to appendDigit or deleteDigit. Those two methods edit the number held in
 * inputView and show or hide the transfer button row, so the row is shown exactly when text is
 * present. The direct and attended buttons read the number, clear it, hide the row, and then call
 * the listener. The views are bound only in onCreateView, so every handler depends on that call
 * having run first.
 */
package app.call.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.api.CallActionListener
import se.diggi.unified.R

/**
 * Dial pad page that collects digits and passes them to listener as the target of a direct or
 * attended transfer. Re-created by the system without arguments, it reports to the activity
 * hosting it.
 */
class TransferDialPadFragment(private val givenListener: CallActionListener? = null): Fragment() {
    /**
     * Resolved again on each access: the given listener if there is one, otherwise the hosting
     * activity cast to CallActionListener, which throws if the fragment is detached or the
     * activity does not implement the interface.
     */
    private val listener get() = givenListener ?: requireActivity() as CallActionListener
    private lateinit var inputView: TextView
    private lateinit var buttonsLayout: LinearLayout // invisible while inputView is empty, otherwise VISIBLE
    private lateinit var directButton: Button
    private lateinit var attendedButton: Button
    /**
     * Shared by every digit button and the backspace button; onDialButtonClick tells them apart by
     * view id.
     */
    private val digitClickListener = View.OnClickListener {
        view -> onDialButtonClick(view)
    }

    private fun appendDigit(digit: Int) {
        // Concatenates onto the current text, so with "12" shown, pressing 3 gives "123".
        inputView.text = "${inputView.text}$digit"
        // Only the first digit after an empty input changes anything here, because the row is
        // already visible for later digits.
        if(buttonsLayout.visibility != View.VISIBLE){
            buttonsLayout.visibility = View.VISIBLE
            directButton.isClickable = true
            attendedButton.isClickable = true
        }
    }

    private fun deleteDigit() {
        // Backspace on an empty input does nothing.
        if(inputView.text.length > 0) {
            // Keeps every character but the last, so "123" becomes "12".
            inputView.text = inputView.text.subSequence(0, inputView.text.length-1).toString()
            // Removing the last digit hides the row and makes both transfer buttons unclickable
            // again.
            if(inputView.text.length == 0){
                buttonsLayout.visibility = View.INVISIBLE
                directButton.isClickable = false
                attendedButton.isClickable = false
            } else {
                buttonsLayout.visibility = View.VISIBLE
                directButton.isClickable = true
                attendedButton.isClickable = true
            }
        }
    }

    private fun onDialButtonClick(view: View){
         // Ids that match no branch are ignored.
         when(view.id){
            R.id.dial_button_0 -> appendDigit(0)
            R.id.dial_button_1 -> appendDigit(1)
            R.id.dial_button_2 -> appendDigit(2)
            R.id.dial_button_3 -> appendDigit(3)
            R.id.dial_button_4 -> appendDigit(4)
            R.id.dial_button_5 -> appendDigit(5)
            R.id.dial_button_6 -> appendDigit(6)
            R.id.dial_button_7 -> appendDigit(7)
            R.id.dial_button_8 -> appendDigit(8)
            R.id.dial_button_9 -> appendDigit(9)
            R.id.dial_button_backspace -> deleteDigit()
        }
    }

    /**
     * The text is read before it is cleared, so the listener gets the typed digits rather than an
     * empty string. Clearing hides the transfer buttons until a digit is typed again.
     */
    private fun onDirectButtonClick(view: View){
        val str = inputView.text.toString()
        inputView.text = ""
        buttonsLayout.visibility = View.INVISIBLE
        listener.transferDirect(str)
    }

    private fun onAttendedButtonClick(view: View){
        val str = inputView.text.toString()
        inputView.text = ""
        buttonsLayout.visibility = View.INVISIBLE
        listener.transferAttended(str)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every lateinit field is assigned below; a click handler that runs before this would
        // throw UninitializedPropertyAccessException.
        val view = inflater.inflate(R.layout.transfer_dial_pad_fragment, container, false)
        inputView = view.findViewById(R.id.dial_pad_input)
        view.findViewById<Button>(R.id.dial_button_0).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_1).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_2).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_3).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_4).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_5).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_6).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_7).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_8).setOnClickListener(digitClickListener)
        view.findViewById<Button>(R.id.dial_button_9).setOnClickListener(digitClickListener)

        // The backspace uses the digit listener too and is routed to deleteDigit through its id.
        view.findViewById<ImageButton>(R.id.dial_button_backspace).setOnClickListener(digitClickListener)

        buttonsLayout = view.findViewById(R.id.dial_pad_transfer_buttons_layout)
        directButton = view.findViewById(R.id.dial_pad_direct_button)
        attendedButton = view.findViewById(R.id.dial_pad_attended_button)

        directButton.setOnClickListener { view -> onDirectButtonClick(view)}
        attendedButton.setOnClickListener { view -> onAttendedButtonClick(view)}

        return view
    }
}
