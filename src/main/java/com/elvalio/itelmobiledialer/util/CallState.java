/*
 * getCallState maps codes 180, 183 and 200 to their states; any other code returns the current
 * state.
 */
package com.elvalio.itelmobiledialer.util;

public enum CallState {
	INITIATING, READY, INVITE, _180_RING, _183_PROGRESS, _200_OK, INCOMING;

	public CallState getCallState(int code) {
		switch (code) {
		case 180:
			return _180_RING;
		case 183:
			return _183_PROGRESS;
		case 200:
			return _200_OK;
		}
		return this;
	}

}
