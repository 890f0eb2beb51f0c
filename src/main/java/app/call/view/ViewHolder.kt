/*
 * Holds the child views of one user row so UsersAdapter.getView looks them up once per inflated
 * row. Each field is assigned right after inflation.
 */
package app.call.view

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView

internal class ViewHolder {
	lateinit var title: TextView
	lateinit var avatar: ImageView
	lateinit var directButton: Button
	lateinit var attendedButton: Button
	lateinit var buttonsLayout: LinearLayout
	lateinit var waitButton: Button
	lateinit var waitCardView: CardView
	lateinit var avatarTextView: TextView
}
