/*
 * Binds ContactInfo entries to list rows on the transfer screen. getView reuses rows through a
 * ViewHolder stored in each row's tag. It colors the name and shows the wait card by call status,
 * and shows the transfer buttons only for the contact flagged isWaiting. It loads a scaled avatar
 * file or falls back to an initial. Button taps go straight to the listener, and updateUsers
 * refills the backing list on the main thread.
 */
package app.call.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.ContextCompat
import app.api.CallActionListener
import app.extensions.setTextColorAnimated
import app.model.ContactInfo
import io.flutter.util.PathUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import se.diggi.unified.R

class UsersAdapter(
	private val context: Context,
	private val users: MutableList<ContactInfo>,
	private val listener: CallActionListener,
) : BaseAdapter() {

	private val tag: String = "PjsipAndroid ${UsersAdapter::class.java.simpleName}"
	private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

	/**
	 * Returns the largest power of two that still leaves both halved dimensions at or above the
	 * request. Example: a 400x400 file with a 60x60 request halves to 200. The checks 200/1 and
	 * 200/2 pass, but 200/4=50 fails, so the result is 4 and the image decodes at 100x100.
	 */
	private fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
		val (height, width) = options.outHeight to options.outWidth
		var inSampleSize = 1

		if (height > reqHeight || width > reqWidth) {
			val halfHeight: Int = height / 2
			val halfWidth: Int = width / 2

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2
			}
		}

		return inSampleSize
	}

	private fun decodeScaledBitmap(file: File, reqWidth: Int, reqHeight: Int): Bitmap {
		return BitmapFactory.Options().run {
			// The first pass reads only the image size into outWidth and outHeight, without
			// allocating pixels.
			inJustDecodeBounds = true
			BitmapFactory.decodeFile(file.absolutePath, this)

			// Calculate inSampleSize
			inSampleSize = calculateSampleSize(this, reqWidth, reqHeight)

			// Decode bitmap with inSampleSize set
			inJustDecodeBounds = false

			BitmapFactory.decodeFile(file.absolutePath, this)
		}
	}

	private fun onDirectClick(user: ContactInfo, v: View) {
		transferDirect(user)
	}

	private fun onAttendedClick(user: ContactInfo, v: View) {
		transferAttended(user)
	}

	private fun onWaitClick(user: ContactInfo, v: View) {
		transferWait(user)
	}

	/**
	 * Both views get their visibility set on every path because rows are recycled and may still
	 * show the previous contact's avatar.
	 */
	private fun loadAvatar(holder: ViewHolder, avatar: String, firstName: String) {
		if (avatar.isNotEmpty()) {
			val dataDir = File(PathUtils.getDataDirectory(context))
			// The avatar file is found by the avatar value in the data directory reported by
			// Flutter's PathUtils.
			val avatarFile = File(dataDir.absolutePath, "unified-app-file-user-avatar-${avatar}.png")
			if (avatarFile.exists()) {
				Log.i(tag, "loadAvatar FOUND")
				val sizeDimen = context.resources.getDimension(R.dimen._30sdp).toInt()
				val avatarBitmap = decodeScaledBitmap(
					avatarFile,
					sizeDimen, sizeDimen,
				)
				holder.avatar.setImageBitmap(avatarBitmap)
				holder.avatar.visibility = View.VISIBLE
				holder.avatarTextView.visibility = View.GONE
				return
			}
		}
		// No avatar file: show the initial instead
		holder.avatar.visibility = View.GONE
		holder.avatarTextView.visibility = View.VISIBLE
		holder.avatarTextView.text = firstName
	}

	private fun transferWait(user: ContactInfo) {
		// A wait transfer identifies the contact by id, while direct and attended transfers use
		// its number.
		listener.transferWait(user.id)
	}

	private fun transferAttended(user: ContactInfo) {
		listener.transferAttended(user.number)
	}

	private fun transferDirect(user: ContactInfo) {
		listener.transferDirect(user.number)
	}

	override fun getItem(position: Int): ContactInfo {
		return users[position]
	}

	override fun getCount(): Int {
		return users.size
	}

	/**
	 * Ids are plain positions, so they do not stay tied to a contact when the list changes.
	 */
	override fun getItemId(position: Int): Long {
		return position.toLong()
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
		val view: View
		val holder: ViewHolder
		// Child views are looked up only when a row is first inflated; a recycled row carries its
		// ViewHolder in its tag.
		if (convertView == null) {
			view = this.inflater.inflate(R.layout.user_list_item, parent, false)
			holder = ViewHolder()
			holder.title = view.findViewById(R.id.user_item_name_text_view)
			holder.avatar = view.findViewById(R.id.user_item_avatar)
			holder.directButton = view.findViewById(R.id.user_item_direct_button)
			holder.attendedButton = view.findViewById(R.id.user_item_attended_button)
			holder.buttonsLayout = view.findViewById(R.id.user_item_buttons_layout)
			holder.waitButton = view.findViewById(R.id.user_item_wait_button)
			holder.waitCardView = view.findViewById(R.id.user_item_wait_card_view)
			holder.avatarTextView = view.findViewById(R.id.user_item_text_avatar)

			view.tag = holder
		} else {
			view = convertView
			holder = convertView.tag as ViewHolder
		}

		val user: ContactInfo = getItem(position)

		holder.title.text = "${user.firstName} ${user.lastName}"

		// Transfer buttons show only for the contact the fragment marked as waiting.
		holder.buttonsLayout.visibility = if (user.isWaiting) {
			View.VISIBLE
		} else {
			View.GONE
		}

		val currentCall: Boolean
		// Early and ringing calls get the call_early color. Connecting, active, confirmed and held
		// calls get call_active. Any other status gets white, and the wait card is hidden.
		val backgroundColor = when(user.status) {
			ContactInfo.earlyStatus, ContactInfo.ringingStatus -> {
				currentCall = true
				ContextCompat.getColor(this.context, R.color.call_early)
			}
			ContactInfo.connectingStatus, ContactInfo.activeStatus, ContactInfo.confirmedStatus, ContactInfo.heldStatus -> {
				currentCall = true
				ContextCompat.getColor(this.context, R.color.call_active)
			}
			else -> {
				currentCall = false
				Color.WHITE
			}
		}
		if (currentCall) {
			holder.waitCardView.visibility = View.VISIBLE
		} else {
			holder.waitCardView.visibility = View.GONE
		}

		holder.title.setTextColorAnimated(backgroundColor)

		// Listeners are set again on every bind so a recycled row acts on the contact it now
		// shows.
		holder.directButton.setOnClickListener {
			this.onDirectClick(user, it)
		}
		holder.attendedButton.setOnClickListener {
			this.onAttendedClick(user, it)
		}
		holder.waitButton.setOnClickListener {
			this.onWaitClick(user, it)
		}

		val avatar = user.avatar
		loadAvatar(holder, avatar, user.firstName.take(1))

		return view
	}

	fun updateUsers(list: List<ContactInfo>) {
		// This runs on the main thread after the call returns, so the list view sees the change
		// later. The backing list is cleared and refilled in place rather than replaced.
		GlobalScope.launch(Dispatchers.Main) {
			users.clear()
			users.addAll(list)
			notifyDataSetChanged()
		}
	}
}
