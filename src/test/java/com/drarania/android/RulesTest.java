package com.drarania.android;

import android.util.Base64;

import com.drarania.android.billing.Security;
import com.drarania.android.core.ConfigParser;
import com.drarania.android.core.VpnProfile;
import com.drarania.android.utils.DataManager;
import com.drarania.android.webapi.parse.Certificate;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RulesTest extends HostTest {

	private static VpnProfile parse(String config) throws Exception {
		ConfigParser parser = new ConfigParser();
		parser.parseConfig(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
		return parser.convertProfile();
	}

	@Test
	public void configParserReadsWrittenConfigAndRejectsMalformedOnes() throws Exception {
		Certificate cert = new Certificate();
		cert.setCertificate("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----"); // no final newline
		cert.setKey("-----BEGIN PRIVATE KEY-----\nBBBB\n-----END PRIVATE KEY-----\n");
		cert.setPassword("devpass");
		DataManager.getInstance().generateCertificateFile(app, "test.file", cert);
		ConfigParser parser = new ConfigParser();
		parser.parseConfig(app.openFileInput("test.file"));
		VpnProfile profile = parser.convertProfile();

		assertTrue(profile.mServerName.endsWith(".tunnel-hosts.example"));
		assertEquals("443", profile.mServerPort);
		assertTrue(profile.mUseUdp);
		assertEquals(DataManager.getInstance().getUUID(app), profile.mUsername);
		assertEquals("devpass", profile.mPassword);
		assertEquals("AES-128-CBC", profile.mCipher);
		assertTrue(profile.mUseLzo);
		assertEquals("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----", profile.mClientCertFilename.trim());
		assertTrue(profile.mCaFilename.startsWith("-----BEGIN CERTIFICATE-----"));
		assertEquals("1", profile.mTLSAuthDirection);
		assertEquals(R.string.no_error_found, profile.checkProfile());

		assertEquals(R.string.remote_no_server_selected, parse("client\n<cert>\nA\n</cert>\n<key>\nB\n</key>\n").checkProfile());
		assertEquals(R.string.no_keystore_cert_selected, parse("remote host 443 tcp\n<cert>\nA\n</cert>\n").checkProfile());
		assertFalse(parse("remote host 443 tcp-client\n").mUseUdp);
		for (String malformed : new String[] { "remote host\n<ca>\nnever closed\n", "auth-user-pass onlyuser\n", "remote\n" }) {
			try {
				parse(malformed);
				fail("parsed: " + malformed);
			} catch (ConfigParser.ConfigParseError expected) {
			}
		}
	}

	@Test
	public void purchaseSignatureVerifiesOnlyAgainstItsKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
		String data = "{\"orderId\":\"1\",\"productId\":\"sf.1.m.a.2\"}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(pair.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		assertTrue(Security.verifyPurchase(key, data, signature));
		assertFalse(Security.verifyPurchase(key, data.replace('1', '2'), signature));
		assertFalse(Security.verifyPurchase("", data, signature));
		assertFalse(Security.verifyPurchase("not a key", data, signature));
		assertFalse(Security.verifyPurchase(DataManager.getInstance().getPublicPassword(), data, signature));
	}
}
