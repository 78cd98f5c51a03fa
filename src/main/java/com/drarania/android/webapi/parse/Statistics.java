/*
 * Holds byte counts for bandwidth and crunched data, and the setters clamp negative values to
 * zero. Bandwidth is returned as a readable string built by Convert, while crunched is returned
 * raw.
 */
package com.drarania.android.webapi.parse;

import com.drarania.android.utils.Convert;

public class Statistics {
	
	private long bandwidth;
	private long crunched;
	
	public Statistics() {
		// Nothing to do here
	}

	public String getBandwidth() {
		return Convert.humanReadableByteCount(bandwidth, false);
	}

	public void setBandwidth(long bandwidth) {
		if (bandwidth < 0) {
			this.bandwidth = 0;
		} else {
			this.bandwidth = bandwidth;
		}
	}

	public long getCrunched() {
		return crunched;
	}

	public void setCrunched(long crunched) {
		if (crunched < 0) {
			this.crunched = 0;
		} else {
			this.crunched = crunched;
		}
	}
}
