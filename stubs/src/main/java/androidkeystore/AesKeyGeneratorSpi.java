// Stand-in for the Android keystore: AES keys made for a KeyGenParameterSpec are kept under its
// alias (see AndroidKeyStoreProvider). The spec is read by its getters, as the app's Android
// classes may come from another class loader than this one.
package androidkeystore;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AesKeyGeneratorSpi extends javax.crypto.KeyGeneratorSpi {
  private final SecureRandom random = new SecureRandom();
  private String alias;
  private int keySize = 256;

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom ignored)
      throws InvalidAlgorithmParameterException {
    try {
      alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
      int size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
      if (size > 0) keySize = size;
    } catch (ReflectiveOperationException e) {
      throw new InvalidAlgorithmParameterException("expects a KeyGenParameterSpec", e);
    }
  }

  @Override protected void engineInit(SecureRandom ignored) {}

  @Override protected void engineInit(int size, SecureRandom ignored) { keySize = size; }

  @Override
  protected SecretKey engineGenerateKey() {
    byte[] bytes = new byte[keySize / 8];
    random.nextBytes(bytes);
    SecretKey key = new SecretKeySpec(bytes, "AES");
    if (alias != null) KeyStoreSpi.KEYS.put(alias, key);
    return key;
  }
}
