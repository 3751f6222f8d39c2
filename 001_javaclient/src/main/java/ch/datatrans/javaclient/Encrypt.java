/*
 * Makes a random eight-entry numeric key and turns it into text, where DoEncrypt sums pairs of
 * entries with small multipliers and joins the eight sums with '#'.
 */
package ch.datatrans.javaclient;

import java.security.SecureRandom;
import java.util.Random;

public class Encrypt {

	private Random rand = new SecureRandom();

	public int[] GenerateKey() {
		int[] key = new int[8];
		for (int i = 0; i < 8; i++) {
			key[i] = Math.abs(rand.nextInt()) % 900 + 100;
		}
		return key;
	}

	public String DoEncrypt(int[] key) {
		int[] keyArray = new int[8];
		// If every entry is 100, the result is 900#200#200#700#200#500#200#400.
		keyArray[0] = key[0] + 8 * key[2];
		keyArray[1] = key[4] + key[5];
		keyArray[2] = key[0] + key[2];
		keyArray[3] = key[3] + 6 * key[7];
		keyArray[4] = key[1] + key[6];
		keyArray[5] = key[4] + 4 * key[5];
		keyArray[6] = key[3] + key[7];
		keyArray[7] = key[1] + 3 * key[6];

		String EncKey = "";
		for (int i = 0; i < 8; i++) {
			EncKey += keyArray[i];
			if (i < 7)
				EncKey += '#';
		}
		return EncKey;
	}
}
