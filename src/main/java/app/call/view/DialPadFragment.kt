/*
 * Twelve buttons share one click listener that maps each button id to a single character, with the
 * square key giving "#". onCreateView wires them and keeps the input view that appendDigit writes
 * to, so no press can reach appendDigit before that view exists.
 */
package app.call.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.api.CallActionListener
import se.diggi.unified.R

/**
 * Echoes dialed keys in the input field and forwards each key to the listener one at a time.
 * Re-created by the system without arguments, it reports to the activity hosting it.
 */
class DialPadFragment(private val listener: CallActionListener? = null) : BaseFragment() {

    /**
     * Ids outside the twelve keys fall through the when and do nothing.
     */
    private val clickListener = View.OnClickListener { view: View ->
        when (view.id) {
            R.id.dial_button_0 -> appendDigit("0")
            R.id.dial_button_1 -> appendDigit("1")
            R.id.dial_button_2 -> appendDigit("2")
            R.id.dial_button_3 -> appendDigit("3")
            R.id.dial_button_4 -> appendDigit("4")
            R.id.dial_button_5 -> appendDigit("5")
            R.id.dial_button_6 -> appendDigit("6")
            R.id.dial_button_7 -> appendDigit("7")
            R.id.dial_button_8 -> appendDigit("8")
            R.id.dial_button_9 -> appendDigit("9")
            R.id.dial_button_star -> appendDigit("*")
            R.id.dial_button_square -> appendDigit("#")
        }
    }
    
    /**
     * Assigned in onCreateView. Because it is lateinit, reading it earlier throws.
     */
    private lateinit var mInputView: TextView
    
    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        val view: View = inflater.inflate(R.layout.call_dial_pad_view, viewGroup, false)
        
        mInputView = view.findViewById(R.id.dial_pad_input)
        
        view.findViewById<Button>(R.id.dial_button_0).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_1).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_2).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_3).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_4).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_5).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_6).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_7).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_8).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_9).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_star).setOnClickListener(this.clickListener)
        view.findViewById<Button>(R.id.dial_button_square).setOnClickListener(this.clickListener)
        
        return view
    }
    
    /**
     * An explicit listener takes precedence. Without one, the fragment must be attached to an
     * activity that implements CallActionListener, or the first press throws.
     */
    private fun appendDigit(digit: String) {
        // The text grows by one character per press: "12" followed by "3" gives "123". Nothing
        // here ever clears it.
        mInputView.text = mInputView.text.toString() + digit
        (listener ?: requireActivity() as CallActionListener).onDigitDialed(digit)
    }
}
