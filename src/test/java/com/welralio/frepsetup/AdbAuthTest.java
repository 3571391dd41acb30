/*
 * Checks with StandInAdbd.verifies that AdbAuth signs a token so that its stored public key
 * verifies it, and that generateKeys replaces the pair so the old public key no longer verifies
 * new signatures.
 */
package com.welralio.frepsetup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.welralio.frepsetup.stubs.StandInAdbd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdbAuthTest {

	@Test
	public void signVerifiesWithPublicKeyAndGenerateKeysReplacesPair() {
		AdbAuth auth = new AdbAuth(RuntimeEnvironment.getApplication());
		byte[] token = new byte[20];
		// A seeded Random gives the same 20-byte token on each run.
		new java.util.Random(1).nextBytes(token);
		String before = auth.readPublicKey();
		assertTrue(StandInAdbd.verifies(before, token, auth.sign(token)));

		auth.generateKeys();
		assertNotEquals(before, auth.readPublicKey());
		assertFalse(StandInAdbd.verifies(before, token, auth.sign(token)));
		assertTrue(StandInAdbd.verifies(auth.readPublicKey(), token, auth.sign(token)));
	}
}
