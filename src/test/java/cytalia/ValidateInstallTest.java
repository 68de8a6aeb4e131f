/*
 * Each test runs ValidateInstall.main against a small install rebuilt in the working directory,
 * then checks the files it writes and what it prints. The run helper swaps the standard streams
 * around each call. The createlist test checks the checklist text and its packed form. The other
 * tests validate against a list made by createlist, a hand-packed list, or a list fetched from a
 * fake FTP server.
 */
package cytalia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** Runs the program as a player does, in the scratch install folder that Surefire starts the tests in. */
class ValidateInstallTest
{
    /**
     * Paths are relative to the working directory; CLEAR holds lines of path, ¤¤ and MD5, and
     * PACKED holds the same text in the packed form that unpack reverses.
     */
    private static final Path CLEAR = Path.of("EB/Validation/ebCheckList.txt");
    private static final Path PACKED = Path.of("EB/Validation/ebCheckList.dat");
    private static final Path RESULTS = Path.of("ebValidationResults.txt");

    @BeforeEach
    void freshInstall() throws Exception
    {
      // Clears what earlier tests left; reverse order deletes children before their folders, since
      // a folder that is not empty is not deleted.
      for (String top : new String[] {"EB", "saves", RESULTS.toString()})
      {
        if (new File(top).exists())
        {
          try (Stream<Path> walk = Files.walk(Path.of(top)))
          { walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        }
      }
      // Ignored folders are written lower-case with a leading "./"; the createlist test expects
      // that the Validation folder and saves are left out of the list.
      write("EB/Validation/ebIgnoreList.txt", "./eb/validation\n./saves\n");
      write("EB/data/a.txt", "a");
      write("EB/data/b.txt", "b");
      write("EB/data/c.txt", "c");
      // The save file sits in an ignored folder, so it must not appear in any checklist or
      // results.
      write("saves/game.sav", "s");
    }

    private static void write(String path, String text) throws Exception
    {
      // Creates missing parent folders first; writeString then replaces any existing content.
      Files.createDirectories(Path.of(path).getParent());
      Files.writeString(Path.of(path), text);
    }

    /** Runs main with answers typed as at a console (nothing waiting), and returns what it printed. */
    private static String run(String typed, String... args) throws Exception
    {
      InputStream in = System.in;
      PrintStream out = System.out, err = System.err;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setIn(new ByteArrayInputStream(typed.getBytes()) {
        // Only available is overridden, so read still returns the typed answers.
        @Override public synchronized int available() { return 0; }
      });
      System.setOut(new PrintStream(printed, true));
      // Error output goes into the same buffer, so messages on either stream show up in the
      // returned text.
      System.setErr(System.out);
      try
      { ValidateInstall.main(args); }
      finally
      {
        // Restored in finally, so a main that throws does not leave later tests with redirected
        // streams.
        System.setIn(in);
        System.setOut(out);
        System.setErr(err);
      }
      return printed.toString();
    }

    @Test
    void createlistListsEachFileNotIgnoredWithItsMd5() throws Exception
    {
      run("", "createlist");
      String clear = Files.readString(CLEAR);
      // Each line ends in "\n", and the sums are the MD5 of the one-letter contents "a", "b" and
      // "c".
      assertEquals("./EB/data/a.txt\u00a4\u00a40cc175b9c0f1b6a831c399e269772661\n"
          + "./EB/data/b.txt\u00a4\u00a492eb5ffee6ae2fec3ad71c777531578f\n"
          + "./EB/data/c.txt\u00a4\u00a44a8a08f09d37b73795649038408b5f33\n", clear);
      // The packed file must unpack to exactly the text of the clear list.
      assertEquals(clear, new String(ValidateInstall.unpack(Files.readAllBytes(PACKED))));
    }

    @Test
    void validateReportsChangedMissingAndAddedFiles() throws Exception
    {
      run("", "createlist");
      write("EB/data/a.txt", "changed");
      Files.delete(Path.of("EB/data/b.txt"));
      write("EB/data/new.txt", "new");
      // Answering N keeps the checklist that createlist left on disk, instead of fetching one.
      String printed = run("N\n");
      assertTrue(printed.contains("Changed and/or missing files are detected."), printed);
      // The results use "\r\n" and lower-cased paths, and list missing, then changed, then added
      // files; the empty last element gives the final "\r\n".
      assertEquals(String.join("\r\n", "You don't have an original installation; There are changes "
          + "to files, or some are missing.",
          "However, these may be conscious changes you have made, to remod EB. See below for details.",
          "==========",
          "Missing file: ./eb/data/b.txt",
          "Changed file: ./eb/data/a.txt (expected checksum 0cc175b9c0f1b6a831c399e269772661, "
          + "got 8977dfac2f8e04cb96e66882235f5aba)",
          "Added file: ./eb/data/new.txt", ""), Files.readString(RESULTS));
    }

    @Test
    void validateWithoutChecklistSaysSoAndWritesNoResults() throws Exception
    {
      String printed = run("N\n");
      assertTrue(printed.contains("there is no list file"), printed);
      // Without a checklist, no results file is written at all.
      assertFalse(Files.exists(RESULTS));
    }

    @Test
    void checklistFromAnotherMachineValidatesInItsOwnOrder() throws Exception
    {
      // lines in the one defined order (by lower-cased path), whatever order this folder lists them in
      String[] names = {"./EB/data/a.txt", "./EB/data/b.txt", "./EB/data/c.txt", "./EB/data/D.txt",
          "./EB/data/e/f.txt", "./EB/data/e-g.txt", "./EB/data/Z.txt"};
      StringBuilder list = new StringBuilder();
      for (String name : names)
      {
        // a, b and c already exist from setup; the other files are created, each holding its own
        // path.
        if (!Files.exists(Path.of(name)))
        { write(name, name); }
        list.append(name + "\u00a4\u00a4" + MD5Checksum.getMD5Checksum(name) + "\n");
      }
      // Only the packed list is written; validation needs no clear-text copy.
      Files.write(PACKED, ValidateInstall.pack(list.toString().getBytes()));
      assertTrue(run("N\n").contains("You seem to have a clean install."));
      assertTrue(Files.readString(RESULTS).startsWith("You seem to have a clean install."));

      // Deleted so that the next assertion reads only what the second run writes.
      Files.delete(RESULTS);
      write("EB/data/extra.txt", "extra");
      // Nothing changed but a file added gives "functioning" rather than "clean".
      assertTrue(run("N\n").contains("You seem to have a functioning install."));
      assertEquals("No changes to the original files seem to have been made, however some are added.\r\n"
          + "==========\r\nAdded file: ./eb/data/extra.txt\r\n", Files.readString(RESULTS));
    }

    @Test
    void fetchesTheChosenChecklistOverFtpAndValidatesAgainstIt() throws Exception
    {
      run("", "createlist");
      byte[] second = Files.readAllBytes(PACKED);
      Files.delete(PACKED);
      FakeFtpServer server = new FakeFtpServer();
      // Port 0 lets the server take a free port, which is read back below.
      server.setServerControlPort(0);
      server.addUserAccount(new UserAccount("anonymous", "EB validation", "/"));
      UnixFakeFileSystem files = new UnixFakeFileSystem();
      files.add(new DirectoryEntry("/"));
      FileEntry index = new FileEntry("/validationlistsEB12.txt");
      // Index lines are file name, a single ¤, then the description shown to the player.
      index.setContents("first.dat\u00a4EB 1.1 checklist\nsecond.dat\u00a4EB 1.2 checklist".getBytes(StandardCharsets.UTF_8));
      files.add(index);
      FileEntry first = new FileEntry("/first.dat");
      // The first list names a file that is not on disk, so picking it could not report a clean
      // install.
      first.setContents(ValidateInstall.pack((Files.readString(CLEAR) + "./EB/data/gone.txt\u00a4\u00a4x\n").getBytes()));
      files.add(first);
      FileEntry secondEntry = new FileEntry("/second.dat");
      secondEntry.setContents(second);
      files.add(secondEntry);
      server.setFileSystem(files);
      server.start();
      System.setProperty("ftp.host", "localhost");
      System.setProperty("ftp.port", "" + server.getServerControlPort());
      try
      {
        // Y accepts the download; z matches no listed letter; b then picks the second list.
        String printed = run("Y\nz\nb\n");
        assertTrue(printed.contains("a: EB 1.1 checklist\nb: EB 1.2 checklist\n"), printed);
        // The downloaded list must replace the local packed file byte for byte.
        assertArrayEquals(second, Files.readAllBytes(PACKED));
        assertTrue(Files.readString(RESULTS).startsWith("You seem to have a clean install."));
      }
      finally
      {
        // Stopped and cleared in finally so a failed assertion does not leave the server or
        // properties for other tests.
        server.stop();
        System.clearProperty("ftp.host");
        System.clearProperty("ftp.port");
      }
    }
}
