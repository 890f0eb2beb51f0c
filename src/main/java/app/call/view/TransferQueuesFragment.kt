/*
 * Lists queues in a ListView through QueueListAdapter and keeps at most one queue selected. The
 * selection is stored twice, as a name in selectedQueueName and as the isSelected flag on the
 * Queue objects. A row tap updates both and pushes the list back to the adapter. updateQueues
 * replaces the list and marks the queue with the stored name again, so the selection survives a
 * refresh. The adapter is created in onCreate, so calls made earlier only store the list.
 */
package app.call.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import androidx.fragment.app.Fragment
import app.api.CallActionListener
import app.model.Queue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.diggi.unified.R

// Re-created by the system without arguments, it reports to the activity hosting it.
class TransferQueuesFragment(private var queues: List<Queue> = emptyList(), private val listener: CallActionListener? = null): Fragment(){
    private val logTag = TransferQueuesFragment::class.java.simpleName
    /**
     * Null until onCreate; until then the adapter?. calls below are skipped.
     */
    private var adapter: QueueListAdapter? = null
    /**
     * An empty string means no queue is selected.
     */
    private var selectedQueueName = ""

    private fun onQueueClick(parent: AdapterView<*>, view: View, position: Int, id: Long){
        // The state is changed and the adapter refreshed on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            // A position beyond the end of the list is ignored.
            if(position <= queues.count()-1){
                val selectedQueue = queues[position]

                // Tapping the selected queue again deselects it.
                if(selectedQueueName == selectedQueue.name){
                    selectedQueue.isSelected = false
                    selectedQueueName = ""
                    adapter?.updateQueues(queues)
                } else {
                    // With A selected and B tapped, A's flag is cleared first, then B is flagged
                    // and the stored name becomes B.
                    if(selectedQueueName.count() > 0){
                        queues.find { it.name == selectedQueueName }?.isSelected = false
                        selectedQueueName = ""
                    }

                    selectedQueue.isSelected = !selectedQueue.isSelected
                    selectedQueueName = selectedQueue.name
                    adapter?.updateQueues(queues)
                }
            }
        }
    }

    fun updateQueues(queues: List<Queue>){
        this.queues = queues
        // The new list may hold new objects, so the selection is found again by name; if no queue
        // matches, the stored name is kept anyway.
        if(selectedQueueName.count() > 0){
            val queue = this.queues.find { it.name == selectedQueueName }
            queue?.isSelected = true
        }
        adapter?.updateQueues(this.queues.toMutableList())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Falls back to the hosting activity as the listener, and the cast throws if the activity
        // is not a CallActionListener.
        adapter = QueueListAdapter(requireContext(), queues.toMutableList(), listener ?: requireActivity() as CallActionListener)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.transfer_queues_fragment, container, false)
        val listView: ListView = root.findViewById(R.id.transfer_queues_list_view)
        listView.adapter = adapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            onQueueClick(parent, view, position, id)
        }

        return root
    }
}
