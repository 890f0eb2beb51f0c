/*
 * Shows each SIP call as a list row: a title, an icon and a card color chosen from its invite
 * state and flags, plus a selection marker. updateCalls replaces the whole list on the main thread
 * and notifies the list view, which then calls getCount and getView to rebuild rows. Row views are
 * reused through a holder kept in the view tag, so every bind must set each widget again.
 */
package app.call.view

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.sip.CallDisplayInfo
import app.sip.SipCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.pjsip.pjsua2.pjsip_inv_state
import se.diggi.unified.R

internal class CallListAdapter(private val context: Context) : BaseAdapter() {
    private val TAG = "PjsipAndroid " + CallListAdapter::class.java.simpleName
    private val inflater: LayoutInflater
    private val calls: MutableList<SipCall>

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        calls = ArrayList()
    }

    override fun getItem(position: Int): SipCall {
        return calls[position]
    }

    fun updateCalls(list: List<SipCall>) {
        // Runs on the main dispatcher, so the clear, refill and notifyDataSetChanged happen on the
        // UI thread whatever thread calls this. The given list is read when the coroutine runs,
        // not when updateCalls is called.
        GlobalScope.launch(Dispatchers.Main) {
            calls.clear()
            calls.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return calls.size
    }

    /**
     * Positions double as ids, so an id names a row slot, not a call, and can point at a different
     * call after each update.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val convertView: View
        val callItemViewHolder: CallItemViewHolder

        // A null view means there is no row to recycle: inflate one and cache its child views in a
        // holder stored as the tag. Otherwise reuse the cached holder.
        if (view == null) {
            convertView = inflater.inflate(R.layout.call_list_item, parent, false)
            callItemViewHolder = CallItemViewHolder()
            callItemViewHolder.title = convertView.findViewById(R.id.callItemTitle)
            callItemViewHolder.cardView = convertView.findViewById(R.id.call_list_item_cardView)
            callItemViewHolder.icon = convertView.findViewById(R.id.call_list_item_icon)
            callItemViewHolder.selected = convertView.findViewById(R.id.call_list_item_selected)
            convertView.tag = callItemViewHolder
        } else {
            convertView = view
            callItemViewHolder = convertView.tag as CallItemViewHolder
        }

        val call = getItem(position)

        Log.i(TAG, "getView SIPCALL: \n ID: ${call.id} \n STATE: ${call.state}")

        // Without display info, both values fall back to the same default text, and the title
        // below shows that text.
        val number: String = call.displayInfo?.number ?: CallDisplayInfo.defaultText()
        val cLIDName: String = call.displayInfo?.name ?: CallDisplayInfo.defaultText()

        // The name is used only when it is non-empty and differs from the number ignoring case.
        // Name "Alice" with number "100" shows "Alice", while name "100" shows "100".
        callItemViewHolder.title.text = if (cLIDName.isNotEmpty() && !cLIDName.equals(number, true)) cLIDName else number

        // Every branch sets both the card color and the icon, because a recycled row still carries
        // the previous call's values.
        when (call.state) {
            pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> {
                callItemViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_early))
                callItemViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_received_white_24dp))
            }
            pjsip_inv_state.PJSIP_INV_STATE_CALLING -> {
                callItemViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_early))
                callItemViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_call_made_white_24dp))
            }
            // For a confirmed call, mute is checked first, then transfer, then hold. A call both
            // muted and on hold gets the mic icon with the active color.
            pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> {
                if (call.isMuted) {
                    callItemViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mic_none_white_24dp))
                    callItemViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_active))
                } else {
                    if (call.isTransferred) {
                        callItemViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_phone_forwarded_white_24dp))
                        callItemViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_transfer))
                    } else {
                        if (call.isOnHold) {
                            callItemViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_white_24dp))
                            callItemViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_paused))
                        } else {
                            callItemViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_local_phone_white_24dp))
                            callItemViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_active))
                        }
                    }
                }
            }
            else -> {
                callItemViewHolder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.call_paused))
                callItemViewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_local_phone_white_24dp))
            }
        }

        // Set in both directions for the same recycling reason as the colors.
        callItemViewHolder.selected.visibility = if (call.isSelected) View.VISIBLE else View.GONE

        return convertView
    }

    /**
     * Caches one row's child views so rebinding skips findViewById. Its fields are set right after
     * inflation, before any read.
     */
    private class CallItemViewHolder {
        lateinit var title: TextView
        lateinit var cardView: CardView
        lateinit var icon: ImageView
        lateinit var selected: ImageView
    }
}
