/*
 * Holds an IPv4 address with a prefix length derived from a dotted netmask, and can clear the host
 * bits to get the network address.
 */
package com.drarania.android.core;

public class CIDRIP {
	public String mIp;
	public int len;

	public CIDRIP(String ip, String mask) {
		mIp = ip;
		long netmask = getInt(mask);
		// Add 33. bit to ensure the loop terminates
		netmask += 1L << 32;

		// Count right zeros
		int zeros = 0;
		while ((netmask & 0x1) == 0) {
			zeros++;
			netmask >>= 1;
		}

		if (netmask != ((1L << 33) - 1) >> zeros) {
			// Asume no CIDR, set /32
			len = 32;
		} else {
			len = 32 - zeros;

		}

	}

	@Override
	public String toString() {
		return String.format("%s/%d", mIp, len);
	}

	public boolean normalise() {
		long ip = getInt(mIp);

		long newip = ip & (0xFFFFFFFFL << (32 - len));
		if (newip != ip) {
			mIp = String.format("%d.%d.%d.%d",
					(newip & 0xff000000) >> 24, (newip & 0xff0000) >> 16,
					(newip & 0xff00) >> 8, newip & 0xff);
			return true;
		}
		return false;

	}

	public static long getInt(String ipaddr) {
		String[] ipt = ipaddr.split("\\.");

		long ip = 0;

		ip += Long.parseLong(ipt[0]) << 24;
		ip += Integer.parseInt(ipt[1]) << 16;
		ip += Integer.parseInt(ipt[2]) << 8;
		ip += Integer.parseInt(ipt[3]) << 0;
		return ip;
	}

	public long getInt() {
		return getInt(mIp);
	}

}
