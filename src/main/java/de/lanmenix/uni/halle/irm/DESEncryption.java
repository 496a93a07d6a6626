/*
 * Encrypts a stream into the file bornbackup in a folder and decrypts that file into bornrestore
 * beside it, with DES in ECB mode and PKCS5 padding under a key built from a fixed string. Each
 * call builds its own Cipher, and copy closes both streams; closing the CipherOutputStream is what
 * writes the final padded block.
 */
package de.lanmenix.uni.halle.irm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encryption of the database backup: bornbackup holds the encrypted copy, bornrestore the
 * decrypted one.
 */
public class DESEncryption {

	private static final byte[] KEY = "born-irm".getBytes();

	public static void encrypt(File dir, InputStream in) throws Exception {
		copy(in, new CipherOutputStream(new FileOutputStream(new File(dir, "bornbackup")), cipher(Cipher.ENCRYPT_MODE)));
	}

	public static void decrypt(File dir) throws Exception {
		copy(new CipherInputStream(new FileInputStream(new File(dir, "bornbackup")), cipher(Cipher.DECRYPT_MODE)),
				new FileOutputStream(new File(dir, "bornrestore")));
	}

	private static Cipher cipher(int mode) throws Exception {
		// DESKeySpec reads the first eight bytes of KEY and fails on fewer, so the string must
		// keep at least eight bytes.
		SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, key);
		return cipher;
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
	}
}
