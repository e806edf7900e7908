/*
 * Three callbacks: a row position picked, a row position removed, and a ride picked by its ids.
 */
package com.altevo.listener;

public interface ItemActionListener {

    void onPositionSelected(int position);

    void onPositionRemoved(int position);

    void onItemPicked(String rideId, String rideRiderId);
}
