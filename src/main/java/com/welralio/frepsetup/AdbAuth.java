/*
 * Keeps an ADB key pair in the app's private files directory and offers signing and the public key
 * text. The constructor calls generateKeys when either key file is missing. generateKeys makes
 * both files, then hands the private key path to the native createKeyPair. sign and readPublicKey
 * work from those same files, and the static block loads the native library before any instance
 * exists.
 */
package com.welralio.frepsetup;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AdbAuth {
    Context context;

    private File privateKeyFile;
    private File publicKeyFile;

    String privateKeyPath;
    String publicKeyPath;

    public AdbAuth(Context c) {
        context = c;
        privateKeyFile = new File(c.getFilesDir(), "adbkey");
        publicKeyFile = new File(c.getFilesDir(), "adbkey.pub");

        publicKeyPath = publicKeyFile.getAbsolutePath();
        privateKeyPath = privateKeyFile.getAbsolutePath();
        if (!(publicKeyFile.exists() && privateKeyFile.exists())) {
            generateKeys();
        }
    }

    public void generateKeys() {
        try {

            FileOutputStream fos = context.openFileOutput("adbkey.pub",
                    Context.MODE_PRIVATE);
            // A single zero byte is written so that each file exists in private mode before the
            // native code runs.
            fos.write(0);
            fos.close();
            fos = context.openFileOutput("adbkey", Context.MODE_PRIVATE);
            fos.write(0);
            fos.close();

            // Only the private key path reaches the native side. Any exception here ends
            // generateKeys silently, which can leave the placeholder contents in place.
            createKeyPair(privateKeyFile.getAbsolutePath());
        } catch (Exception e) {
            return;
        }
    }

    // native methods
    private native int createKeyPair(String file);

    private native byte[] signByPrivate(String file, byte[] data);

    // end JNI

    public byte[] sign(byte[] toBeSigned) {
        return signByPrivate(privateKeyPath, toBeSigned);
    }

    public String readPublicKey() {
        if (!publicKeyFile.exists()) {
            generateKeys();
        }
        // The buffer is sized from the file's current length. The loop allows for short reads: a
        // 700-byte key read as 512 then 188 bytes stops once offset reaches 700, or earlier if the
        // stream ends.
        int keyLen = (int) publicKeyFile.length();
        byte[] b = new byte[keyLen];

        int read = 0;
        int offset = 0;
        FileInputStream fin;
        try {
            fin = context.openFileInput("adbkey.pub");
            do {
                read = fin.read(b, offset, keyLen - offset);
                if (read != -1) {
                    offset += read;
                }
            } while (read != -1 && offset < keyLen);
            fin.close();
        } catch (IOException e) {
        }

        // The bytes are decoded with the platform default charset. If reading failed, the unread
        // tail is left as zero bytes.
        return new String(b, 0, keyLen);
    }

    static {
        System.loadLibrary("adbauth");
    }
}
