/*
 * Runs an external molconvert executable on a whole document and returns an importer over its MRV
 * output. The document is written to a temporary file and converted with the d2s
 * document-annotator option. The merged output is read, and only then does the code wait for the
 * exit code. A nonzero exit code raises an IOException carrying that output; both temporary files
 * are deleted in every case.
 */
package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

class MolconvertProcessImporter {

  static MoleculeImporterIface run(File molconvert, String fullDocument, Charset encoding) throws IOException {
    File in = File.createTempFile("BeldeTia", "in");
    IOUtils.writeString(fullDocument, in, encoding);

    File out = File.createTempFile("BeldeTia", "out");

    String structureFormat = "mrv";
    System.err.println("WARNING: d2s options are ignored in this mode!");
    //TODO: log warning here
    Process p = new ProcessBuilder(
        molconvert.getPath(),
        "mrv",
        in.getPath() + "{d2s:documentannotator}", // offsets into the document source, as TextAnnotate needs
        "-o",
        out.getPath()
    ).redirectErrorStream(true).start(); // read to its end before waiting, so that a full pipe cannot stop molconvert
    try {
      String output;
      try (InputStream outputStream = p.getInputStream()) {
        output = new String(IOUtils.readAllBytes(outputStream));
      }
      int exitCode = p.waitFor();
      if (exitCode != 0) {
        throw new IOException("molconvert failed: " + output);
      }
      // The result file is read fully into memory, so the importer does not depend on the file
      // deleted in finally.
      return new MoleculeImporter(new ByteArrayInputStream(IOUtils.readAllBytes(out)), structureFormat, null);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } finally {
      in.delete();
      out.delete();
    }
  }
}
