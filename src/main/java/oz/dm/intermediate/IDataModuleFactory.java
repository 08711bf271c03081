package oz.dm.intermediate;

import java.io.IOException;

/**
 * Makes intermediate data modules: type 1 keeps the module in memory, type 3 in a file.
 */
public final class IDataModuleFactory {

  private IDataModuleFactory() {
  }

  /** A new module to bind into (a file module gets a new file). */
  public static IDataModule GetInstance(int type) throws IOException {
    switch (type) {
      case 1:
        return new IMemoryDataModule();
      case 3:
        return new IFileDataModule(null, true);
      default:
        throw new IOException("Unknown data module type : " + type);
    }
  }

  /** A module over what a cache kept: a file module reads its body from the given file. */
  public static IDataModule GetInstance(int type, String fileName) throws IOException {
    switch (type) {
      case 1:
        return new IMemoryDataModule();
      case 3:
        return new IFileDataModule(fileName, false);
      default:
        throw new IOException("Unknown data module type : " + type);
    }
  }
}
