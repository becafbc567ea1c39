package com.bramefen.updates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

/**
 * Where the program's own updates are kept: the signed update to start
 * (current.update), the signed update that was installed before
 * (previous.update), and the jars themselves.
 */
public record ProgramFolder(Path directory) {

  public static final String NAME = "program";
  public static final String CURRENT = "current.update";
  public static final String PREVIOUS = "previous.update";

  /** Start attempts before a version counts as broken. */
  public static final int MAX_FAILED_STARTS = 3;

  public static ProgramFolder in(Path dataDirectory) {
    return new ProgramFolder(dataDirectory.resolve(NAME));
  }

  public Path current() {
    return directory.resolve(CURRENT);
  }

  public Path previous() {
    return directory.resolve(PREVIOUS);
  }

  public Path jar(ProgramManifest manifest) {
    return directory.resolve(manifest.jarName());
  }

  public Path part(ProgramManifest manifest) {
    return directory.resolve(manifest.jarName() + ".part");
  }

  /** The downloaded update file, named by its build. */
  public Path downloaded(long build) {
    return directory.resolve(build + ".update");
  }

  /** Marks the download of this build as ready to install. */
  public Path ready(long build) {
    return directory.resolve(build + ".ready");
  }

  /** Counts the start attempts of this build. */
  public Path starts(long build) {
    return directory.resolve(build + ".starts");
  }

  /** Marks this build as set aside after failed starts. */
  public Path failed(long build) {
    return directory.resolve(build + ".failed");
  }

  public int failedStarts(long build) {
    try {
      return Integer.parseInt(Files.readString(starts(build), StandardCharsets.US_ASCII).strip());
    } catch (IOException | NumberFormatException e) {
      return 0;
    }
  }

  /** The update in this file - empty when there is no file, a bad signature, or a broken file. */
  public static Optional<ProgramManifest> read(Path file, String publicKey) {
    try {
      return Files.isRegularFile(file)
          ? ProgramManifest.read(Files.readString(file, StandardCharsets.UTF_8), publicKey)
          : Optional.empty();
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  /** Whether the jar is in the folder with exactly the announced size and hash. */
  public static boolean matches(Path jar, ProgramManifest manifest) {
    try {
      return Files.isRegularFile(jar)
          && Files.size(jar) == manifest.size()
          && sha256(jar).equals(manifest.sha256());
    } catch (IOException e) {
      return false;
    }
  }

  public static String sha256(Path file) throws IOException {
    final MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    try (InputStream in = Files.newInputStream(file)) {
      var buffer = new byte[65536];
      int read;
      while ((read = in.read(buffer)) > 0) {
        digest.update(buffer, 0, read);
      }
    }
    return HexFormat.of().formatHex(digest.digest());
  }

  /**
   * Writes text atomically: first a temporary file whose payload is fsynced,
   * only then the move - otherwise a power cut after the rename could leave
   * an entry visible without data behind it.
   */
  public static void writeAtomically(Path file, String text) throws IOException {
    var temporary = file.resolveSibling(file.getFileName() + ".tmp");
    try (FileChannel channel =
        FileChannel.open(
            temporary,
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE)) {
      channel.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
      channel.force(true);
    }
    move(temporary, file);
  }

  /**
   * Moves a file, atomically where the file system supports it, trying up to
   * ten times half a second apart.
   */
  public static void move(Path from, Path to) throws IOException {
    for (var attempt = 1; ; attempt++) {
      try {
        try {
          Files.move(
              from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
          Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
        return;
      } catch (IOException e) {
        if (attempt >= 10) {
          throw e;
        }
        try {
          Thread.sleep(500);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    }
  }
}
