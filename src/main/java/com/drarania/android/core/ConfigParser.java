/*
 * Reads an OpenVPN-style config in two steps. parseConfig fills two maps, one of directives keyed
 * by their first word and one of inline block bodies keyed by tag. convertProfile then reads those
 * maps into a new VpnProfile. parseConfig must therefore run first, and calling it twice merges
 * both inputs into the same maps.
 */
package com.drarania.android.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an OpenVPN client config: one directive a line, '#' or ';' comments, and inline blocks
 * such as <ca>...</ca>. convertProfile turns what was read into a VpnProfile.
 */
public class ConfigParser {

	public static class ConfigParseError extends Exception {
		public ConfigParseError(String message) {
			super(message);
		}
	}

	/**
	 * Maps each directive name to its whole split line, name included, so argument n is at index
	 * n. A repeated directive replaces the earlier one, so the last occurrence wins.
	 */
	private final Map<String, List<String>> options = new HashMap<String, List<String>>();
	private final Map<String, String> inlineBlocks = new HashMap<String, String>();

	public void parseConfig(InputStream input) throws IOException, ConfigParseError {
		BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// A trimmed line such as "<ca>" opens a block. This test comes before comment
			// stripping, so block bodies are never cut at '#' or ';'.
			if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
				String tag = line.substring(1, line.length() - 1);
				inlineBlocks.put(tag, readInlineBlock(reader, tag));
				continue;
			}
			int comment = indexOfComment(line);
			if (comment >= 0) {
				line = line.substring(0, comment).trim();
			}
			if (line.isEmpty()) {
				continue;
			}
			List<String> args = new ArrayList<String>();
			for (String word : line.split("\\s+")) {
				args.add(word);
			}
			options.put(args.get(0), args);
		}
	}

	/**
	 * Returns the earlier of '#' and ';', or -1 when neither occurs. For "cipher x # a ; b" the
	 * hash comes first and is returned; with no '#' the semicolon's index, possibly -1, is
	 * returned.
	 */
	private static int indexOfComment(String line) {
		int hash = line.indexOf('#');
		int semicolon = line.indexOf(';');
		if (hash < 0 || (semicolon >= 0 && semicolon < hash)) {
			return semicolon;
		}
		return hash;
	}

	/**
	 * The closing tag may follow the block's last line on the same line.
	 */
	private static String readInlineBlock(BufferedReader reader, String tag) throws IOException, ConfigParseError {
		String end = "</" + tag + ">";
		StringBuilder block = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			int endIndex = line.indexOf(end);
			if (endIndex >= 0) {
				block.append(line.substring(0, endIndex));
				// The lines AAA and BBB</ca> give "AAA", a newline, "BBB" and one final newline;
				// any text after the closing tag on that line is dropped.
				return block.toString().trim() + "\n";
			}
			block.append(line).append("\n");
		}
		throw new ConfigParseError("Inline block <" + tag + "> is never closed");
	}

	private List<String> getOption(String name, int minArgs) throws ConfigParseError {
		List<String> args = options.get(name);
		// A directive that is present but has too few arguments fails: a bare auth-user-pass has 0
		// of the 2 needed. An absent directive returns null, and the caller skips it.
		if (args != null && args.size() - 1 < minArgs) {
			throw new ConfigParseError("Option " + name + " needs " + minArgs + " argument(s)");
		}
		return args;
	}

	public VpnProfile convertProfile() throws ConfigParseError {
		VpnProfile profile = new VpnProfile();

		List<String> remote = getOption("remote", 1);
		if (remote != null) {
			profile.mServerName = remote.get(1);
			if (remote.size() > 2) {
				profile.mServerPort = remote.get(2);
			}
			if (remote.size() > 3) {
				profile.mUseUdp = !remote.get(3).startsWith("tcp");
			}
		}
		// Read after remote, so an explicit proto overrides the transport given as remote's third
		// argument.
		List<String> proto = getOption("proto", 1);
		if (proto != null) {
			profile.mUseUdp = !proto.get(1).startsWith("tcp");
		}

		List<String> authUserPass = getOption("auth-user-pass", 2);
		if (authUserPass != null) {
			profile.mUsername = authUserPass.get(1);
			profile.mPassword = authUserPass.get(2);
		}

		List<String> cipher = getOption("cipher", 1);
		if (cipher != null) {
			profile.mCipher = cipher.get(1);
		}
		profile.mUseLzo = options.containsKey("comp-lzo");

		List<String> tlsAuth = getOption("tls-auth", 1);
		if (tlsAuth != null) {
			profile.mTLSAuthFilename = tlsAuth.get(1);
			if (tlsAuth.size() > 2) {
				profile.mTLSAuthDirection = tlsAuth.get(2);
			}
		}

		profile.mCaFilename = inlineBlocks.get("ca");
		profile.mClientCertFilename = inlineBlocks.get("cert");
		profile.mClientKeyFilename = inlineBlocks.get("key");
		return profile;
	}
}
