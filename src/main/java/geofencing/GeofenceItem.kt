package geofencing

import com.google.android.gms.maps.model.LatLng

/**
 * A stored geofence. The title is the profile name; active records whether the device is inside
 * the geofences with that title.
 */
data class GeofenceItem(
    val id: String,
    val latLng: LatLng?,
    val radius: Double?,
    val profileId: String,
    val title: String?,
    val hexColor: String,
    val active: Boolean = false
)
