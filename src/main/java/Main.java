/*
 * Compresses one file with gzip, then encrypts the compressed copy as an ASCII-armored OpenPGP
 * message for the first encryption-capable key in a public key file. main takes the input path and
 * the key path, deletes stale outputs, checks that both inputs exist, then calls compress2Gzip and
 * passes its result to encrypt, which calls getPublicKey and then encryptFile. Each helper logs a
 * failure and rethrows it wrapped, so it reaches main. main reports the result by creating an
 * empty ".ok" or ".ko" file next to the input.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

public class Main {

    private static final String FILE_PATH = "DRCM_2022_12345678900000_001_20230215151220.txt";
    private static final String KEY_PATH = "DGFIP_TIERSDECLARANTS_TEST.asc";

    public static BouncyCastleProvider provider = new BouncyCastleProvider();
    static {
        // The provider must be registered before any encryption, because encryptFile looks up the
        // data encryptor and key encryption method by the provider name "BC".
        Security.addProvider(provider);
    }

    final static Logger logger = Logger.getLogger(Main.class);

    /**
     * Writes the gzip copy beside the source: for "/data/a.txt" the result is "/data/a.txt.gz",
     * and an existing file at that path is overwritten.
     */
    private static String compress2Gzip(File file) throws Exception{

        String gzipfilepath = String.format("%s.gz", file.getAbsolutePath());

        logger.info("Debut compression fichier " + file.getName());

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        GZIPOutputStream gzipOutputStream = null;

        try {
            inputStream = new FileInputStream(file);
            outputStream = new FileOutputStream(gzipfilepath);
            gzipOutputStream = new GZIPOutputStream(outputStream);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in chunks of at most 1024 bytes, and writes only the len bytes actually read
            // so the last partial chunk is not padded.
            while ((len = inputStream.read(buffer)) != -1) {
                gzipOutputStream.write(buffer, 0, len);
            }
        }
        catch (Exception e) {
            logger.error("Erreur pendant la compression", e);
            throw new Exception(e);
        }

        finally {
            // The gzip stream is closed first because closing it writes the remaining compressed
            // data and the gzip trailer to outputStream; the later close of outputStream runs on a
            // stream that gzip close has already handled.
            if (gzipOutputStream != null) {
                gzipOutputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        }

        logger.info("Fin compression fichier");
        logger.info(new File(gzipfilepath).getName());

        return gzipfilepath;
    }

    private static String encrypt(File file, File key) throws IOException, PGPException, NoSuchProviderException, Exception {

        String gpgfilepath = String.format("%s.gpg", file.getAbsolutePath());

        logger.info("Debut cryptage fichier " + file.getName());
        logger.info("Cle " +key.getName());

        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(file);
            outputStream = new FileOutputStream(gpgfilepath);
            PGPPublicKey publicKey = getPublicKey(key);
            // encryptFile reads the plaintext itself by path and writes armored output with an
            // integrity packet into outputStream. The finally block below closes outputStream.
            encryptFile(outputStream, file.getAbsolutePath(), publicKey, true, true);
        }

        catch (IOException ioException) {
            logger.error("IOException - Erreur pendant le cryptage", ioException);
            throw new IOException(ioException);
        }

        catch (PGPException pgpException) {
            logger.error("PGPException - Erreur pendant le cryptage", pgpException);
            throw new PGPException(pgpException.getMessage(), pgpException);
        }

        catch (NoSuchProviderException noSuchProviderException) {
            logger.error("NoSuchProviderException - Erreur pendant le cryptage", noSuchProviderException);
            throw new NoSuchProviderException(noSuchProviderException.getMessage());
        }

        catch (Exception exception) {
            logger.error("Erreur pendant le cryptage", exception);
            throw new Exception(exception);
        }

        finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }
        }

        logger.info("Fin cryptage fichier");

        return gpgfilepath;
    }

    // Returns the first encryption-capable key found in the key file, or null if none.
    private static PGPPublicKey getPublicKey(File keyFile) throws IOException, PGPException, Exception{

        PGPPublicKey publicKey = null;

        FileInputStream keyInputStream = null;

        logger.info("Debut lecture cle " + keyFile.getName());


        try {
            keyInputStream = new FileInputStream(keyFile);

            PGPPublicKeyRingCollection pgpPub = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(keyInputStream), new JcaKeyFingerprintCalculator());

            Iterator<PGPPublicKeyRing> keyRingIter = pgpPub.getKeyRings();

            while (keyRingIter.hasNext()) {

                PGPPublicKeyRing keyRing = keyRingIter.next();

                Iterator<PGPPublicKey> keyIter = keyRing.getPublicKeys();

                // The publicKey == null test stops scanning once a key is found. Later rings are
                // still iterated, but they cannot replace the first match.
                while (keyIter.hasNext() && publicKey == null) {
                    PGPPublicKey key = keyIter.next();
                    if (key.isEncryptionKey()) {
                        publicKey = key;
                    }
                }
            }
        }

        catch (IOException ioException) {
            logger.error("Erreur pendant la lecture de la cle");
            throw new IOException(ioException);
        }

        catch (PGPException pgpException) {
            logger.error("Erreur pendant la lecture de la cle");
            throw new PGPException(pgpException.getMessage(), pgpException);
        }

        catch (Exception e) {
            logger.error("Erreur pendant la lecture de la cle");
            throw new Exception(e);
        }

        finally {
            if (keyInputStream != null) {
                keyInputStream.close();
            }
        }

        logger.info("Fin lecture cle ");

        return publicKey;
    }


    private static void encryptFile(OutputStream out,
                                    String fileName,
                                    PGPPublicKey encKey,
                                    boolean armor,
                                    boolean withIntegrityCheck)
            throws IOException, NoSuchProviderException, PGPException, Exception {

        // The streams are layered as file stream, optional armor, encryption, then literal data.
        // Bytes written to the innermost layer pass outward through each wrapper.
        OutputStream encodedOut = out;

        if (armor) {
            encodedOut = new ArmoredOutputStream(encodedOut);
        }

        try {

            // Builds a CAST5 session-key encryptor with a fresh SecureRandom. When
            // withIntegrityCheck is true, a modification detection packet is added so decryptors
            // can detect tampering.
            PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(
                    new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.CAST5)
                                        .setWithIntegrityPacket(withIntegrityCheck)
                                        .setSecureRandom(new SecureRandom())
                                        .setProvider("BC"));

            // Encrypts the session key to encKey. Only this one recipient is added, so only the
            // holder of its private key can decrypt.
            cPk.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(encKey).setProvider("BC"));

            // The 65536-byte (1 << 16) buffer makes the generator write the encrypted data in
            // partial-length packets, so the total size need not be known in advance.
            OutputStream cOut = cPk.open(encodedOut, new byte[1 << 16]);

            // Wraps the file's bytes in a literal data packet of binary type, so no line-ending
            // conversion is applied when decrypting.
            PGPUtil.writeFileToLiteralData(cOut, PGPLiteralData.BINARY, new File(fileName), new byte[1 << 16]);

            // Closes the layers innermost first. Closing cOut finishes the encrypted packet, and
            // only then can the armor stream write its checksum and footer.
            cOut.close();

            if(armor) {
                encodedOut.close();
            }
        }

        catch (IOException ioException) {
            logger.error("Erreur pendant le cryptage", ioException);
            throw new IOException(ioException);
        }

        catch (PGPException pgpException) {

            // Logs the wrapped cause when there is one, because it is usually more informative
            // than the PGPException itself, and then rethrows.
            if (pgpException.getUnderlyingException() != null) {
                pgpException.getUnderlyingException().printStackTrace();
                logger.error("Erreur pendant le cryptage", pgpException.getUnderlyingException());
            } else {
                logger.error("Erreur pendant le cryptage", pgpException);
            }

            throw new PGPException(pgpException.getMessage(), pgpException);
        }

        catch (Exception e) {
            logger.error("Erreur pendant le cryptage", e);
            throw new Exception(e);
        }

    }

    public static void main(String[] args) {

        boolean ok = true;

        logger.info("Debut traitement");

        try {

            // With the wrong argument count, the exception is thrown before any path is built, so
            // no ".ok" or ".ko" marker is written.
            if (args.length != 2) {
                throw new Exception("Parametres incorrects " + Arrays.toString(args));
            }

            File fileToEncrypt = new File(args[0]);
            File keyFile = new File(args[1]);

            // Marker files (.ok / .ko) report the outcome next to the input file.
            String filepathOk = String.format("%s.ok", fileToEncrypt.getAbsolutePath());
            String filepathKo = String.format("%s.ko", fileToEncrypt.getAbsolutePath());
            // These paths mirror what compress2Gzip and encrypt will produce, so leftovers from an
            // earlier run can be removed first. For "a.txt" they are "a.txt.gz" and
            // "a.txt.gz.gpg".
            String gzipfilepath = String.format("%s.gz", fileToEncrypt.getAbsolutePath());
            String gpgfilepath = String.format("%s.gpg", gzipfilepath);

            File fileOk = new File(filepathOk);
            if (fileOk.exists()) {
                // A failed deletion does not stop the checks that follow. It only clears ok, which
                // later skips the processing.
                if (!fileOk.delete()) {
                    logger.error("Suppression fichier " + fileOk.getName() + " impossible");
                    ok = false;
                }
            }

            File fileKo = new File(filepathKo);
            if (fileKo.exists()) {
                if (!fileKo.delete()) {
                    logger.error("Suppression fichier " + fileKo.getName() + " impossible");
                    ok = false;
                }
            }

            File gzipfile = new File(gzipfilepath);
            if (gzipfile.exists()) {
                if (!gzipfile.delete()) {
                    logger.error("Suppression fichier " + gzipfile.getName() + " impossible");
                    ok = false;
                }
            }

            File gpgfile = new File(gpgfilepath);
            if (gpgfile.exists()) {
                if (!gpgfile.delete()) {
                    logger.error("Suppression fichier " + gpgfile.getName() + " impossible");
                    ok = false;
                }
            }

            // A missing input or key also only clears ok. In that case the inner block does
            // nothing and neither marker file is created; only the log shows the cause.
            if (!fileToEncrypt.exists()) {
                ok = false;
                logger.info("Fichier a crypter " + fileToEncrypt.getName() + " inexistant");
            }

            if (!keyFile.exists()) {
                ok = false;
                logger.info("Fichier cle " + keyFile.getName() +  " inexistant");
            }

            try {

                if (ok) {

                    gzipfilepath = compress2Gzip(fileToEncrypt);

                    // Encrypts the gzip output rather than the original file, so the final
                    // artifact is compressed and then encrypted. args[1] names the same file as
                    // keyFile.
                    gpgfilepath = encrypt(new File(gzipfilepath), new File(args[1]));

                    File gpgFile = new File(gpgfilepath);
                    // Treats the absence of the encrypted output as a failure, so ".ko" is created
                    // instead of ".ok".
                    if(!gpgFile.exists()) {
                        throw new Exception("Fichier " + gpgFile.getName() +  " inexistant");
                    }

                    fileOk.createNewFile();

                }

            } catch (Exception e) {

                // The ".ko" marker is created before rethrowing, so a failure during compression
                // or encryption is still signalled on disk even though main then only logs it.
                fileKo.createNewFile();

                throw new Exception(e);
            }

        }
        catch (Exception e) {
            // All failures end here. They are printed and logged, and main returns normally
            // without setting an exit status, so the outcome is known only from the marker files
            // and the log.
            e.printStackTrace();
            logger.error("Erreur", e);
        }
        finally {
            logger.info("Fin traitement");
        }


    }

}
