package com.welralio.frepsetup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class AdbAuthTest {

	/** The SHA-1 DigestInfo prefix that PKCS#1 v1.5 puts before a 20-byte digest. */
	private static final byte[] SHA1_PREFIX = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
			0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	/** Parses ADB's public key format: base64 of LE words (count, n0inv, n, rr, e), then a name. */
	static PublicKey parseAdbPublicKey(String text) throws Exception {
		ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text.trim().split(" ")[0]))
				.order(ByteOrder.LITTLE_ENDIAN);
		int words = b.getInt();
		b.getInt();
		byte[] n = new byte[words * 4 + 1];
		for (int i = 0; i < words * 4; i++) {
			n[n.length - 1 - i] = b.get();
		}
		b.position(b.position() + words * 4);
		BigInteger e = BigInteger.valueOf(b.getInt());
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(n), e));
	}

	@Test
	public void signVerifiesWithPublicKeyAndGenerateKeysReplacesPair() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AdbAuth auth = new AdbAuth(context);
		byte[] token = new byte[20];
		new java.util.Random(1).nextBytes(token);

		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, parseAdbPublicKey(auth.readPublicKey()));
		ByteBuffer expected = ByteBuffer.allocate(35).put(SHA1_PREFIX).put(token);
		assertArrayEquals(expected.array(), rsa.doFinal(auth.sign(token)));

		String before = auth.readPublicKey();
		auth.generateKeys();
		assertNotEquals(before, auth.readPublicKey());
		rsa.init(Cipher.DECRYPT_MODE, parseAdbPublicKey(auth.readPublicKey()));
		assertArrayEquals(expected.array(), rsa.doFinal(auth.sign(token)));
	}
}
