/*
 * Calls the security modules one after another through their interfaces and prints each result on
 * its own line: one-time codes, an RSA sign and verify, an encrypt and decrypt under an alias, and
 * a read from a properties store. The sign and verify use key files written to the app's files
 * directory. Robolectric's log is echoed to the same output meanwhile, so the modules' log lines
 * fall between the results.
 */
package start;

import android.content.Context;
import com.alipay.blueshield.ISafeOtpModule;
import com.alipay.blueshield.ISafeSignatureModule;
import com.alipay.blueshield.IStaticCryptoModule;
import com.alipay.blueshield.IStaticStoreModule;
import com.alipay.blueshield.SafeOtpModule;
import com.alipay.blueshield.SafeSignatureModule;
import com.alipay.blueshield.StaticCryptoModule;
import com.alipay.blueshield.StaticStoreModule;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import org.robolectric.shadows.ShadowLog;

/**
 * The security modules' README example: "!Security [store path]" calls each module through its
 * interface and prints the results, with the modules' log lines.
 */
public class Security implements Step {
    @Override
    public void run(App app, String args) throws Exception {
        PrintStream out = app.out;
        // The finally block resets this to null, so echoing stops even when a module throws, and
        // later steps print only their own lines.
        ShadowLog.stream = out;
        try {
            Context context = app.application;
            File dir = context.getFilesDir();

            ISafeOtpModule otp = new SafeOtpModule();
            out.println("otp initialize: " + otp.initialize(context));
            // The secret is passed as raw bytes. The next three calls differ only in the fourth
            // argument, so the printed codes show how that argument changes the output.
            byte[] secret = "12345678901234567890".getBytes(StandardCharsets.UTF_8);
            out.println("otp factor 1: " + otp.getOtpCommonWithSecret(0, secret, null, 1, 6, -1));
            out.println("otp factor 1 again: " + otp.getOtpCommonWithSecret(0, secret, null, 1, 6, -1));
            out.println("otp factor 2: " + otp.getOtpCommonWithSecret(0, secret, null, 2, 6, -1));
            out.println("otp of a value: " + otp.getOtpCommon(1, "seed", "question", 1, 8, -1));

            KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            File privateKey = new File(dir, "sign.key");
            File publicKey = new File(dir, "sign.pub");
            // getEncoded gives PKCS#8 DER for the private key and X.509 DER for the public key.
            // The signer is handed the file paths, not the key objects.
            Files.write(privateKey.toPath(), pair.getPrivate().getEncoded());
            Files.write(publicKey.toPath(), pair.getPublic().getEncoded());
            ISafeSignatureModule signer = new SafeSignatureModule();
            byte[] data = "order 42".getBytes(StandardCharsets.UTF_8);
            byte[] signature = signer.sign(0, privateKey.getPath(), data);
            out.println("verify: " + signer.verify(0, publicKey.getPath(), data, signature));
            // Checks the same signature against data that differs in one character, so this line
            // shows the result of a failed verification.
            out.println("verify changed data: " + signer.verify(0, publicKey.getPath(), "order 43".getBytes(StandardCharsets.UTF_8), signature));

            IStaticCryptoModule crypto = new StaticCryptoModule();
            crypto.initialize(context);
            String sealed = crypto.encryptStringBase64(0, "demo", "hello", null);
            out.println("encrypted: " + sealed);
            out.println("decrypted: " + crypto.decryptStringBase64(0, "demo", sealed, null));

            File storeFile = new File(dir, "store.properties");
            Files.write(storeFile.toPath(), "greeting=hello from the store\n".getBytes(StandardCharsets.UTF_8));
            IStaticStoreModule store = new StaticStoreModule();
            store.initialize(context);
            // With no argument, the file just written is read, so the greeting is expected. Any
            // other text is used as the path exactly as given.
            String path = args.isEmpty() ? storeFile.getPath() : args;
            out.println("custom data: " + store.getCustomData(path, "greeting"));
        } finally {
            ShadowLog.stream = null;
        }
    }
}
