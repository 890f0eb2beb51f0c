/*
 * Shows a list of transfer targets and lets the user pick one contact at a time. The fragment
 * keeps its own users list and selectedId, flags the picked contact with isWaiting, and pushes the
 * list into UsersAdapter. The adapter draws the rows and sends button taps to the
 * CallActionListener.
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
import app.model.ContactInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.diggi.unified.R

// Re-created by the system without arguments, it reports to the activity hosting it.
class TransferUsersFragment(users: MutableList<ContactInfo> = mutableListOf(), listener: CallActionListener? = null) :
	Fragment() {

	private var users: MutableList<ContactInfo> = users
	private val tag = TransferUsersFragment::class.java.simpleName
	private var adapter: UsersAdapter? = null
	private val listener: CallActionListener? = listener

	/**
	 * Id of the contact now marked waiting; empty means nothing is selected, so at most one
	 * contact is picked at a time.
	 */
	private var selectedId: String = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// With no listener passed in, the host activity must implement CallActionListener or the
		// cast throws. The adapter gets a copy of users, so later changes reach it only through
		// updateUsers.
		adapter = UsersAdapter(
			requireContext(),
			users.toMutableList(),
			listener ?: requireActivity() as CallActionListener
		)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view: View = inflater.inflate(R.layout.transfer_users_fragment, container, false)
		val listView: ListView = view.findViewById(R.id.transfer_user_list_view)
		listView.adapter = adapter
		listView.setOnItemClickListener { parent, view, position, id ->
			onUserItemClick(parent, view, position, id)
		}
		return view
	}

	private fun onUserItemClick(
		parent: AdapterView<*>,
		view: View,
		position: Int,
		id: Long,
	) {
		GlobalScope.launch(Dispatchers.Main) {
			// Ignores positions past the end, e.g. a click reported at position 3 after the list
			// shrank to 3 items.
			if (position <= users.size - 1) {
				val user: ContactInfo = users[position]

				// Tapping the selected contact again clears the selection.
				if (selectedId == user.id) {
					user.isWaiting = false
					selectedId = ""
					adapter?.updateUsers(users)
					return@launch
				}

				if (selectedId.isNotEmpty()) {
					users.firstOrNull { it.id == selectedId }?.isWaiting = false
					selectedId = ""
				}
				user.isWaiting = !user.isWaiting
				selectedId = user.id

				adapter?.updateUsers(users)
			}
		}
	}

	fun updateUsers(list: MutableList<ContactInfo>) {
		this.users = list
		if (selectedId.isNotEmpty()) {
			// Marks the selected contact again in the new list so the selection survives a
			// refresh.
			users.find { it.id == selectedId }?.isWaiting = true
		}
		adapter?.updateUsers(
			this.users.toMutableList()
		)
	}

}
