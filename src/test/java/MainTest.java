/*
 * Tests Main.main end to end inside a JUnit temporary folder. Each test writes a small UTF-8 input
 * file and, where needed, a key file, then calls main with the input path and the key path.
 * Afterwards it checks which sibling files appear next to the input. Those files are named by
 * appending a suffix to the input path. The success test also decrypts the output with a freshly
 * generated private key, to prove it holds the gzipped original.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile fails if the name already exists, so each test may call this only
     * once.
     */
    private File input() throws Exception {
        File input = folder.newFile("donnees.txt");
        Files.write(input.toPath(), "ligne 1\nligne 2\nligne 3\n".getBytes(StandardCharsets.UTF_8));
        return input;
    }

    private File marker(File input, String suffix) {
        return new File(input.getPath() + suffix);
    }

    @Test
    public void encryptsTheGzipToTheKeyAndWritesOk() throws Exception {
        File input = input();
        // A leftover ".ko" marker is planted first, so the test can check that a successful run
        // removes it.
        marker(input, ".ko").createNewFile();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", Main.provider);
        generator.initialize(2048);
        PGPKeyPair pair = new JcaPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
        File key = folder.newFile("cle.asc");
        // Closing the armored stream writes the armor footer, and try-with-resources does this
        // before main reads the key.
        try (OutputStream out = new ArmoredOutputStream(new FileOutputStream(key))) {
            pair.getPublicKey().encode(out);
        }

        Main.main(new String[] {input.getPath(), key.getPath()});

        assertTrue(marker(input, ".ok").exists());
        assertFalse(marker(input, ".ko").exists());
        File gpg = marker(input, ".gz.gpg");
        assertTrue(new String(Files.readAllBytes(gpg.toPath()), StandardCharsets.US_ASCII)
                .startsWith("-----BEGIN PGP MESSAGE-----"));

        try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(gpg))) {
            // Decoding strips the armor, and the first object must be the encrypted-data list;
            // entry 0 is the single recipient.
            PGPEncryptedDataList list = (PGPEncryptedDataList) new JcaPGPObjectFactory(in).nextObject();
            PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) list.get(0);
            InputStream clear = data.getDataStream(
                    new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(pair.getPrivateKey()));
            // The decrypted stream is read directly as literal data, so the content is expected
            // with no PGP compression packet around it; the gzip is the literal body.
            PGPLiteralData literal = (PGPLiteralData) new JcaPGPObjectFactory(clear).nextObject();
            byte[] content = new GZIPInputStream(literal.getInputStream()).readAllBytes();
            assertArrayEquals(Files.readAllBytes(input.toPath()), content);
            // The integrity check can only pass once the whole stream has been read, which is why
            // it comes after readAllBytes.
            assertTrue(data.verify());
        }
    }

    @Test
    public void keyFileWithoutEncryptionKeyWritesKo() throws Exception {
        File input = input();
        File key = folder.newFile("cle.asc");
        Files.write(key.toPath(), "pas une cle".getBytes(StandardCharsets.UTF_8));

        // The invalid key must lead to a ".ko" marker rather than an exception escaping main,
        // since any exception would fail this test.
        Main.main(new String[] {input.getPath(), key.getPath()});

        assertTrue(marker(input, ".ko").exists());
        assertFalse(marker(input, ".ok").exists());
    }

    @Test
    public void wrongArgumentsOrMissingInputProcessNothing() throws Exception {
        File input = input();
        Main.main(new String[] {input.getPath()});
        // With only one argument, main must write nothing, so the folder still holds just the
        // input file.
        assertEquals(1, folder.getRoot().list().length);

        File missing = new File(folder.getRoot(), "absent.txt");
        Main.main(new String[] {missing.getPath(), input.getPath()});
        for (String suffix : new String[] {".gz", ".ok", ".ko"}) {
            assertFalse(marker(missing, suffix).exists());
        }
    }
}
