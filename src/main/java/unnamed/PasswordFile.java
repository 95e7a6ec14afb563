package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

public class PasswordFile {

  private static byte[] DES_KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

  public static String passwordFileName = "mVNC.db";

  /** Encrypt the password using an hardcoded key and save it to the given file.  */
  public static void saveEncrypted(byte[] clearPassword, String passwordFileToSave) {
      byte[] encryptedPassword = new byte[9];
      byte[] block = new byte[9];
      /* The password actually only needs 8 bytes. */
      System.arraycopy(clearPassword, 0, block, 0, 8);
      /* Encrypt passwd and save to file */
      DesCipher encrypter = new DesCipher(DES_KEY);
      encrypter.encrypt(block, 0, encryptedPassword, 0);
      try {
        File savePasswordFile = new File(passwordFileToSave);
        FileOutputStream output = new FileOutputStream(savePasswordFile);
        try {
          output.write(encryptedPassword);
        } finally {
          output.close();
        }
      } catch (Exception e) {
        System.out.println("Failed to write to file, exception: " + e);
      }
  }

  /** Retrieve an encrypted password from the specified file
    * and decrypt it using an hardcoded key.  */
  public static byte[] loadEncrypted(String passwordFileToLoad) {
    byte[] encryptedData = new byte[9];
    byte[] decryptedData = new byte[encryptedData.length];
    /* Load password from file and decrypt */
    try {
        File loadPasswordFile = new File(passwordFileToLoad);
        FileInputStream input = new FileInputStream(loadPasswordFile);
        try {
          input.read(encryptedData);
        } finally {
          input.close();
        }
    } catch (Exception e) {
      System.out.println("Failed to read from file, exception: " + e);
      return null;
    }
    DesCipher decrypter = new DesCipher(DES_KEY);
    decrypter.decrypt(encryptedData, 0, decryptedData, 0);
    return decryptedData;
  }

  /* Encrypts the password without saving it to a file. */
  public static byte[] encryptPassword(byte[] clearPassword) {
        byte[] encryptedPassword = new byte[9];
        byte[] block = new byte[9];
        /* The password actually only needs 8 bytes. */
        System.arraycopy(clearPassword, 0, block, 0, 8);
        /* Encrypt passwd */
        DesCipher encrypter = new DesCipher(DES_KEY);
        encrypter.encrypt(block, 0, encryptedPassword, 0);
        return encryptedPassword;
   }

  public static byte[] generatePassword() {
    return randomPasswordDigits();
  }

  /** Generate a random byte array. The caller must make sure that
    * the size of this array is good for use as a key. */
  public static byte[] randomKey() {
     SecureRandom secrand = SecureRandoms.getSecureRandom();
     byte[] bKey = new byte[8];
     secrand.nextBytes(bKey);
     return bKey;
  }

  /** Generate a random password of up to 8 digits. */
  public static byte[] randomPasswordDigits() {
     SecureRandom secrand = SecureRandoms.getSecureRandom();
     String s = Integer.toString(secrand.nextInt(99999999));
     byte[] bKey = new byte[8];
     System.arraycopy(s.getBytes(), 0, bKey, 0, s.length());
     return bKey;
  }

 /** Generates a password and saves it encrypted to a file in /tmp.
   */
  public static void main(String[] args) {
       StringBuffer buff = new StringBuffer("/tmp/");
       buff.append(passwordFileName);
       String passwordFileToSave = buff.toString();
       byte[] generatedPassword = new byte[8];
       System.out.println("Generating password.");
       saveEncrypted(generatePassword(), passwordFileToSave);
       byte[] decryptedPassword = loadEncrypted(passwordFileToSave);
       if (decryptedPassword == null) System.exit(1);
       buff = new StringBuffer("Password: {");
       for (int i=0; i < decryptedPassword.length; i++) {
             buff.append(decryptedPassword[i]);
             buff.append(" ");
       }
       System.out.println(buff.toString()+"}");
       System.out.println("Password saved to file: "+passwordFileToSave);
  }

}
