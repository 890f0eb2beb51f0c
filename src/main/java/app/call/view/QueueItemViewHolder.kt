/*
 * Holds the child views of one queue list row so QueueListAdapter can rebind a recycled row
 * without looking them up again.
 */
package app.call.view

import android.widget.Button
import android.widget.TextView
import androidx.cardview.widget.CardView

internal class QueueItemViewHolder {
    lateinit var directButton: Button
    lateinit var directCardView: CardView
    lateinit var membersAvailable: TextView
    lateinit var number: TextView
    lateinit var title: TextView
}
