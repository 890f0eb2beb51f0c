/*
 * Shows each queue as a row with its name, number and available over total members. Direct queues
 * also get a card whose button asks the CallActionListener to transfer to that queue's number.
 * updateQueues refills the list on the main thread and triggers a rebind, and rows are recycled
 * through a QueueItemViewHolder kept in the view tag.
 */
package app.call.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.api.CallActionListener
import app.model.Queue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.diggi.unified.R

internal class QueueListAdapter(
    private val context: Context,
    private val queues: MutableList<Queue>,
    private val listener: CallActionListener
) : BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItem(position: Int): Queue = queues[position]

    /**
     * Clears and refills the same list that was passed to the constructor, so the caller's list
     * changes too. This runs on the main dispatcher, as does notifyDataSetChanged.
     */
    fun updateQueues(list: List<Queue>) {
        GlobalScope.launch(Dispatchers.Main) {
            queues.clear()
            queues.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int = queues.size

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
        val convertView: View
        val holder = if (view == null) {
            convertView = inflater.inflate(R.layout.queue_list_item, parent, false)
            QueueItemViewHolder().apply {
                title = convertView.findViewById(R.id.queue_item_title)
                directCardView = convertView.findViewById(R.id.queue_item_direct_cardView)
                number = convertView.findViewById(R.id.queue_item_number)
                directButton = convertView.findViewById(R.id.queue_item_direct_button)
                membersAvailable = convertView.findViewById(R.id.queue_item_members_available)
            }.also { convertView.tag = it }
        } else {
            convertView = view
            convertView.tag as QueueItemViewHolder
        }

        val queue = getItem(position)

        // An empty name shows "?". A number "200" shows as "(200)", and 3 of 5 members show as "3
        // / 5".
        holder.title.text = queue.name.ifEmpty { "?" }
        holder.number.text = "(${queue.number})"
        holder.membersAvailable.text = "${queue.available} / ${queue.total}"
        holder.directCardView.visibility = if (queue.isDirect) View.VISIBLE else View.GONE
        
        // Replaced on every bind so that a recycled button transfers to the queue of the row now
        // shown, not the one it first showed.
        holder.directButton.setOnClickListener {
            listener.onTransferToNumber(queue.number)
        }

        return convertView
    }
}
