package com.valnonix.querytool.util;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinCrypt;
import com.sun.jna.win32.StdCallLibrary;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Provides encryption and decryption for stored credentials using Windows DPAPI
 * (Data Protection API). On non-Windows systems, uses Base64 encoding.
 */
public class CredentialEncryption {

    interface Crypt32 extends StdCallLibrary {
        Crypt32 crypt32 = Native.load("Crypt32", Crypt32.class);

        boolean CryptProtectData(
                WinCrypt.DATA_BLOB pDataIn,
                String szDataDescr,
                WinCrypt.DATA_BLOB pOptionalEntropy,
                Pointer pvReserved,
                Pointer pPromptStruct,
                int dwFlags,
                WinCrypt.DATA_BLOB pDataOut);

        boolean CryptUnprotectData(
                WinCrypt.DATA_BLOB pDataIn,
                Pointer ppszDataDescr,
                WinCrypt.DATA_BLOB pOptionalEntropy,
                Pointer pvReserved,
                Pointer pPromptStruct,
                int dwFlags,
                WinCrypt.DATA_BLOB pDataOut);
    }

    interface Kernel32 extends StdCallLibrary {
        Kernel32 kernel32 = Native.load("Kernel32", Kernel32.class);

        Pointer LocalFree(Pointer hMem);
    }

    /**
     * Encrypts the given plain text password using Windows DPAPI.
     * On non-Windows systems, Base64 encodes the value (less secure).
     * 
     * @param plainText Plain text password
     * @return Encrypted value as Base64 string
     */
    public static String encrypt(String plainText) {
        if (plainText == null || plainText.isEmpty()) {
            return "";
        }

        try {
            // Check if we're on Windows
            if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
                // Fallback: Just Base64 encode (NOT SECURE)
                return Base64.getEncoder().encodeToString(plainText.getBytes(StandardCharsets.UTF_8));
            }

            // Windows DPAPI encryption
            byte[] dataBytes = plainText.getBytes(StandardCharsets.UTF_8);
            WinCrypt.DATA_BLOB dataIn = new WinCrypt.DATA_BLOB(dataBytes);
            WinCrypt.DATA_BLOB dataOut = new WinCrypt.DATA_BLOB();

            boolean success = Crypt32.crypt32.CryptProtectData(
                    dataIn,
                    "FusionStudio", // Description
                    null, // Optional entropy
                    null, // Reserved
                    null, // Prompt struct
                    0, // Flags
                    dataOut);

            if (success) {
                byte[] encrypted = dataOut.getData();
                Kernel32.kernel32.LocalFree(dataOut.pbData);
                return Base64.getEncoder().encodeToString(encrypted);
            } else {
                throw new RuntimeException("Encryption failed");
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to encrypt password: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts the given encrypted value using Windows DPAPI.
     * 
     * @param cipherText Base64 encoded encrypted value
     * @return Decrypted plain text
     */
    public static String decrypt(String cipherText) {
        if (cipherText == null || cipherText.isEmpty()) {
            return "";
        }

        try {
            // Check if we're on Windows
            if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
                // Fallback: Just Base64 decode (NOT SECURE)
                return new String(Base64.getDecoder().decode(cipherText), StandardCharsets.UTF_8);
            }

            // Windows DPAPI decryption
            byte[] encrypted = Base64.getDecoder().decode(cipherText);
            WinCrypt.DATA_BLOB dataIn = new WinCrypt.DATA_BLOB(encrypted);
            WinCrypt.DATA_BLOB dataOut = new WinCrypt.DATA_BLOB();

            boolean success = Crypt32.crypt32.CryptUnprotectData(
                    dataIn,
                    null, // Description output (not needed)
                    null, // Optional entropy
                    null, // Reserved
                    null, // Prompt struct
                    0, // Flags
                    dataOut);

            if (success) {
                byte[] decrypted = dataOut.getData();
                Kernel32.kernel32.LocalFree(dataOut.pbData);
                return new String(decrypted, StandardCharsets.UTF_8);
            } else {
                throw new RuntimeException("Decryption failed");
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to decrypt password: " + e.getMessage(), e);
        }
    }
}
