package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.util.IOUtils;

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
    Process p = Runtime.getRuntime().exec(new String[]{
        molconvert.getPath(),
        "mrv",
        in.getPath() + "{d2s:documentannotator}", // offsets into the document source, as TextAnnotate needs
        "-o",
        out.getPath()
    });
    try {
      int exitCode = p.waitFor();
      if (exitCode != 0) {
        try (InputStream errorStream = p.getErrorStream()) {
          String errors = new String(IOUtils.readAllBytes(errorStream));
          throw new IOException("molconvert failed: " + errors);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }

    return new MoleculeImporter(out, structureFormat);
  }
}
