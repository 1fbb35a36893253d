package com.dg.android.commons.encryption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.dg.common.constant.DgtConstant;

/**
 * Class to provide encryption and decryption services for files
 */
public class Encryption {
    final static String ALGORITHM = "PBKDF2WithHmacSHA1";
    final static int KEY_LENGTH = 128;
    final static int ITERATION_COUNT = 1024;

    static byte[] buffer = new byte[8];

    // Salt for the PBKDF2 key derivation
    final static byte[] SALT = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00 };

    final static byte[] IV = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
        0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f };

    /**
     * Method to encrypt the file. The encrypted file is written next to the original with the ".enc" extension.
     * 
     * @param key
     *            - key to be used for encryption
     * @param file
     *            - file to be encrypted
     * @return File - encrypted file
     * @throws EncryptionException
     */

    public static File encrypt(String key, File file) throws EncryptionException {
        File encryptedFile;
        // the files are closed however the copy ends
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedInputStream bis = new BufferedInputStream(fis);
            encryptedFile = new File(file.getParent(), file.getName() + ".enc");
            encryptedFile.delete();
            try (FileOutputStream fos = new FileOutputStream(encryptedFile)) {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                Cipher encCipher = Encryption.getCipher(Cipher.ENCRYPT_MODE, key);
                CipherOutputStream cos = new CipherOutputStream(bos, encCipher);
                int read;
                while ((read = bis.read(buffer)) != -1) {
                    cos.write(buffer, 0, read);
                }
                cos.close();
            }
            return encryptedFile;
        } catch (Exception ex) {
            throw new EncryptionException(ex);
        }
    }

    /**
     * Method to decrypt the file. The decrypted file is written to the TEMP sub folder of the file's folder, or to
     * the same folder if the file already lies within a TEMP folder.
     * 
     * @param key
     *            - key to be used for decryption
     * @param file
     *            - file to be decrypted
     * @return File - the decrypted file
     * @throws EncryptionException
     */

    public static File decrypt(String key, File file) throws EncryptionException {

        File decryptedFile;
        // the files are closed however the copy ends
        try (FileInputStream fis = new FileInputStream(file)) {
            BufferedInputStream bis = new BufferedInputStream(fis);
            
            String destinationFolderPath = file.getParent();
            if (!file.getAbsolutePath().contains(DgtConstant.FOLDER_TEMP)) {
                destinationFolderPath += DgtConstant.FOLDER_TEMP;
            }
            
            decryptedFile = new File(destinationFolderPath, file.getName().replace(".enc", ""));
            // make parent folders if not present
            decryptedFile.mkdirs();
            
            decryptedFile.delete();
            try (FileOutputStream fos = new FileOutputStream(decryptedFile)) {
                BufferedOutputStream bos = new BufferedOutputStream(fos);
                Cipher encCipher = Encryption.getCipher(Cipher.DECRYPT_MODE, key);
                CipherInputStream cis = new CipherInputStream(bis, encCipher);
                int read;
                while ((read = cis.read(buffer)) != -1) {
                    // write(b, off, len)
                    bos.write(buffer, 0, read);
                }
                bos.close();
            }
            return decryptedFile;
        } catch (Exception ex) {
            throw new EncryptionException(ex);
        }
    }

    private static Cipher getCipher(int cipherMode, String key)
    throws NoSuchAlgorithmException, InvalidKeySpecException,
    NoSuchPaddingException, InvalidKeyException,
    InvalidAlgorithmParameterException, UnsupportedEncodingException {
        // create a key from the argument password
        SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
        KeySpec spec = new PBEKeySpec(key.toCharArray(), SALT,
                ITERATION_COUNT, KEY_LENGTH);
        SecretKey pbeKey = factory.generateSecret(spec);
        // derive symmetric key
        SecretKeySpec skeySpec = new SecretKeySpec(pbeKey.getEncoded(), "AES");
        // Create the cipher
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Initialize the cipher for encryption or decryption
        cipher.init(cipherMode, skeySpec, new IvParameterSpec(IV));
        return cipher;
    }
}
