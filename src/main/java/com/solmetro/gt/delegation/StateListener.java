/*
 * Notified with the IccManagerState when the manager's state is updated.
 */
package com.solmetro.gt.delegation;

public interface StateListener {
	abstract void onStateUpdate( IccManagerState state );
}
