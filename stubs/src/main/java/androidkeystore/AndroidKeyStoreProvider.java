// Stand-in for the Android keystore ("AndroidKeyStore" JCA provider), which the device gives and
// Robolectric lacks: a KeyStore of that name and an AES KeyGenerator that takes the app's
// KeyGenParameterSpec, so EncryptedSharedPreferences (network/SecureCredentialStore.kt) can keep
// credentials. Keys live in memory for the life of the process; the host installs it with
// install() before the app starts.
package androidkeystore;

import java.security.Provider;
import java.security.Security;

public final class AndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for the Android keystore");
    put("KeyStore." + NAME, KeyStoreSpi.class.getName());
    put("KeyGenerator.AES", AesKeyGeneratorSpi.class.getName());
  }

  /** Adds the provider once; later calls change nothing. */
  public static synchronized void install() {
    if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
  }
}
